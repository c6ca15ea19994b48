/*
 * Converts a Setting between a database row and the ContentValues used to write one. Booleans are
 * stored as 1 or 0 and read back by comparing with 1, and the rendering method is stored as its
 * enum constant name and turned back into a constant through getRenderingMethod. The row's _id is
 * read into the Setting but never written, so ContentValues from this class carry no row identity.
 */
package com.evlazo.android.fokusonlibrary.transformer;

import android.content.ContentValues;
import android.database.Cursor;

import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;

/**
 * Settings transformer
 */
public class SettingTransformer {

    /**
     * Setting object to ContentValues
     *
     * @param setting A Setting object
     * @return ContentValues
     */
    public ContentValues settingToContentValues(Setting setting) {
        ContentValues cv = new ContentValues();

        cv.put("appversion", setting.getVersion());
        // Booleans go in as the integers 1 or 0, and cursorToSetting treats only 1 as true.
        cv.put("first_run", setting.isFirstRun() ? 1 : 0);
        cv.put("active_userid", setting.getActiveUserId());
        cv.put("portal_client_URL", setting.getPortalClientUrl());
        cv.put("portal_client_subpage", setting.getPortalClientSubPage());
        cv.put("autologin", setting.isAutomaticLogin() ? 1 : 0);
        cv.put("drm_cas_id", setting.getDrmCasId());
        cv.put("drm_cas_url", setting.getDrmCasUrl());
        cv.put("drm_cas_port", setting.getDrmCasPort());
        cv.put("fo_player_version", setting.getFoMediaPlayerVersion());
        cv.put("mac_address", setting.getMacAddress());
        // The rendering method must be set here: name() is called on it, so a null value throws
        // NullPointerException.
        cv.put("rendering_method", setting.getRenderingMethod().name());
        cv.put("show_player_streaming_info", setting.isShowMediaPlayerStreamingInfo() ? 1 : 0);
        cv.put("fokuson_version", setting.getFokusOnVersion());
        cv.put("decoder_video", setting.getFoMediaPlayerVideoDecoder());
        cv.put("decoder_audio", setting.getFoMediaPlayerAudioDecoder());
        cv.put("redirect_router_url", setting.getRedirectRouterUrl());
        cv.put("portal_client_url_modified", setting.isPortalClientUrlModified() ? 1 : 0);
        cv.put("settings_modified", setting.isSettingsModified() ? 1 : 0);
        cv.put("chromecast_id", setting.getChromecastId());

        return cv;
    }

    /**
     * Getting a Setting object from a cursor
     *
     * @param cursor Cursor
     * @return Setting
     */
    public Setting cursorToSetting(Cursor cursor) {
        // Only the first row is read, because moveToFirst repositions the cursor wherever it was;
        // unlike cursorToDownload, a null or empty cursor throws NullPointerException instead of
        // returning null.
        Setting setting = new Setting();

        if (cursor != null && cursor.moveToFirst()) {
            setting.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            // Comparing with 1 means that any other stored value, such as 0, 2 or -1, reads as
            // false.
            setting.setFirstRun(cursor.getInt(cursor.getColumnIndex("first_run")) == 1);
            setting.setActiveUserId(cursor.getLong(cursor.getColumnIndex("active_userid")));
            setting.setVersion(cursor.getString(cursor.getColumnIndex("appversion")));
            setting.setPortalClientUrl(cursor.getString(cursor.getColumnIndex("portal_client_URL")));
            setting.setPortalClientSubPage(cursor.getString(cursor.getColumnIndex("portal_client_subpage")));
            setting.setDrmCasUrl(cursor.getString(cursor.getColumnIndex("drm_cas_url")));
            setting.setDrmCasId(cursor.getString(cursor.getColumnIndex("drm_cas_id")));
            setting.setFoMediaPlayerVersion(cursor.getString(cursor.getColumnIndex("fo_player_version")));
            setting.setMacAddress(cursor.getString(cursor.getColumnIndex("mac_address")));
            setting.setDrmCasPort(cursor.getInt(cursor.getColumnIndex("drm_cas_port")));
            setting.setAutomaticLogin(cursor.getInt(cursor.getColumnIndex("autologin")) == 1);
            // The stored text is the constant name written by settingToContentValues, so a round
            // trip restores the same constant.
            setting.setRenderingMethod(getRenderingMethod(cursor.getString(cursor.getColumnIndex("rendering_method"))));
            setting.setShowMediaPlayerStreamingInfo(cursor.getInt(cursor.getColumnIndex("show_player_streaming_info")) == 1);
            setting.setFokusOnVersion(cursor.getLong(cursor.getColumnIndex("fokuson_version")));
            setting.setFoMediaPlayerVideoDecoder(cursor.getInt(cursor.getColumnIndex("decoder_video")));
            setting.setFoMediaPlayerAudioDecoder(cursor.getInt(cursor.getColumnIndex("decoder_audio")));
            setting.setRedirectRouterUrl(cursor.getString(cursor.getColumnIndex("redirect_router_url")));
            setting.setPortalClientUrlModified(cursor.getInt(cursor.getColumnIndex("portal_client_url_modified")) == 1);
            setting.setSettingsModified(cursor.getInt(cursor.getColumnIndex("settings_modified")) == 1);
            setting.setChromecastId(cursor.getString(cursor.getColumnIndex("chromecast_id")));
        } else {
            throw new NullPointerException("Cursor for setting is null or empty");
        }

        return setting;
    }

    /**
     * Helper method, which try to cast the Rendering Method String to RenderingMethod
     *
     * @param renderingMethodStr String enum
     * @return RenderingMethod, if possible a value else null
     */
    private RenderingMethod getRenderingMethod(String renderingMethodStr) {
        // valueOf matches the constant name exactly, letter case included, so text that differs
        // only in case also ends as null; catching Exception also covers a null argument, for
        // which valueOf throws NullPointerException.
        RenderingMethod renderingMethod = null;
        try {
            renderingMethod = RenderingMethod.valueOf(renderingMethodStr);
        } catch (Exception e) {
            // unknown or missing value yields null
        }
        return renderingMethod;
    }
}
