/*
 * Round-trips a Download through DownloadTransformer's JSON and content-provider forms. Lenient
 * JSON with unquoted keys and single quotes is parsed. Input lacking several fields, with metadata
 * given as a string, yields null. A row inserted through the downloads content URI is read back
 * with the contract's projection, and reading past the last row yields null.
 */
package com.evlazo.android.fokusonlibrary.transformer;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractDownloads;
import com.evlazo.android.fokusonlibrary.model.Download;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransformerTest {

    @Test
    public void downloadRoundTripsThroughJsonAndRow() throws Exception {
        DownloadTransformer t = new DownloadTransformer();
        Download d = t.jsonStringToDownload("{duration:9,uuid:'u',metadata:{a:1},title:'t',type:'m',"
                + "id:'4',expire:77,extension:'mp4',imageUrl:'i'}");
        JSONObject json = t.downloadToJsonObject(d);
        assertEquals(77, json.getLong("expire"));
        assertEquals(1, json.getJSONObject("metadata").getInt("a"));
        assertEquals("4", t.jsonStringToDownload(json.toString()).getId());
        assertEquals("i", t.jsonStringToDownload(json.toString()).getImageUrl());
        assertNull(t.jsonStringToDownload("{duration:9,metadata:'{}',title:'t',type:'m'}"));
        d.setMetadata("not json");
        // Metadata that is not JSON makes downloadToJsonObject return an empty object instead of
        // throwing.
        assertEquals(0, t.downloadToJsonObject(d).length());

        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // d still carries the non-JSON metadata at this point; only expire, id and uuid are
        // checked on the row read back.
        cr.insert(ContentProviderContractDownloads.CONTENT_URI, t.downloadToContentValue(d));
        Cursor c = cr.query(ContentProviderContractDownloads.CONTENT_URI,
                ContentProviderContractDownloads.PROJECTION, null, null, null);
        c.moveToFirst();
        Download row = t.cursorToDownload(c);
        assertEquals(77, row.getExpire());
        assertEquals("4", row.getId());
        assertEquals("u", row.getUuid());
        // Only one row was inserted, so the cursor is now past the end and cursorToDownload
        // answers null.
        c.moveToNext();
        assertNull(t.cursorToDownload(c));
        c.close();
    }
}
