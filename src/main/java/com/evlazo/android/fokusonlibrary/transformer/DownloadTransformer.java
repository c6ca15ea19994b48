/*
 * Converts Download objects to and from three forms: a JSON string or object, a database Cursor
 * row, and ContentValues for writing a row. The JSON key and column name differ in two places: the
 * expire time is "expire" in JSON but the "expires" column, and the id is "id" in JSON but the
 * "downloads_id" column. imageId travels only through the Cursor and ContentValues paths, and
 * assetUrl goes only outward, through downloadToJsonObject. The only fields are static constants,
 * so one instance can serve any number of calls, and the JSON methods log their failures under
 * TAG.
 */
package com.evlazo.android.fokusonlibrary.transformer;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.Download;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTransformer {
    /**
     * Log tag for both JSON methods, taken from the simple class name so it reads
     * DownloadTransformer.
     */
    private static final String TAG = DownloadTransformer.class.getSimpleName();

    /**
     * JSON key names only; the Cursor and ContentValues methods use literal column strings
     * instead, so renaming one of these changes the JSON format but not the database columns.
     */
    private static final String ASSET_LOCAL_PATH = "assetLocalPath";
    private static final String ASSET_URL = "assetUrl";
    private static final String DOWNLOAD_PROGRESS = "downloadProgress";
    private static final String DOWNLOAD_STATUS = "downloadStatus";
    private static final String DURATION = "duration";
    private static final String EXPIRE = "expire";
    private static final String ID = "id";
    private static final String IMAGE_ASSET_LOCAL_PATH = "imageAssetLocalPath";
    private static final String IMAGE_ASSET_URL = "imageAssetUrl";
    private static final String IMAGE_URL = "imageUrl";
    private static final String LAST_POSITION = "lastPosition";
    private static final String LAST_VIEWED = "lastViewed";
    private static final String METADATA = "metadata";
    private static final String ORIGINURL = "originUrl";
    private static final String SIZE = "size";
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String UUID = "uuid";
    private static final String FILENAME = "filename";
    private static final String EXTENSION = "extension";

    /**
     * Duration, uuid, metadata, title and type are required: if any is missing or has the wrong
     * type, the JSONException makes this return null. Other keys are set only when present.
     * assetUrl is never read here.
     */
    public Download jsonStringToDownload(String jsonString) {

        // Created before parsing so the setters can fill it step by step; on any JSONException the
        // partly filled object is dropped and null is returned instead.
        Download download = new Download();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // Required keys come first, and getLong and getString throw when a key is absent, e.g.
            // {"uuid":"a","metadata":"{}","title":"t","type":"v"} lacks duration and yields null.
            download.setDuration(jsonObject.getLong(DURATION));
            download.setUuid(jsonObject.getString(UUID));
            download.setMetadata(jsonObject.getString(METADATA));
            download.setTitle(jsonObject.getString(TITLE));
            download.setType(jsonObject.getString(TYPE));

            // Optional keys are guarded by has(), but a key that is present with the wrong type
            // still throws; for example "size":"big" makes the whole parse return null, rather
            // than just skipping size.
            if (jsonObject.has(ORIGINURL)) {

                download.setOriginUrl(jsonObject.getString(ORIGINURL));
            }
            if (jsonObject.has(IMAGE_URL)) {
                download.setImageUrl(jsonObject.getString(IMAGE_URL));
            }
            if (jsonObject.has(EXPIRE)) {

                download.setExpire(jsonObject.getLong(EXPIRE));
            }
            if (jsonObject.has(ASSET_LOCAL_PATH)) {

                download.setAssetLocalPath(jsonObject.getString(ASSET_LOCAL_PATH));
            }
            if (jsonObject.has(DOWNLOAD_PROGRESS)) {

                download.setDownloadProgress(jsonObject.getInt(DOWNLOAD_PROGRESS));
            }
            if (jsonObject.has(DOWNLOAD_STATUS)) {

                download.setDownloadStatus(jsonObject.getInt(DOWNLOAD_STATUS));
            }
            // The JSON "id" key carries the value that the database keeps in the downloads_id
            // column.
            if (jsonObject.has(ID)) {

                download.setId(jsonObject.getString(ID));
            }
            if (jsonObject.has(LAST_POSITION)) {

                download.setLastPosition(jsonObject.getLong(LAST_POSITION));
            }
            if (jsonObject.has(LAST_VIEWED)) {

                download.setLastViewed(jsonObject.getLong(LAST_VIEWED));
            }
            if (jsonObject.has(SIZE)) {

                download.setSize(jsonObject.getLong(SIZE));
            }
            if (jsonObject.has(IMAGE_ASSET_LOCAL_PATH)) {
                download.setImageAssetLocalPath(jsonObject.getString(IMAGE_ASSET_LOCAL_PATH));
            }
            if (jsonObject.has(IMAGE_ASSET_URL)) {
                download.setImageAssetUrl(jsonObject.getString(IMAGE_ASSET_URL));
            }
            if (jsonObject.has(EXTENSION)) {
                download.setExtension(jsonObject.getString(EXTENSION));
            }
            if (jsonObject.has(FILENAME)) {
                download.setFilename(jsonObject.getString(FILENAME));
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            download = null;
        }
        return download;
    }

    /**
     * Builds the JSON form, the reverse of jsonStringToDownload except that assetUrl is added and
     * imageId is left out; on any JSONException it returns an empty JSONObject.
     */
    public JSONObject downloadToJsonObject(Download download) {

        JSONObject jsonObject = new JSONObject();
        try {
            // Metadata is parsed first and nested as a JSON object rather than a string, so the
            // stored metadata must be JSON object text; text that does not parse, such as "abc",
            // throws before any key is put.
            JSONObject metaDataObject = new JSONObject(download.getMetadata());

            jsonObject.put(DURATION, download.getDuration());
            jsonObject.put(UUID, download.getUuid());
            jsonObject.put(IMAGE_URL, download.getImageUrl());
            jsonObject.put(METADATA, metaDataObject);
            jsonObject.put(TITLE, download.getTitle());
            jsonObject.put(TYPE, download.getType());
            jsonObject.put(ORIGINURL, download.getOriginUrl());
            jsonObject.put(EXPIRE, download.getExpire());
            jsonObject.put(ASSET_LOCAL_PATH, download.getAssetLocalPath());
            jsonObject.put(DOWNLOAD_PROGRESS, download.getDownloadProgress());
            jsonObject.put(DOWNLOAD_STATUS, download.getDownloadStatus());
            jsonObject.put(ID, download.getId());
            jsonObject.put(LAST_POSITION, download.getLastPosition());
            jsonObject.put(LAST_VIEWED, download.getLastViewed());
            jsonObject.put(SIZE, download.getSize());
            jsonObject.put(IMAGE_ASSET_LOCAL_PATH, download.getImageAssetLocalPath());
            jsonObject.put(ASSET_URL, download.getAssetUrl());
            jsonObject.put(IMAGE_ASSET_URL, download.getImageAssetUrl());
            jsonObject.put(EXTENSION, download.getExtension());
            jsonObject.put(FILENAME, download.getFilename());

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            // Replacing the object discards any keys already put before the failure.
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Reads the row the cursor currently points at and does not move the cursor, so the caller
     * must position it first, for example with moveToFirst or inside a moveToNext loop. Returns
     * null for a null cursor or for one that is past its last row.
     */
    public Download cursorToDownload(Cursor cursor) {

        Download download;

        if (cursor != null && !cursor.isAfterLast()) {
            download = new Download();
            // Column names must match the downloads table exactly; "expires" and "downloads_id"
            // differ from the JSON keys, and imageId is read here even though the JSON methods
            // never carry it.
            download.setAssetLocalPath(cursor.getString(
                    cursor.getColumnIndex("assetLocalPath")));
            download.setDownloadProgress(cursor.getInt(
                    cursor.getColumnIndex("downloadProgress")));
            download.setDownloadStatus(cursor.getInt(
                    cursor.getColumnIndex("downloadStatus")));
            download.setDuration(cursor.getLong(
                    cursor.getColumnIndex("duration")));
            download.setExpire(cursor.getLong(
                    cursor.getColumnIndex("expires")));
            download.setId(cursor.getString(
                    cursor.getColumnIndex("downloads_id")));
            download.setImageAssetLocalPath(cursor.getString(
                    cursor.getColumnIndex("imageAssetLocalPath")));
            download.setImageUrl(cursor.getString(
                    cursor.getColumnIndex("imageUrl")));
            download.setLastPosition(cursor.getLong(
                    cursor.getColumnIndex("lastPosition")));
            download.setLastViewed(cursor.getLong(
                    cursor.getColumnIndex("lastViewed")));
            download.setMetadata(cursor.getString(
                    cursor.getColumnIndex("metadata")));
            download.setOriginUrl(cursor.getString(
                    cursor.getColumnIndex("originUrl")));
            download.setSize(cursor.getLong(
                    cursor.getColumnIndex("size")));
            download.setTitle(cursor.getString(
                    cursor.getColumnIndex("title")));
            download.setType(cursor.getString(
                    cursor.getColumnIndex("type")));
            download.setUuid(cursor.getString(
                    cursor.getColumnIndex("uuid")));
            download.setImageId(cursor.getString(
                    cursor.getColumnIndex("imageId")));
            download.setImageAssetUrl(cursor.getString(
                    cursor.getColumnIndex("imageAssetUrl")));
            download.setExtension(cursor.getString(
                    cursor.getColumnIndex("extension")));
            download.setFilename(cursor.getString(
                    cursor.getColumnIndex("filename")));
        } else {
            download = null;
        }

        return download;
    }

    /**
     * Writes the same twenty columns that cursorToDownload reads, with the same names, so the two
     * methods stay a matched pair; assetUrl has no column in either method.
     */
    public ContentValues downloadToContentValue(Download download) {
        ContentValues cv = new ContentValues();

        cv.put("assetLocalPath", download.getAssetLocalPath());
        cv.put("downloadProgress", download.getDownloadProgress());
        cv.put("downloadStatus", download.getDownloadStatus());
        cv.put("downloads_id", download.getId());
        cv.put("duration", download.getDuration());
        cv.put("expires", download.getExpire());
        cv.put("imageAssetLocalPath", download.getImageAssetLocalPath());
        cv.put("imageUrl", download.getImageUrl());
        cv.put("imageAssetUrl", download.getImageAssetUrl());
        cv.put("lastPosition", download.getLastPosition());
        cv.put("lastViewed", download.getLastViewed());
        cv.put("metadata", download.getMetadata());
        cv.put("originUrl", download.getOriginUrl());
        cv.put("size", download.getSize());
        cv.put("title", download.getTitle());
        cv.put("type", download.getType());
        cv.put("uuid", download.getUuid());
        cv.put("imageId", download.getImageId());
        cv.put("extension", download.getExtension());
        cv.put("filename", download.getFilename());

        return cv;
    }

    /**
     * Holds only these four columns, so an update made with it changes lastPosition, lastViewed,
     * expires and title and leaves the other columns of the row as they are.
     */
    public ContentValues downloadToContentValues(long lastPosition, long lastViewed, long expires, String title) {
        ContentValues cv = new ContentValues();

        cv.put("lastPosition", lastPosition);
        cv.put("lastViewed", lastViewed);
        cv.put("expires", expires);
        cv.put("title", title);

        return cv;
    }

}
