/*
 * Creates the app's local SQLite schema: four tables, each keyed by an autoincrementing _id, with
 * every column typed TEXT or INTEGER. SQLiteOpenHelper calls onCreate only when the file does not
 * exist yet. It compares DATABASE_VERSION with the version stored in the file to decide whether
 * onUpgrade runs on open.
 */
package client.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind FokusOnContentProvider: one table each for settings, users, downloads and
 * notifications, with the columns the transformers read and write.
 */
public class FokusOnDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = FokusOnDatabaseHelper.class.getSimpleName();
    /**
     * File name under the app's database directory; changing it opens a new, empty store and
     * leaves the old file where it is.
     */
    private static final String DATABASE_NAME = "fokuson.db";
    /**
     * SQLiteOpenHelper stores this number in the file; raising it makes the platform call
     * onUpgrade with the old and new numbers on the next open, instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    public FokusOnDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once per file, inside the transaction the helper opens for creation; if any of the
        // four statements throws, creation rolls back and the next open tries the whole schema
        // again.
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, appversion TEXT, "
                + "first_run INTEGER, active_userid INTEGER, portal_client_URL TEXT, "
                + "portal_client_subpage TEXT, autologin INTEGER, drm_cas_id TEXT, drm_cas_url TEXT, "
                + "drm_cas_port INTEGER, fo_player_version TEXT, mac_address TEXT, rendering_method TEXT, "
                + "show_player_streaming_info INTEGER, fokuson_version INTEGER, decoder_video INTEGER, "
                + "decoder_audio INTEGER, redirect_router_url TEXT, portal_client_url_modified INTEGER, "
                + "settings_modified INTEGER, chromecast_id TEXT)");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, "
                + "password TEXT, device_id TEXT, show_fair_warning INTEGER, weblogin_password TEXT)");
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, downloads_id TEXT, "
                + "uuid TEXT, title TEXT, type TEXT, metadata TEXT, duration INTEGER, originUrl TEXT, "
                + "expires INTEGER, assetLocalPath TEXT, imageUrl TEXT, imageId TEXT, "
                + "imageAssetLocalPath TEXT, imageAssetUrl TEXT, downloadProgress INTEGER, "
                + "downloadStatus INTEGER, lastPosition INTEGER, lastViewed INTEGER, size INTEGER, "
                + "filename TEXT, extension TEXT)");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "notification_id TEXT, notification_title TEXT, notification_description TEXT, "
                + "notification_date INTEGER, notification_request_code INTEGER)");
    }

    /**
     * onCreate never runs again for a file that already exists, so table changes made above reach
     * only freshly created databases; existing ones see them only through this method and a higher
     * DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
