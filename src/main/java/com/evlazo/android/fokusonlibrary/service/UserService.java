/*
 * Stores users in the content provider and tracks the active one through the settings row.
 * getActiveUser looks up the user whose _id is the Setting's active user id. saveActiveUser
 * matches by user name, updates or inserts the row, then writes the resulting id into the Setting.
 * Both use queryUser, which maps the first matching row to a User.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;

import client.provider.FokusOnContentProvider;

/**
 * Keeps the users in the content provider. The active user is the one whose id is the Setting's
 * active user id.
 */
public class UserService extends BaseService {
    private static final String TAG = UserService.class.getSimpleName();
    private static final Uri CONTENT_URI =
            Uri.parse("content://" + FokusOnContentProvider.CONTENT_AUTHORITY + "/users");

    private Context mContext;
    private SettingService mSettingService;

    public UserService(Context context) {
        mContext = context;
        mSettingService = new SettingService(context);
    }

    /**
     * Returns the active user, or null when there is none.
     */
    public User getActiveUser() {
        String selection = "_id=?";
        // The settings row is read on every call, so a change made by saveActiveUser is seen at
        // once.
        String[] selectionArgs = {"" + mSettingService.getSetting().getActiveUserId()};
        return queryUser(selection, selectionArgs);
    }

    /**
     * Inserts the user, or updates the row with the same user name, and makes it the active user.
     * Returns the user with its id.
     */
    public User saveActiveUser(User user) {
        ContentValues values = userToContentValues(user);
        String selection = "username=?";
        String[] selectionArgs = {user.getUsername()};
        // The user name is the match key, so saving a known name overwrites that row's password,
        // device id and other fields instead of adding a second row.
        User storedUser = queryUser(selection, selectionArgs);
        if (storedUser != null) {
            // Updates every row with that user name through the same selection, while the id is
            // taken from the first row queryUser found.
            mContext.getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
            user.setId(storedUser.getId());
        } else {
            Uri uri = mContext.getContentResolver().insert(CONTENT_URI, values);
            // parseId reads the new row's id from the last path segment of the URI the provider
            // returns.
            user.setId(ContentUris.parseId(uri));
        }
        // This runs after the user row is written, so the Setting stores the row's real id.
        Setting setting = mSettingService.getSetting();
        setting.setActiveUserId(user.getId());
        mSettingService.updateSetting(setting);
        return user;
    }

    private User queryUser(String selection, String[] selectionArgs) {
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
        User user = null;
        // Only the first row is read; with no match the cursor is empty and null is returned.
        if (cursor.moveToFirst()) {
            user = new User();
            user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            user.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            user.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
            // userToContentValues stores 1 or 0; any value other than 1 reads as false.
            user.setShowFairWarning(cursor.getInt(cursor.getColumnIndex("show_fair_warning")) == 1);
            user.setWebloginPassword(cursor.getString(cursor.getColumnIndex("weblogin_password")));
        }
        cursor.close();
        return user;
    }

    /**
     * _id is left out, so the provider assigns it on insert and an update keeps the row's existing
     * id.
     */
    private ContentValues userToContentValues(User user) {
        ContentValues cv = new ContentValues();
        cv.put("username", user.getUsername());
        cv.put("password", user.getPassword());
        cv.put("device_id", user.getDeviceId());
        cv.put("show_fair_warning", user.isShowFairWarning() ? 1 : 0);
        cv.put("weblogin_password", user.getWebloginPassword());
        return cv;
    }
}
