/*
 * Turns a broadcast that carries a serialized Notification into a system notification that opens
 * StartupActivity when tapped. onReceive deserializes the byte array extra, keeps the context in a
 * field and hands off to createNotification only when reading worked. On API 26 and later,
 * createNotification first registers the reminder channel and then posts the notification.
 */
package com.evlazo.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.StartupActivity;
import com.evlazo.android.fokusonlibrary.model.Notification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationReceiver.class.getSimpleName();
    /**
     * Set on each onReceive and read by createNotification for the builder and the app name,
     * alongside its own context parameter.
     */
    private Context mContext;
    /**
     * The same id goes to the builder and to the channel created on API 26 and later, which is
     * what lets the notification show on those versions.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "REMINDER_CHANNEL";

    @Override
    public void onReceive(final Context context, Intent intent) {

        //Get notification and convert from byte[] to notification object
        Notification notification = convertByteArrayToNotification(intent.getByteArrayExtra("BUNDLE_KEY_NOTIFICATION"));

        // Must be assigned before createNotification runs, because that method builds with this
        // field rather than with its parameter.
        mContext = context;

        //Create notification, unless it could not be read
        if (notification != null) {
            createNotification(notification, context);
        }

    }

    private void createNotification(Notification notification, Context context) {

        Intent notificationIntent = new Intent(context, StartupActivity.class);
        // Request code 0 and no flags, so every notification from this receiver shares one
        // PendingIntent to StartupActivity.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // This Notification is never posted; it only collects the bits DEFAULT_SOUND |
        // DEFAULT_VIBRATE, which are copied onto the builder below.
        android.app.Notification notif = new android.app.Notification();
        notif.defaults |= android.app.Notification.DEFAULT_SOUND;
        notif.defaults |= android.app.Notification.DEFAULT_VIBRATE;

        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notification.getTitle())
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentText(notification.getDescription());
        mBuilder.setDefaults(notif.defaults);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //CREATE A NOTIFICATION CHANNEL IF OREO OR LATER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = mContext.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            // The channel description comes from whichever notification arrives, and the channel
            // is created again each time one is received.
            mChannel.setDescription(notification.getDescription());
            //Create a notification channel and add it to the NotificationManager so the notification can be displayed on API 26
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The request code serves as the notification id, so a new notification with an equal code
        // replaces the one still shown.
        mNotificationManager.notify(notification.getRequestCode(), mBuilder.build());
    }

    /**
     * Uses Java deserialization on the extra and returns null when the class is unknown or the
     * stream cannot be read, which onReceive treats as nothing to show.
     */
    private Notification convertByteArrayToNotification(byte[] byteArray) {
        ObjectInput in = null;
        Notification deserializedNotification = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        try {
            in = new ObjectInputStream(bis);
            deserializedNotification = (Notification) in.readObject();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so it is released on success and on failure; an
            // error while closing is only printed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return deserializedNotification;
    }
}
