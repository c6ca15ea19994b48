/*
 * Checks under Robolectric that NotificationService stores reminders and registers a wake-up alarm
 * for each one, allowed while the device is idle. It also checks that firing that alarm makes
 * NotificationReceiver post the notification once the main looper runs. The schedule helper builds
 * a Notification from an id and a trigger time and schedules it with a receiver intent. The tests
 * then compare the service's stored list with what the shadow alarm manager holds. That shadow is
 * taken once per test instance and shows every alarm scheduled or cancelled.
 */
package com.evlazo.android.fokusonlibrary.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.StartupActivity;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.android.service.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A fresh service is made for each test instance. The count of 3 further down depends on each
     * test starting with no stored reminders.
     */
    private final NotificationService mService = new NotificationService(mContext);
    private final ShadowAlarmManager mAlarms =
            shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    /**
     * The title is built from the id, so id "7" gives "Title 7". Later assertions compare against
     * it, and delete receives an intent of the same shape.
     */
    private Notification schedule(String id, long triggerDate) {
        Notification n = new Notification();
        n.setId(id);
        n.setTitle("Title " + id);
        n.setDescription("Starts soon");
        n.setTriggerDate(triggerDate);
        mService.schedule(new Intent(mContext, NotificationReceiver.class), n);
        return n;
    }

    @Test
    public void scheduledAlarmMakesReceiverPostTheReminder() {
        long at = System.currentTimeMillis() + 60000;
        schedule("7", at);
        assertTrue(mService.contains("7"));
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);

        mAlarms.fireAlarm(alarm);
        // Firing the alarm only queues the broadcast, so the main looper has to idle before the
        // receiver has posted anything to the notification manager.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Title 7", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Starts soon", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The receiver's channel is named after the app name resource.
        assertEquals(mContext.getString(R.string.app_name), nm.getNotificationChannel(NotificationReceiver.NOTIFICATION_CHANNEL_ID).getName());
        assertEquals(StartupActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void storedRemindersAreListedFoundDeletedAndExpired() {
        long now = System.currentTimeMillis();
        schedule("a", now + 60000);
        Notification b = schedule("b", now + 120000);
        // This trigger time is one second in the past, which makes it the one reminder
        // removeExpiredNotifications treats as expired.
        schedule("old", now - 1000);

        assertEquals(3, mService.getList().size());
        Notification stored = mService.get("b");
        assertEquals("Title b", stored.getTitle());
        assertEquals(now + 120000, stored.getTriggerDate());
        assertEquals(b.getRequestCode(), stored.getRequestCode());
        assertNull(mService.get("x"));
        assertFalse(mService.contains("x"));

        // delete returns the number of removed records, 1 here, and drops b's alarm. The alarms of
        // a and old remain, which gives the count of 2.
        assertEquals(1, mService.delete(new Intent(mContext, NotificationReceiver.class), stored));
        assertFalse(mService.contains("b"));
        assertEquals(2, mAlarms.getScheduledAlarms().size());

        // Only old triggers before now, so exactly one reminder is removed and a is the only one
        // left.
        assertEquals(1, mService.removeExpiredNotifications());
        List<Notification> left = mService.getList();
        assertEquals(1, left.size());
        assertEquals("a", left.get(0).getId());
    }
}
