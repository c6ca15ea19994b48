/*
 * Checks two parts of the player implementation under Robolectric. The first test sets up a device
 * state: a sticky battery broadcast and an active LTE mobile network with no cell info. It then
 * initializes VOCommonPlayerImpl with the application as context and reads the analytics reports
 * kept in its mJNI.mReports map: device and app facts right after init, and power, memory and
 * connection once the periodic timer has run. After destroying the player, it checks that the
 * count of registered receivers is back to where it was before init. The second test builds a
 * VOOSMPThumbnailURIImpl from a hand-written Parcel and checks each value read back.
 */
package com.telvinex.OSMPPlayerImpl;

import static com.telvinex.OSMPPlayerImpl.VOOSAnalytics.VOAC_EVENT_SUBTYPE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.evlazo.android.TestSupport;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VOOSAnalyticsTest {

    @Test
    public void thePlayerStartsTheReportsAndEndsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The count is taken before init so that the final assertion can show destroy unregisters
        // every receiver that init added.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // The broadcast is sticky, so a receiver registered later for the same action still gets
        // these extras.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // On a mobile network whose cell info is not given
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(null);
        VOCommonPlayerImpl player = new VOCommonPlayerImpl();
        VOOSMPInitParam init = new VOOSMPInitParam();
        init.setContext(app);
        player.init(null, init);

        // Reports are keyed by event subtype, and each value is an array of that report's
        // arguments.
        Map<VOOSAnalytics.VOAC_EVENT_SUBTYPE, Object[]> reports = player.mJNI.mReports;
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // The expected string joins the device facts in the same order as the report arguments on
        // the other side. Screen resolution is argument 0 (width) and argument 1 (height).
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()) + " " + Build.MANUFACTURER + "_"
                        + Build.PRODUCT + "_" + Build.MODEL + " " + Build.CPU_ABI + " " + Build.VERSION.RELEASE + " " + screen.widthPixels + "x" + screen.heightPixels,
                reports.get(VOAC_Player_AppName)[0] + " " + reports.get(VOAC_Device_Type)[0] + " " + reports.get(VOAC_Device_CPU)[0]
                        + " " + reports.get(VOAC_Device_OS)[0] + " " + reports.get(VOAC_Device_ScreenResolution)[0] + "x" + reports.get(VOAC_Device_ScreenResolution)[1]);

        TestSupport.idleUntil(() -> reports.containsKey(VOAC_Device_Power), 20000); // the timer's first round
        assertNotNull(reports.get(VOAC_Device_MemoryUsage));
        Object[] connection = reports.get(VOAC_Device_Connection);
        // Because the cell info is null, the second argument is empty and the third is 0.
        assertEquals("5 '' 0", connection[0] + " '" + connection[1] + "' " + connection[2]); // 4G, no cell
        Object battery = reports.get(VOAC_Device_Power)[0];
        // The percentage is 45 × 100 / 200 = 22.5, with the fraction dropped to 22. Plugged extra
        // 1 shows up as power state 1.
        assertEquals("22 1", field(battery, "m_level") + " " + field(battery, "m_powerState")); // 45 of 200, plugged

        player.destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     * Any other name throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void aThumbnailIsReadFromAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("http://127.0.0.1/thumb.jpg");
        parcel.writeLong(90000L);
        // After the URI and the timestamp, the ints are duration, then left, top, width and
        // height.
        for (int value : new int[]{5000, 10, 20, 160, 90}) {
            parcel.writeInt(value);
        }
        VOOSMPThumbnailURIImpl thumbnail = new VOOSMPThumbnailURIImpl(parcel);
        // The rect is 10 + 160 = 170 on the right and 20 + 90 = 110 at the bottom.
        assertEquals("http://127.0.0.1/thumb.jpg 90000 5000 [10,20][170,110]", thumbnail.getURI() + " "
                + thumbnail.getTimestamp() + " " + thumbnail.getDuration() + " " + thumbnail.getRect().toShortString());
    }
}
