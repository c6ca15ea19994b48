package com.telvinex.OSMPPlayerImpl;

import static com.telvinex.OSMPPlayerImpl.VOOSAnalytics.VOAC_EVENT_SUBTYPE.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;

import com.evlazo.android.TestSupport;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VOOSAnalyticsTest.DeviceMemory.class)
public class VOOSAnalyticsTest {

    /** The process memory figures a device has and Robolectric hasn't. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return new Debug.MemoryInfo[]{new Debug.MemoryInfo()};
        }
    }

    @Test
    public void thePlayerStartsTheReportsAndEndsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        VOCommonPlayerImpl player = new VOCommonPlayerImpl();
        VOOSMPInitParam init = new VOOSMPInitParam();
        init.setContext(app);
        player.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, init);

        final Map<VOOSAnalytics.VOAC_EVENT_SUBTYPE, Object[]> reports = player.mJNI.mReports;
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), reports.get(VOAC_Player_AppName)[0]);
        assertEquals(Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.MODEL, reports.get(VOAC_Device_Type)[0]);
        assertEquals(Build.CPU_ABI, reports.get(VOAC_Device_CPU)[0]);
        assertEquals(Build.VERSION.RELEASE, reports.get(VOAC_Device_OS)[0]);
        assertArrayEquals(new Object[]{app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, null}, reports.get(VOAC_Device_ScreenResolution));

        TestSupport.idleUntil(() -> reports.containsKey(VOAC_Device_Power), 5000);
        assertEquals(3, reports.get(VOAC_Device_MemoryUsage).length);
        System.out.println(java.util.Arrays.toString(reports.get(VOAC_Device_Connection)));
        Object battery = reports.get(VOAC_Device_Power)[0];
        Field level = battery.getClass().getDeclaredField("m_level");
        Field state = battery.getClass().getDeclaredField("m_powerState");
        assertEquals(22, level.get(battery));
        assertEquals(1, state.get(battery)); // plugged

        player.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aThumbnailIsReadFromAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("http://127.0.0.1/thumb.jpg");
        parcel.writeLong(90000L);
        parcel.writeInt(5000);
        for (int value : new int[]{10, 20, 160, 90}) {
            parcel.writeInt(value);
        }
        VOOSMPThumbnailURIImpl thumbnail = new VOOSMPThumbnailURIImpl(parcel);
        assertEquals("http://127.0.0.1/thumb.jpg", thumbnail.getURI());
        assertEquals(90000L, thumbnail.getTimestamp());
        assertEquals(5000, thumbnail.getDuration());
        assertEquals(new Rect(10, 20, 170, 110), thumbnail.getRect());
    }
}
