package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;

import client.provider.FokusOnContentProvider;

/**
 * The notifications table of the content provider: its URI and the columns NotificationTransformer
 * reads.
 */
public class ContentProviderContractNotifications {
    public static final String TABLE = "notifications";

    public static final Uri CONTENT_URI =
            Uri.parse("content://" + FokusOnContentProvider.CONTENT_AUTHORITY + "/" + TABLE);

    public static final String[] PROJECTION = {
            "_id", "notification_id", "notification_title", "notification_description",
            "notification_date", "notification_request_code"
    };
}
