package com.evlazo.android.fokusonlibrary.transformer;

import android.content.ContentValues;
import android.database.Cursor;

import com.evlazo.android.fokusonlibrary.model.Notification;

/**
 * Converts a Notification between a database cursor row and ContentValues. The id is stored in
 * "notification_id" and the trigger date in "notification_date", as NotificationService queries
 * them.
 */
public class NotificationTransformer {
    private static final String TAG = NotificationTransformer.class.getSimpleName();

    /**
     * Reads the row the cursor is positioned on; the cursor is not moved.
     */
    public Notification cursorToNotification(Cursor cursor) {
        Notification notification = new Notification();
        notification.setId(cursor.getString(cursor.getColumnIndex("notification_id")));
        notification.setTitle(cursor.getString(cursor.getColumnIndex("notification_title")));
        notification.setDescription(cursor.getString(cursor.getColumnIndex("notification_description")));
        notification.setTriggerDate(cursor.getLong(cursor.getColumnIndex("notification_date")));
        notification.setRequestCode(cursor.getInt(cursor.getColumnIndex("notification_request_code")));
        return notification;
    }

    public ContentValues notificationToContentValues(Notification notification) {
        ContentValues cv = new ContentValues();
        cv.put("notification_id", notification.getId());
        cv.put("notification_title", notification.getTitle());
        cv.put("notification_description", notification.getDescription());
        cv.put("notification_date", notification.getTriggerDate());
        cv.put("notification_request_code", notification.getRequestCode());
        return cv;
    }
}
