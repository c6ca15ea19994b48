/*
 * Drives ApplicationController against a started PortalStub after a demo login, on Robolectric's
 * main looper and clock. Helpers fake the active network and broadcast the change, move the clock
 * so scheduled work falls due, and wait for background answers. The tests then check
 * service-status warnings and their 30-second limit per network type, the heartbeat and
 * update-service schedules, network listener events and connection types, and the media player
 * properties built from the setting. setUp starts the stub and tearDown stops it, and the static
 * helpers are reused by the other controller tests.
 */
package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.evlazo.android.TestSupport;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.model.ApplicationServiceAccess;
import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.SystemPropertyService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.portalstub.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The library's code reads System.currentTimeMillis(): instrumented, it follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlazo.android.fokusonlibrary.api")
public class ApplicationControllerTest {
    private Application mApp;
    private PortalStub mPortal;
    private ApplicationController mController;
    /**
     * Collects whatever the registered listener reports, in arrival order; the tests compare its
     * size or contents.
     */
    private final List<Object> mHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts Robolectric's clock at the real wall time; the instrumented library reads this
        // clock, and advance() moves it forward from there.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        mApp = RuntimeEnvironment.getApplication();
        mPortal = loginDemo(mApp);
        mController = ApplicationController.getInstance(mApp);
        // setUp returns only once this custom property has been stored after login, waiting up to
        // 20 seconds.
        TestSupport.idleUntil(() -> new SystemPropertyService(mApp).getCustomProperty("show.fair.warning.app") != null, 20000);
    }

    @After
    public void tearDown() {
        mPortal.stop();
    }

    /** Starts the stand-in and logs the customer demo in on this device. */
    static PortalStub loginDemo(Application app) throws Exception {
        // A sticky broadcast stays available, so any later registration for battery changes
        // receives this intent at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        PortalStub portal = TestSupport.startPortal(app);
        // A one-element array lets the lambda store the status while the variable itself stays
        // effectively final.
        final NetworkStatus[] status = new NetworkStatus[1];
        UserController.getInstance(app).registerUserLoginListener((networkStatus, user) -> status[0] = networkStatus);
        UserController.getInstance(app).login("demo", "demo123", false, new FoMediaPlayerFragment());
        // The login answer arrives asynchronously; this waits up to 20 seconds for the listener to
        // fire.
        TestSupport.idleUntil(() -> status[0] != null, 20000);
        assertEquals(NetworkStatus.SUCCESS, status[0]);
        return portal;
    }

    /** Sets the active network; type -1: none. With broadcast, tells the receivers. */
    static void network(Application app, int type, boolean connected, boolean broadcast) {
        // ShadowNetworkInfo.newInstance takes the state, type, subtype, availability and connected
        // flag; only the type and the connected flag vary here.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
        if (broadcast) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Runs the posted receiver work now, so callers can assert straight after the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // Moves the Robolectric clock forward and runs each main-looper task that falls due within
        // that span, which is how the timed checks are made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets answers that are under way arrive (for checks that nothing happened). */
    static void settle() throws Exception {
        // About 300 ms of real time in 30 steps: answers from background threads get time to post
        // to the main looper, and each idle runs them.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static Channel channel(Application app, long id) {
        for (Channel channel : EpgController.getInstance(app).getChannels()) {
            if (channel.getId() == id) {
                return channel;
            }
        }
        return null;
    }

    private void rename(long id, String name) {
        // The channel number equals its id, and the channel gets one five-minute program.
        mPortal.admin("POST", "channels", "{'id':" + id + ",'number':" + id + ",'name':'" + name
                + "','streamUrl':'/s','programs':[{'title':'P','minutes':5}]}");
    }

    private void awaitHeard(int size) throws Exception {
        // Waiting alone would pass on the first match; settling and asserting again also catches
        // an extra event that arrives late.
        TestSupport.idleUntil(() -> mHeard.size() == size, 20000);
        settle();
        assertEquals(size, mHeard.size());
    }

    @Test
    public void serviceStatusCheckWarnsPerStatusAndNetwork() throws Exception {
        mController.registerOnApplicationServiceStatusListener(mHeard::add);
        // A connected mobile network yields the mobile network warning.
        network(mApp, ConnectivityManager.TYPE_MOBILE, true, true);
        awaitHeard(1);
        assertEquals(ApplicationServiceAccess.MOBILE_NETWORK_WARNING, mHeard.get(0));

        // On Wi-Fi, a blocked service status is reported as OKKO_WARNING and withdraws Okko
        // access.
        mPortal.admin("POST", "customers/demo", "{'serviceStatus':'blocked'}");
        network(mApp, ConnectivityManager.TYPE_WIFI, true, true);
        awaitHeard(2);
        assertEquals(ApplicationServiceAccess.OKKO_WARNING, mHeard.get(1));
        assertFalse(mController.isOkkoAccessGranted());

        // With the portal down, a mobile network still produces the mobile warning.
        mPortal.stop();
        network(mApp, ConnectivityManager.TYPE_MOBILE, true, true);
        awaitHeard(3);
        assertEquals(ApplicationServiceAccess.MOBILE_NETWORK_WARNING, mHeard.get(2));
    }

    @Test
    public void serviceStatusIsAskedOncePerNetworkTypeWithin30Seconds() throws Exception {
        // Blocking the service makes each Wi-Fi or Ethernet check produce one warning, so the
        // number of events equals the number of checks.
        mPortal.admin("POST", "customers/demo", "{'serviceStatus':'blocked'}");
        mController.registerOnApplicationServiceStatusListener(mHeard::add);
        network(mApp, ConnectivityManager.TYPE_WIFI, true, true);
        awaitHeard(1);
        // A second Wi-Fi broadcast straight after the first is not checked again.
        network(mApp, ConnectivityManager.TYPE_WIFI, true, true);
        awaitHeard(1);
        // A network type not yet checked is checked at once.
        network(mApp, ConnectivityManager.TYPE_ETHERNET, true, true);
        awaitHeard(2);
        // 29 s later, Ethernet is still within its 30-second window, so nothing new is heard.
        advance(29000);
        network(mApp, ConnectivityManager.TYPE_ETHERNET, true, true);
        awaitHeard(2);
        // After 31 s in all, the Ethernet check runs again; the disconnected Wi-Fi broadcast adds
        // no event, which leaves exactly three.
        advance(2000);
        network(mApp, ConnectivityManager.TYPE_ETHERNET, true, true);
        network(mApp, ConnectivityManager.TYPE_WIFI, false, true);
        awaitHeard(3);
    }

    @Test
    public void heartbeatAtThePortalsIntervalReloadsWhatItsEventsName() throws Exception {
        // The portal sets a heartbeat interval of 5000 ms, and the beats below follow it.
        mPortal.admin("POST", "properties", "{'system':{'heartbeat.pull.interval.millis':'5000'}}");
        final EpgController epg = EpgController.getInstance(mApp);
        final NpvrController npvr = NpvrController.getInstance(mApp);
        npvr.syncParentalLocks();
        // Renaming before the start shows that starting the heartbeat loads channels at once.
        rename(1, "News 23");
        mController.startHeartBeat("1");
        TestSupport.idleUntil(() -> channel(mApp, 1) != null && "News 23".equals(channel(mApp, 1).getName()), 20000);

        rename(1, "News 24");
        // Locks channels 1 and 3, adds a favourite list and a recording on channel 3; all of these
        // should arrive with the next beat.
        mPortal.admin("POST", "customers/demo", "{'lockedChannelIds':[1,3],'favouriteLists':[{'id':2,'name':'Sport','channelIds':[2]}],"
                + "'recordings':[{'id':7,'channelId':3,'title':'Late Movie','start':1,'end':2}]}");
        // At 4900 ms no beat has run yet, so the old name stays.
        advance(4900);
        settle();
        assertEquals("News 23", channel(mApp, 1).getName());
        // The beat at 5000 ms reloads names, locks, favourites and recordings; the recording on
        // locked channel 3 is locked as well.
        advance(100);
        TestSupport.idleUntil(() -> "News 24".equals(channel(mApp, 1).getName()) && channel(mApp, 1).isLocked()
                && channel(mApp, 3).isLocked() && !epg.getFavoriteLists().isEmpty()
                && epg.getFavoriteLists().get(0).getName().equals("Sport") && !npvr.getRecordings().isEmpty()
                && npvr.getRecordings().get(0).getId() == 7 && npvr.getRecordings().get(0).isLocked(), 20000);

        // At the next beat, a profile without parental control unlocks channel 1 and the
        // recording, and becomes the active profile.
        mPortal.admin("POST", "customers/demo", "{'profile':{'id':1,'name':'Kids','parentalControl':false}}");
        advance(5000);
        TestSupport.idleUntil(() -> !channel(mApp, 1).isLocked() && !npvr.getRecordings().get(0).isLocked()
                && UserController.getInstance(mApp).getActiveProfile().getName().equals("Kids"), 20000);

        // After stopping, 10 s (two intervals) pass with no reload.
        mController.stopHeartBeat();
        rename(1, "News 25");
        advance(10000);
        settle();
        assertEquals("News 24", channel(mApp, 1).getName());
    }

    @Test
    public void heartbeatRestartKeepsItsIntervalAndEndsWithoutActiveUserOrOldVersion() throws Exception {
        mPortal.admin("POST", "properties", "{'system':{'heartbeat.pull.interval.millis':'5000'}}");
        rename(1, "News 23");
        mController.startHeartBeat("1");
        TestSupport.idleUntil(() -> channel(mApp, 1) != null && "News 23".equals(channel(mApp, 1).getName()), 20000);
        // The restart keeps the first schedule: 2000 ms running, 1000 ms stopped and 2000 ms after
        // the restart make 5000 ms. The reload therefore falls due 2000 ms after the restart, not
        // 5000 ms.
        advance(2000);
        mController.stopHeartBeat();
        rename(1, "News 24");
        advance(1000);
        mController.startHeartBeat("1");
        advance(1900);
        settle();
        assertEquals("News 23", channel(mApp, 1).getName());
        advance(100);
        TestSupport.idleUntil(() -> "News 24".equals(channel(mApp, 1).getName()), 20000);

        // before FokusOn version 31400 a profile change is not acted on
        SettingService settingService = new SettingService(mApp);
        Setting setting = settingService.getSetting();
        // 31399 is below 31400, so the profile change at the next beat leaves the active profile
        // null.
        setting.setFokusOnVersion(31399);
        settingService.updateSetting(setting);
        mPortal.admin("POST", "customers/demo", "{'profile':{'id':1,'name':'Kids','parentalControl':false}}");
        advance(5000);
        settle();
        assertEquals(null, UserController.getInstance(mApp).getActiveProfile());

        long activeUserId = setting.getActiveUserId();
        // A beat with no active user ends the heartbeat: restoring the user afterwards does not
        // bring it back, so the rename is never loaded.
        setting.setActiveUserId(0);
        settingService.updateSetting(setting);
        advance(5000);
        setting.setActiveUserId(activeUserId);
        settingService.updateSetting(setting);
        rename(1, "News 25");
        advance(10000);
        settle();
        assertEquals("News 24", channel(mApp, 1).getName());
    }

    @Test
    public void networkListenerHearsChangesAndChecksAgainWhileOffline() throws Exception {
        // Each event is recorded as the online flag followed by the connection type.
        mController.registerOnApplicationNetworkListener((online, type) -> mHeard.add(online + " " + type));
        network(mApp, ConnectivityManager.TYPE_WIFI, true, true);
        // Repeating the same state is not reported again.
        network(mApp, ConnectivityManager.TYPE_WIFI, true, true);
        assertEquals("[true WIFI]", mHeard.toString());
        assertTrue(mController.isOnline());
        assertEquals(ConnectionType.WIFI, mController.getConnectionType());

        network(mApp, -1, false, true);
        assertFalse(mController.isOnline());
        // The mobile network is set without a broadcast; while offline, the controller checks
        // again on its own, first after 2000 ms, as the 1900 and 2000 ms steps show.
        network(mApp, ConnectivityManager.TYPE_MOBILE, true, false);
        advance(1900);
        assertEquals("[true WIFI, false NONE]", mHeard.toString());
        advance(100);
        assertEquals("[true WIFI, false NONE, true CELLULAR]", mHeard.toString());
        // Losing the connection keeps the last type, CELLULAR, in the event.
        network(mApp, ConnectivityManager.TYPE_MOBILE, false, true);
        assertEquals("false CELLULAR", mHeard.get(3));

        mController.unRegisterOnApplicationNetworkListener();
        // Paired by index with expected: tethering maps to CELLULAR, Bluetooth, VPN and WiMAX map
        // to WIFI, and the dummy type maps to UNKNOWN. No broadcast is sent, so getConnectionType
        // follows the active network even without one.
        int[] types = {ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_BLUETOOTH,
                ConnectivityManager.TYPE_VPN, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_DUMMY};
        ConnectionType[] expected = {ConnectionType.ETHERNET, ConnectionType.CELLULAR, ConnectionType.WIFI,
                ConnectionType.WIFI, ConnectionType.WIFI, ConnectionType.UNKNOWN};
        for (int i = 0; i < types.length; i++) {
            network(mApp, types[i], true, false);
            assertEquals(expected[i], mController.getConnectionType());
        }
        // A network that is not connected counts as NONE, whatever its type.
        network(mApp, ConnectivityManager.TYPE_WIFI, false, false);
        assertEquals(ConnectionType.NONE, mController.getConnectionType());
        // After unregistering, none of these changes was heard; the four events all date from
        // before.
        assertEquals(4, mHeard.size());
    }

    @Test
    public void updateServiceRefreshesProgramsAndLocksEveryMinute() throws Exception {
        final EpgController epg = EpgController.getInstance(mApp);
        final NpvrController npvr = NpvrController.getInstance(mApp);
        epg.loadChannels("1", false);
        npvr.loadRecordings("1");
        TestSupport.idleUntil(() -> epg.getChannels().size() == 4 && npvr.getRecordings().size() == 2, 20000);
        mController.registerOnApplicationServiceCacheListener(() -> mHeard.add("invalidated"));

        // Kept to show that the update service moves the parental-control heartbeat timestamp
        // forward.
        long heartbeat = epg.getParentalControlHeartbeatTimestamp();
        mController.startUpdateService();
        // Starting invalidates the program cache once, synchronously; programs and locks then load
        // in the background.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[invalidated]", mHeard.toString());
        TestSupport.idleUntil(() -> epg.getPrograms(channel(mApp, 4)).size() == 2 && channel(mApp, 3).isLocked()
                && npvr.getRecordings().get(1).isLocked(), 20000);
        assertTrue(epg.getParentalControlHeartbeatTimestamp() > heartbeat);

        // Now only channel 1 is locked; the change must wait for the next one-minute refresh.
        mPortal.admin("POST", "customers/demo", "{'lockedChannelIds':[1]}");
        // At 59,900 ms channel 3 is still locked; at 60,000 ms the refresh moves the lock to
        // channel 1 and unlocks the second recording.
        advance(59900);
        settle();
        assertTrue(channel(mApp, 3).isLocked());
        advance(100);
        TestSupport.idleUntil(() -> channel(mApp, 1).isLocked() && !channel(mApp, 3).isLocked()
                && !npvr.getRecordings().get(1).isLocked(), 20000);
        // The periodic refresh does not invalidate the cache again.
        assertEquals(1, mHeard.size());

        // With the refresh at 60 s, a stop at 80 s and a restart at 90 s, the next refresh lands
        // at 120 s, 30 s after the restart. The minute schedule carries on rather than starting
        // over, and the restart invalidates nothing.
        advance(20000);
        mController.stopUpdateService();
        mPortal.admin("POST", "customers/demo", "{'lockedChannelIds':[2]}");
        advance(10000);
        mController.startUpdateService();
        advance(29900);
        settle();
        assertTrue(channel(mApp, 1).isLocked());
        advance(100);
        TestSupport.idleUntil(() -> channel(mApp, 2).isLocked() && !channel(mApp, 1).isLocked(), 20000);
        assertEquals(1, mHeard.size());
    }

    @Test
    public void mediaPlayerPropertiesCarryTheSettingsDrmAndDecoders() {
        SettingService settingService = new SettingService(mApp);
        // Values written through SettingService must reappear in the properties the controller
        // builds.
        Setting setting = settingService.getSetting();
        setting.setDrmCasId("cas-7");
        setting.setDrmCasUrl("http://127.0.0.1:9/cas");
        setting.setDrmCasPort(8900);
        setting.setFoMediaPlayerVideoDecoder(2);
        setting.setFoMediaPlayerAudioDecoder(3);
        setting.setChromecastId("CC01");
        settingService.updateSetting(setting);

        FoMediaPlayerProperties p = mController.getFoMediaPlayerProperties();
        // Joined into one string so a single assertion shows every field at once.
        assertEquals("cas-7 http://127.0.0.1:9/cas 8900 2 3 CC01", p.getDrmCasId() + " " + p.getDrmCasUrl() + " " + p.getDrmCasPort()
                + " " + p.getFoMediaPlayerVideoDecoder() + " " + p.getFoMediaPlayerAudioDecoder() + " " + p.getChromecastApplicationId());
    }
}
