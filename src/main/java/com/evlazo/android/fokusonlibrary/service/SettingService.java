/*
 * Reads and writes the single settings row through the content resolver, with SettingTransformer
 * mapping between the row and a Setting. getSetting queries the row; if it finds none, it inserts
 * defaults built from resources and queries again. It then takes the fair warning flag from
 * SystemPropertyService's stored custom properties. updateSetting writes a Setting back by its id.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.transformer.SettingTransformer;

import client.provider.FokusOnContentProvider;

/**
 * Keeps the app's one settings row in the content provider. The row is created with the defaults
 * from res/values on first use.
 */
public class SettingService extends BaseService {
    private static final String TAG = SettingService.class.getSimpleName();
    private static final Uri CONTENT_URI =
            Uri.parse("content://" + FokusOnContentProvider.CONTENT_AUTHORITY + "/settings");

    private Context mContext;
    private SettingTransformer mSettingTransformer;

    public SettingService(Context context) {
        mContext = context;
        mSettingTransformer = new SettingTransformer();
    }

    /**
     * Reads the settings row, inserting the defaults first when there is none. The fair warning
     * flag comes from the custom property "show.fair.warning.app".
     */
    public Setting getSetting() {
        Setting setting = querySetting();
        // Null means the query found no rows. After the insert, the second query reads the new
        // row, so its id comes from the provider.
        if (setting == null) {
            mContext.getContentResolver().insert(CONTENT_URI,
                    mSettingTransformer.settingToContentValues(createDefaultSetting()));
            setting = querySetting();
        }
        // Reads the locally stored property, not the portal, so the flag follows the last custom
        // sync; before any sync the value is null and the flag is false.
        String showFairWarning = new SystemPropertyService(mContext).getCustomProperty("show.fair.warning.app");
        setting.setShowFairWarningEnabledInApp("true".equalsIgnoreCase(showFairWarning));
        return setting;
    }

    /**
     * Writes the Setting into its row and returns the number of rows changed.
     */
    public int updateSetting(Setting setting) {
        // Matches the row by id; when no row matches, the update changes 0 rows and returns 0.
        String selection = "_id=?";
        String[] selectionArgs = {"" + setting.getId()};
        return mContext.getContentResolver().update(CONTENT_URI,
                mSettingTransformer.settingToContentValues(setting), selection, selectionArgs);
    }

    private Setting querySetting() {
        // Sorting by _id keeps the row order fixed by id.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, "_id");
        try {
            // An empty cursor gives null, which getSetting takes as the sign to insert defaults;
            // the finally block closes the cursor on both paths, including when the transformer
            // throws.
            return cursor.getCount() > 0 ? mSettingTransformer.cursorToSetting(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The id and active user id stay 0 here, and text fields that are not set stay null.
     */
    private Setting createDefaultSetting() {
        Resources res = mContext.getResources();
        Setting setting = new Setting();
        setting.setFirstRun(true);
        setting.setPortalClientUrl(res.getString(R.string.setting_portal_client_url));
        setting.setPortalClientSubPage(res.getString(R.string.setting_portal_client_subpage));
        setting.setRedirectRouterUrl(res.getString(R.string.setting_redirect_router_url));
        // valueOf throws IllegalArgumentException when the resource string is not an exact
        // constant name, for example "Hybrid" instead of "HYBRID".
        setting.setRenderingMethod(RenderingMethod.valueOf(res.getString(R.string.setting_rendering_method)));
        setting.setFoMediaPlayerVideoDecoder(res.getInteger(R.integer.setting_decoder_video));
        setting.setFoMediaPlayerAudioDecoder(res.getInteger(R.integer.setting_decoder_audio));
        setting.setDrmCasId(res.getString(R.string.setting_drm_cas_id));
        setting.setDrmCasUrl(res.getString(R.string.setting_drm_cas_url));
        setting.setDrmCasPort(res.getInteger(R.integer.setting_drm_cas_port));
        setting.setFokusOnVersion(res.getInteger(R.integer.setting_fokuson_version));
        setting.setChromecastId(res.getString(R.string.setting_chromecast_id));
        return setting;
    }
}
