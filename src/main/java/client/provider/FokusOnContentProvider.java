/*
 * Exposes four SQLite tables through the Android content provider interface, passing query,
 * insert, update and delete straight to the database helper created in onCreate. Each URI path
 * must be exactly one table name, and the matcher code for a path is that name's index in the
 * table array, so a URI resolves to its table by position.
 */
package client.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's local data at content://CONTENT_AUTHORITY/&lt;table&gt; for the tables settings, users,
 * downloads and notifications.
 */
public class FokusOnContentProvider extends ContentProvider {
    public static final String CONTENT_AUTHORITY =
            PackageDefinition.PACKAGE_DEFINITION + ".FokusOnContentProvider";

    /**
     * The position of each name is also its matcher code, so adding or reordering entries keeps
     * URI and table in step without other edits.
     */
    private static final String[] TABLES = {"settings", "users", "downloads", "notifications"};
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(CONTENT_AUTHORITY, TABLES[i], i);
        }
    }

    private FokusOnDatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new FokusOnDatabaseHelper(getContext());
        return true;
    }

    /**
     * Any path other than the four exact table names, including one with an appended row id,
     * throws IllegalArgumentException, which every method below that calls this inherits.
     */
    private String getTable(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having clauses are always null, so callers cannot group through this
        // provider.
        return mDatabaseHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + CONTENT_AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabaseHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields the table URI
        // with -1 appended rather than null.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabaseHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabaseHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }
}
