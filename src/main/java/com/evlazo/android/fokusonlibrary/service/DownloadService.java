/*
 * Keeps a content-provider table of downloads in step with the Android DownloadManager.
 * startDownload enqueues a request and inserts a row whose id is the manager's enqueue id.
 * syncDownloadsWithManager finds each row by that id among the manager's entries and copies the
 * status, progress, size and local file URI onto it. It deletes rows that have no matching entry
 * and writes the rest back. deleteDownload works by uuid, removing every manager entry and row
 * that shares it. The stored download status uses 1 for running, 0 for finished and 10 for failed,
 * and removeInvalidDownloads prunes expired rows and rows with status 10 or 11.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractDownloads;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.transformer.DownloadTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends BaseService {
    private static final String TAG = DownloadService.class.getSimpleName();

    private Context mContext;
    private DownloadTransformer mDownloadTransformer;

    public DownloadService(Context context) {
        mContext = context;
        mDownloadTransformer = new DownloadTransformer();
    }

    /**
     * Reads every row and syncs them, which can delete or update rows. It then reads the table
     * again so the returned list holds only rows that survived. The second sync sets the manager
     * status and progress on the returned objects and writes them back once more.
     */
    public List<Download> getDownloads() {
        Cursor cursorFiles = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, null, null, null);
        ArrayList<Download> downloadsFiles = new ArrayList<>();
        while (cursorFiles.moveToNext()) {
            Download downloadFile = mDownloadTransformer.cursorToDownload(cursorFiles);
            downloadsFiles.add(downloadFile);
        }
        cursorFiles.close();
        syncDownloadsWithManager(downloadsFiles);

        //Return list of real downloaded files
        Cursor cursor = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, null, null, null);
        ArrayList<Download> downloads = new ArrayList<>();
        while (cursor.moveToNext()) {
            Download download = mDownloadTransformer.cursorToDownload(cursor);
            downloads.add(download);
        }
        cursor.close();

        syncDownloadsWithManager(downloads);

        return downloads;
    }

    public List<Download> getDownloadsByUuid(String uuid) {
        String selection = "uuid=?";
        // Concatenating with an empty string turns a null uuid into the text "null", so the query
        // then matches rows with that literal value instead of failing.
        String[] selectionArgs = {"" + uuid};
        Cursor cursor = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, selection, selectionArgs, null);
        ArrayList<Download> downloads = new ArrayList<>();
        while (cursor.moveToNext()) {
            Download download = mDownloadTransformer.cursorToDownload(cursor);
            downloads.add(download);

        }
        cursor.close();
        return downloads;
    }

    /**
     * Ids are stored as the text form of the enqueue id, so the long is converted before
     * comparing; for example, 42 matches id "42". Returns null when no row carries that id.
     */
    private Download findDownloadFile(List<Download> downloads,long downloadId){
        for (Download download: downloads){
            if(download.getId().equals(""+downloadId)){
                return download;
            }
        }
        return null;
    }

    /**
     * Only downloads found in the manager's cursor end up in updatedDownloadList. Every other row
     * in downloadsFromDb is deleted together with all rows sharing its uuid. A row deleted that
     * way can still be updated later in this method if a sibling was matched, and that update then
     * affects no rows.
     */
    public void syncDownloadsWithManager(List<Download> downloadsFromDb) {
        List<Download> updatedDownloadList = new ArrayList<>();

        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        if (query != null) {
            // All five statuses are included, so the query is not narrowed by status.
            query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
            Cursor c = manager.query(query);
            try {
                while (c.moveToNext()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Download download = findDownloadFile(downloadsFromDb,c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                    if(download!=null){

                        //Check status from download manager and map it into DB update
                        download.setDownloadManagerStatus(status);
                        // Maps the manager status onto the stored download status: 1 while paused,
                        // pending or running, 0 on success, 10 on failure.
                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING: {
                                long bytesDownloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long bytesTotal = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // The percentage is computed in long so that bytes * 100 cannot
                                // overflow. For example, 512 of 2048 bytes gives 25. While the total
                                // is not known yet (0 or -1) the progress is 0.
                                int progress = bytesTotal > 0 ? (int) ((bytesDownloaded * 100L) / bytesTotal) : 0;

                                // The total may be -1 while the manager does not know it yet, and
                                // it is stored as given.
                                download.setSize(bytesTotal);
                                download.setDownloadProgress(progress);
                                download.setDownloadStatus(1);//Still running
                                break;
                            }
                            case DownloadManager.STATUS_SUCCESSFUL: {
                                download.setDownloadProgress(100);
                                download.setSize(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                                // Both the local path and the asset URL are set to the local URI
                                // the manager reports for the finished file.
                                download.setAssetLocalPath(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                download.setAssetUrl(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                download.setDownloadStatus(0);
                                break;
                            }
                            case DownloadManager.STATUS_FAILED:
                                // A status of 10 makes removeInvalidDownloads delete the row on
                                // its next run.
                                download.setDownloadStatus(10);//Failed
                                break;
                        }

                        updatedDownloadList.add(download);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when a column lookup or mapping step
                // throws.
                c.close();
            }

            //Delete the items which are in the DB, but not known by the Manager
            for (Download download : downloadsFromDb) {
                if(!updatedDownloadList.contains(download)){
                    deleteDownload(download);
                }
            }

            //Update the rest
            for (Download download : updatedDownloadList) {
                // A download whose manager status is -1 is deleted instead of updated.
                if (download.getDownloadManagerStatus() == -1) {
                    deleteDownload(download);
                } else {
                    updateDownload(download);
                }
            }
        }
    }

    /**
     * Removes from the manager every download that shares this uuid, for example several files of
     * one asset, before deleting all their rows. It returns the number of rows deleted.
     */
    public int deleteDownload(Download download) {
        List<Download> downloads = getDownloadsByUuid(download.getUuid());
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        for (Download downloadItem : downloads) {
            // Ids are parsed back to the manager's long ids, so a non-numeric id throws
            // NumberFormatException before any row is deleted.
            downloadManager.remove(Long.parseLong(downloadItem.getId()));
        }
        String where = "uuid=?";
        final String[] whereArgs = {"" + download.getUuid()};
        return mContext.getContentResolver().delete(ContentProviderContractDownloads.CONTENT_URI, where, whereArgs);
    }

    /**
     * Deletes rows whose expire time in milliseconds is before now or whose status is 10 or 11.
     * Each deletion also clears the matching manager entries. Any exception is logged and ends the
     * loop, and the cursor is closed afterwards either way.
     */
    public void removeInvalidDownloads() {
        Cursor cursorFiles = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, null, null, null);

        try {
            while (cursorFiles.moveToNext()) {
                Download download = mDownloadTransformer.cursorToDownload(cursorFiles);
                //If the item has expired or a there's a long error, remove the item
                if (download.getExpire() < System.currentTimeMillis() || download.getDownloadStatus() == 10 || download.getDownloadStatus() == 11) {
                    deleteDownload(download);
                }
            }
        }catch(Exception e){
            Log.e(TAG,"Could not delete invalid files",e);
        }

        cursorFiles.close();
    }

    /**
     * Matches on uuid, extension and type, so each file of one uuid is updated on its own. It
     * returns the count of updated rows.
     */
    public long updateDownload(Download download) {
        ContentValues values = mDownloadTransformer.downloadToContentValue(download);
        String selection = "uuid=? AND extension=? AND type=?";
        final String[] whereArgs = {download.getUuid(), download.getExtension(), download.getType()};
        return mContext.getContentResolver().update(ContentProviderContractDownloads.CONTENT_URI, values, selection, whereArgs);
    }

    /**
     * Updates the position, viewed time, expiry and title on every row of the uuid at once.
     */
    public long updateDownload(String uuid, long lastPosition, long lastViewed, long expires, String title) {
        ContentValues values = mDownloadTransformer.downloadToContentValues(lastPosition, lastViewed, expires, title);
        String selection = "uuid=?";
        final String[] whereArgs = {uuid};
        return mContext.getContentResolver().update(ContentProviderContractDownloads.CONTENT_URI, values, selection, whereArgs);
    }

    /**
     * The Uri returned by the insert is discarded; the same object is returned unchanged.
     */
    public Download insertDownload(Download download) {
        ContentValues values = mDownloadTransformer.downloadToContentValue(download);
        mContext.getContentResolver().insert(ContentProviderContractDownloads.CONTENT_URI, values);
        return download;
    }

    /**
     * A null download is returned as null with nothing enqueued.
     */
    public Download startDownload(Download download) {

        if (download != null) {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // Without an origin URL, the image URL is downloaded instead and an expiry is set.
            // 172800 * 30 * 1000 ms is 5,184,000,000 ms, which is 60 days. The 172800L keeps the
            // arithmetic in long, because the product exceeds the int range.
            if (download.getOriginUrl() == null) {
                download.setOriginUrl(download.getImageUrl());
                download.setExpire(System.currentTimeMillis() + 172800L * 30 * 1000);
            }
            Uri downloadUriFile = Uri.parse(download.getOriginUrl());
            String fullname = download.getFilename() + "." + download.getExtension();
            // The file goes to the app's external Downloads directory under
            // uuid/filename.extension, with no notification and no entry in the system downloads
            // UI.
            DownloadManager.Request requestFile = new DownloadManager.Request(downloadUriFile)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, download.getUuid() + File.separator + fullname);
            long enqueueIdFile = downloadManager.enqueue(requestFile);
            // The enqueue id becomes the row id, which is the key findDownloadFile matches during
            // sync. The row is inserted only after enqueueing so that it carries this id.
            download.setId("" + enqueueIdFile);
            download.setDownloadProgress(0);
            download.setDownloadStatus(1); //Running
            insertDownload(download);

        }

        return download;

    }

}
