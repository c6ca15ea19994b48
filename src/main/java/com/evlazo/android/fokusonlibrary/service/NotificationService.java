/*
 * Schedules notifications as exact alarms that fire a broadcast, and keeps each one in a
 * content-provider table. schedule gives a notification a random request code if it has none, puts
 * its serialized form into the intent, stores the row and then sets the alarm. The request code
 * identifies the PendingIntent, so delete must be given an intent that matches the scheduled one
 * and the same code to cancel the alarm. The remaining methods read, check or prune the stored
 * rows.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractNotifications;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.android.fokusonlibrary.transformer.NotificationTransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class NotificationService extends BaseService{
    private static final String TAG = NotificationService.class.getSimpleName();
    private Context mContext;
    /**
     * Fetched again in schedule and delete before each use.
     */
    private AlarmManager mAlarmManager;

    public NotificationService(Context context) {
        mContext = context;
    }

    public void schedule(Intent intent, Notification notification) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(notification.getTriggerDate());

        // A request code of -1 means none has been assigned yet.
        if(notification.getRequestCode()==-1){
            notification.setRequestCode(generateRequestCode());
        }

        // If Java serialization of the notification throws an IOException, the stack trace is
        // printed and a null byte array is stored as the extra.
        intent.putExtra("BUNDLE_KEY_NOTIFICATION", convertToByteArray(notification));

        //Store in DB first
        insert(notification);

        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and an
        // equal intent keeps its identity but gets the new extras.
        PendingIntent pendingIntent = getPendingIntent(mContext, intent, notification.getRequestCode());

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and later the alarm can fire even in Doze. On API 19 to 22, setExact is needed
        // because set became inexact from KitKat. Below that, set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getTriggerDate(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.getTriggerDate(), pendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, notification.getTriggerDate(), pendingIntent);
        }
    }

    private byte[] convertToByteArray(Notification notification){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out ;
        byte[] yourBytes = null;
        try {
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(notification);
                // Flushing pushes the object stream's buffered data into bos before the bytes are
                // taken. Without it, the array could be incomplete.
                out.flush();
                yourBytes = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }finally {
            try {
                bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return yourBytes;
    }

    /**
     * Returns the new row id parsed from the last segment of the returned Uri; schedule ignores
     * it.
     */
    private long insert(Notification notification){
        NotificationTransformer notificationTransformer = new NotificationTransformer();
        ContentValues values = notificationTransformer.notificationToContentValues(notification);
        Uri uri = mContext.getContentResolver().insert(ContentProviderContractNotifications.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    public int delete(Intent intent, Notification notification) {
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Extras are not part of PendingIntent matching, so the alarm is found through the
        // intent's target and the request code.
        intent.putExtra("BUNDLE_KEY_NOTIFICATION", notification);
        mAlarmManager.cancel(getPendingIntent(mContext, intent, notification.getRequestCode()));
        String where =  "notification_id=?";
        final String[] whereArgs = {""+notification.getId()};
        // Returns the number of rows deleted for this notification id.
        return mContext.getContentResolver().delete(ContentProviderContractNotifications.CONTENT_URI, where, whereArgs);
    }

    public List<Notification> getList(){
        NotificationTransformer notificationTransformer = new NotificationTransformer();
        Cursor cursorNotification = mContext.getContentResolver().query(ContentProviderContractNotifications.CONTENT_URI, ContentProviderContractNotifications.PROJECTION, null, null, null);
        List<Notification> notifications = new ArrayList<>();
        while (cursorNotification.moveToNext()) {
            Notification notification = notificationTransformer.cursorToNotification(cursorNotification);
            notifications.add(notification);
        }
        cursorNotification.close();
        return notifications;
    }

    /**
     * Returns null when no row matches, and only the first row when several share the id.
     */
    public Notification get(String notificationId){
        String selection =  "notification_id=?";
        final String[] selectionArgs = {""+notificationId} ;
        NotificationTransformer notificationTransformer = new NotificationTransformer();
        Cursor cursorNotification = mContext.getContentResolver().query(ContentProviderContractNotifications.CONTENT_URI, ContentProviderContractNotifications.PROJECTION, selection, selectionArgs, null);
        Notification notification = null;
        if(cursorNotification.getCount()>0) {
            cursorNotification.moveToFirst();
            notification = notificationTransformer.cursorToNotification(cursorNotification);
        }
        cursorNotification.close();
        return notification;
    }

    public boolean contains(String notificationId){
        String selection =  "notification_id=?";
        final String[] selectionArgs = {""+notificationId} ;
        Cursor cursorNotification = mContext.getContentResolver().query(ContentProviderContractNotifications.CONTENT_URI, ContentProviderContractNotifications.PROJECTION, selection, selectionArgs, null);
        boolean exists = cursorNotification.getCount()>0;
        cursorNotification.close();
        return exists;
    }

    /**
     * Draws from 0 up to, but not including, Integer.MAX_VALUE. Before API 21 a Random seeded with
     * the current time is used, so two calls within the same millisecond give the same code.
     */
    private int generateRequestCode(){
        int min = 0;
        int max = Integer.MAX_VALUE;
        int randomNum=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            randomNum = ThreadLocalRandom.current().nextInt(min, max);
        }else{
            Random rand = new Random(System.currentTimeMillis());
            randomNum = rand.nextInt(max - min) + min;
        }
        return randomNum;
    }

    /**
     * Deletes rows whose notification_date is before now. Any alarms already scheduled for them
     * are not cancelled here.
     */
    public int removeExpiredNotifications() {
        String where =  "notification_date<?";
        final String[] whereArgs = {""+System.currentTimeMillis()};
        return mContext.getContentResolver().delete(ContentProviderContractNotifications.CONTENT_URI, where, whereArgs);
    }

    private PendingIntent getPendingIntent(Context context, Intent intent, int requestCode){
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
