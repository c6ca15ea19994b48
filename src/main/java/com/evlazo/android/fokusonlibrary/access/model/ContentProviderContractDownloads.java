/*
 * Names the downloads table of the content provider. The content URI is built from the provider's
 * authority and the table name, and PROJECTION lists the columns a query asks for.
 */
package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;

import client.provider.FokusOnContentProvider;

/**
 * The downloads table of the content provider: its URI and the columns DownloadTransformer reads.
 */
public class ContentProviderContractDownloads {
    public static final String TABLE = "downloads";

    public static final Uri CONTENT_URI =
            Uri.parse("content://" + FokusOnContentProvider.CONTENT_AUTHORITY + "/" + TABLE);

    /**
     * A cursor from a query with this projection numbers its columns in this order.
     */
    public static final String[] PROJECTION = {
            "_id", "downloads_id", "uuid", "title", "type", "metadata", "duration", "originUrl",
            "expires", "assetLocalPath", "imageUrl", "imageId", "imageAssetLocalPath",
            "imageAssetUrl", "downloadProgress", "downloadStatus", "lastPosition", "lastViewed",
            "size", "filename", "extension"
    };
}
