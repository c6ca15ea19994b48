/*
 * Tests DownloadService against Robolectric's DownloadManager shadow. Starting a download enqueues
 * a manager request and stores a row, and reading the downloads syncs the stored status, progress,
 * size and local path from the manager's cursor. The second test covers updates, deletion together
 * with the manager request, and removal of expired or broken rows. A custom shadow rebuilds the
 * query cursor so that the service reads it with the column types the system uses.
 */
package com.evlazo.android.fokusonlibrary.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import com.evlazo.android.fokusonlibrary.model.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceTest.ShadowManager.class)
public class DownloadServiceTest {
    /** The manager's cursor as the system gives it: Robolectric's reads sizes only as long. */
    @Implements(DownloadManager.class)
    public static class ShadowManager extends ShadowDownloadManager {
        /**
         * Copies each row of the shadow's cursor into a MatrixCursor that holds id and sizes as
         * Long, status as Integer and the local URI as String. MatrixCursor converts stored
         * numbers for any numeric getter, so the service's reads succeed whatever type it asks
         * for. Only these five columns are present.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            Cursor c = super.query(query);
            String[] cols = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_LOCAL_URI};
            MatrixCursor m = new MatrixCursor(cols);
            while (c.moveToNext()) {
                m.addRow(new Object[]{c.getLong(c.getColumnIndex(cols[0])), c.getInt(c.getColumnIndex(cols[1])),
                        c.getLong(c.getColumnIndex(cols[2])), c.getLong(c.getColumnIndex(cols[3])),
                        c.getString(c.getColumnIndex(cols[4]))});
            }
            return m;
        }
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own service and manager
     * shadow over the same application.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DownloadService mService = new DownloadService(mContext);
    private final ShadowDownloadManager mManager =
            shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
    /**
     * One hour ahead, so downloads built here do not count as expired.
     */
    private final long mFuture = System.currentTimeMillis() + 3600000;

    private Download download(String uuid, boolean origin) {
        Download d = new Download();
        d.setUuid(uuid);
        // Without an origin URL, the service downloads the image URL instead.
        d.setOriginUrl(origin ? "http://127.0.0.1/" + uuid + ".mp4" : null);
        d.setImageUrl("http://127.0.0.1/" + uuid + ".png");
        d.setType("movie");
        d.setFilename("f");
        d.setExtension("mp4");
        d.setMetadata("{}");
        d.setExpire(mFuture);
        return d;
    }

    private ShadowDownloadManager.ShadowRequest request(Download d) {
        // A download's id is the manager's request id as text, so it must parse as a long.
        return shadowOf(mManager.getRequest(Long.parseLong(d.getId())));
    }

    private Download stored(String uuid) {
        List<Download> rows = mService.getDownloadsByUuid(uuid);
        // The first row for the uuid, or null once the row is gone.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void downloadsAreEnqueuedStoredAndSyncedWithTheManager() {
        Download running = mService.startDownload(download("r", true));
        Download done = mService.startDownload(download("s", true));
        Download failed = mService.startDownload(download("x", true));
        Download pending = mService.startDownload(download("p", true));
        // The second g row gets id 999, which the manager never issued, and is inserted directly.
        mService.startDownload(download("g", true));
        Download gone = download("g", true);
        gone.setId("999");
        mService.insertDownload(gone);

        ShadowDownloadManager.ShadowRequest req = request(running);
        assertEquals("http://127.0.0.1/r.mp4", req.getUri().toString());
        // The destination is the external downloads directory, then a folder named by the uuid,
        // then the filename plus extension.
        File dest = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "r/f.mp4");
        assertEquals(dest.getAbsolutePath(), req.getDestination().getPath());
        assertEquals(1, stored("r").getDownloadStatus());

        req.setStatus(DownloadManager.STATUS_RUNNING);
        // 512 of 2048 bytes gives a progress of 512 * 100 / 2048 = 25.
        req.setTotalSize(2048);
        req.setBytesSoFar(512);
        request(done).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(failed).setStatus(DownloadManager.STATUS_FAILED);
        request(pending).setStatus(DownloadManager.STATUS_PENDING); // its size is not known yet

        // Reading the downloads syncs the rows with the manager: both g rows disappear and the
        // manager is left with four requests, so the g request is removed as well.
        assertEquals(4, mService.getDownloads().size());
        assertNull(stored("g"));
        assertEquals(4, mManager.getRequestCount());
        assertEquals(25, stored("r").getDownloadProgress());
        assertEquals(2048, stored("r").getSize());
        assertEquals(100, stored("s").getDownloadProgress());
        // The successful request stores status 0, full progress and the manager's destination as
        // the local path; the failed one stores status 10.
        assertEquals(0, stored("s").getDownloadStatus());
        assertEquals(request(done).getDestination().toString(), stored("s").getAssetLocalPath());
        assertEquals(10, stored("x").getDownloadStatus());
        // A pending request with no known size leaves progress at 0.
        assertEquals(0, stored("p").getDownloadProgress());
    }

    @Test
    public void downloadsAreUpdatedDeletedAndInvalidOnesRemoved() {
        Download image = mService.startDownload(download("i", false));
        assertEquals("http://127.0.0.1/i.png", request(image).getUri().toString());
        // The one-hour expiry from download() is replaced: 59 days are 59 * 24 * 3600000 ms, and
        // the stored expiry lies beyond that.
        assertTrue(image.getExpire() > System.currentTimeMillis() + 59L * 24 * 3600000);

        Download a = mService.startDownload(download("a", true));
        a.setDownloadProgress(40);
        // Both update forms return the number of rows changed, one here.
        assertEquals(1, mService.updateDownload(a));
        assertEquals(1, mService.updateDownload("a", 5, 6, mFuture, "New"));
        // The positional update sets last position 5 and title New, but leaves the progress of 40
        // from the first update.
        assertEquals(40, stored("a").getDownloadProgress());
        assertEquals(5, stored("a").getLastPosition());
        assertEquals("New", stored("a").getTitle());

        assertEquals(1, mService.deleteDownload(image));
        // Deleting the image row also removes its manager request, which leaves only the request
        // for a.
        assertEquals(1, mManager.getRequestCount());

        Download expired = download("e", true);
        // An expiry 1 ms after the epoch is long past.
        expired.setExpire(1);
        mService.startDownload(expired);
        Download broken = mService.startDownload(download("b", true));
        // Status 11 is stored on the row; together with the past expiry, it leads
        // removeInvalidDownloads to drop both rows while a stays.
        broken.setDownloadStatus(11);
        mService.updateDownload(broken);
        mService.removeInvalidDownloads();
        assertNull(stored("e"));
        assertNull(stored("b"));
        assertNotNull(stored("a"));
    }
}
