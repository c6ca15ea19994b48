/*
 * Robolectric tests that drive MainHybridMultiscreenActivity through the "Android" JavaScript
 * interface of its portal web view, checking both what each call returns and the javascript: URLs
 * the activity loads back into the page. setUp starts a PortalStub and builds the activity, and
 * tearDown closes the activity, stops the portal and empties the shared CastNetwork. The js helper
 * invokes an interface method by reflection and then runs the main looper. idle and note record
 * every URL the web view loads, so loaded() returns the sequence since its last call. answer and
 * deviceEvent build the expected async answer and device event strings.
 */
package com.evlazo.android.activity.hybridviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evlazo.android.R;
import com.evlazo.android.TestSupport;
import com.evlazo.android.activity.nativeviews.DebugSettingActivity;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.DownloadService;
import com.evlazo.android.fokusonlibrary.service.DownloadServiceTest;
import com.evlazo.android.fokusonlibrary.service.PortalWidgetService;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.SystemPropertyService;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.caststub.CastNetwork;
import com.evlazo.caststub.CastReceiver;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.portalstub.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainHybridMultiscreenActivityTest {
    /**
     * Kept so tests can pause, resume or close the activity itself, not only read it.
     */
    private ActivityController<MainHybridMultiscreenActivity> mController;
    private MainHybridMultiscreenActivity mActivity;
    private WebView mWebView;
    /**
     * The object registered under "Android"; its methods are found by reflection in js, since its
     * class is not named here.
     */
    private Object mApi;
    /**
     * Sentinel URL: note loads it after recording a URL, so a later last-loaded URL that differs
     * from it must be a new load, even if it repeats the one before.
     */
    private static final String MARK = "about:noted";
    private final List<String> mLoaded = new ArrayList<>();
    /**
     * Path of the temporary playlist from playStream; the casting test expects the same path on
     * the device.
     */
    private String mPlaylist;
    private PortalStub mPortal;
    /**
     * One hour after the class loads, so the expire values in download() stay in the future for
     * the whole run; the expiry test swaps these digits for a past time.
     */
    private static final long FUTURE = System.currentTimeMillis() + 3600000;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the portal URL is already saved in the settings
        // when the activity loads its page.
        mPortal = TestSupport.startPortal(RuntimeEnvironment.getApplication());
        mController = Robolectric.buildActivity(MainHybridMultiscreenActivity.class).setup();
        mActivity = mController.get();
        // The portal web view is taken as the container's first child.
        mWebView = (WebView) ((ViewGroup) mActivity.findViewById(R.id.fragment_widgetportal_container)).getChildAt(0);
        mApi = shadowOf(mWebView).getJavascriptInterface("Android");
        // Startup loads are flushed and then cleared, so each test's first loaded() holds only
        // what that test caused.
        idle();
        mLoaded.clear();
    }

    @After
    public void tearDown() {
        // The activity is closed before the portal stops, so it no longer loads pages from a
        // portal that has gone.
        mController.close();
        mPortal.stop();
        // CastNetwork is a getInstance singleton that outlives the test, so devices added by
        // casting tests are removed here or the next test would see them.
        for (CastReceiver device : CastNetwork.getInstance().getDevices()) {
            CastNetwork.getInstance().removeDevice(device.getId());
        }
    }

    /** Runs what is due on the main looper, noting every URL the web view loads meanwhile. */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A URL loaded before idle was called is recorded first.
        note();
        // Tasks run one at a time with a note after each, because getLastLoadedUrl keeps only the
        // last load; two loads in one task would lose the first.
        while (!looper.isIdle()) {
            looper.runOneTask();
            note();
        }
    }

    private void note() {
        // Example: after "javascript:a" is recorded and MARK loaded, a load of "javascript:b"
        // makes the last URL differ from MARK and it is recorded; with no new load the last URL is
        // still MARK and nothing is added.
        String url = shadowOf(mWebView).getLastLoadedUrl();
        if (!MARK.equals(url)) {
            mLoaded.add(url);
            mWebView.loadUrl(MARK);
        }
    }

    /** Calls the portal's "Android" interface as the page would. */
    private Object js(String name, Object... args) throws Exception {
        for (Method m : mApi.getClass().getMethods()) {
            // Methods match on name and argument count only, and the first match wins; arguments
            // must box to the parameter types, hence 5000L for resume and 7000 for setPosition.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // The interface's class need not be public, so reflection access is opened before
                // invoking.
                m.setAccessible(true);
                Object result = m.invoke(mApi, args);
                // Answers and events the activity posts to the main looper are captured before the
                // result is handed back.
                idle();
                return result;
            }
        }
        // A misspelt name or wrong argument count fails the test here.
        throw new AssertionError("no " + name);
    }

    /** What the web view loaded (answers, events, pages) since the last call. */
    private String loaded() {
        // Loads are joined with newlines, so an answer followed by an event gives two lines;
        // clearing makes the next call start fresh.
        String all = String.join("\n", mLoaded);
        mLoaded.clear();
        return all;
    }

    private static String answer(String id, int result, String data) {
        // The id goes in unquoted, so "4" reaches the page as the number 4; the tests expect
        // result 1 for handled calls and -1 for rejected input.
        return "javascript:if(nativeTablet&&nativeTablet.responseAsync){nativeTablet.responseAsync(" + id + ", " + result + ", " + data + ")}";
    }

    private static String deviceEvent(String type, String data) {
        // The data is wrapped in a one-element array before being fired.
        return "fokusEnv.device.fireEvent(\"" + type + "\", [" + data + "], 1);";
    }

    private FoMediaPlayer player() {
        // The player is looked up by its fragment tag, so null here means the activity has not
        // added it.
        return (FoMediaPlayer) mActivity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER");
    }

    /** Creates the player's surface as the window would, and has the portal play a 20 s stream. */
    private void playStream() throws Exception {
        // The player's analytics read the battery state, which a device always has
        mActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // The player's surface exists before play, as it would once the window is shown.
        TestSupport.createSurface((SurfaceView) mActivity.findViewById(R.id.svMain));
        File playlist = File.createTempFile("stream", ".m3u8");
        playlist.deleteOnExit();
        FileWriter writer = new FileWriter(playlist);
        // Two 10 s segments give the 20000 ms duration the tests expect; two audio renditions
        // (English, Swedish) and one subtitle rendition (Danish) give the track lists.
        writer.write("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"English\",DEFAULT=YES\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"Swedish\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,NAME=\"Danish\"\n"
                + "#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n");
        writer.close();
        mPlaylist = playlist.getPath();
        // The page reports itself loaded first, as a real portal would, before asking for
        // playback.
        js("onPortalLoaded");
        js("play", mPlaylist);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network (null info); any other type becomes a connected
        // network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast plus idle lets the activity's connectivity receiver run and post its
        // events.
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void portalPlaybackDrivesThePlayerAndHearsItsStates() throws Exception {
        playStream();
        // The state events carry (state, duration, position): playing is 1, paused 2 and stopped 0
        // in these assertions.
        assertEquals(true, js("isPlaying"));
        assertEquals(20000L, js("getDuration"));
        assertTrue(loaded().contains("javascript:nativeTablet.onStateChanged(1,20000,0);"));

        js("pause");
        assertEquals(false, js("isPlaying"));
        // Exact equality shows pause loads exactly one URL, with no other event alongside.
        assertEquals("javascript:nativeTablet.onStateChanged(2,20000,0);", loaded());
        js("resume", 5000L);
        // The position passed to resume, 5000, comes back as the event's third value.
        assertEquals("javascript:nativeTablet.onStateChanged(1,20000,5000);", loaded());
        js("setPosition", 7000);
        assertEquals(7000L, js("getCurrentPosition"));
        js("stop");
        assertEquals("javascript:nativeTablet.onStateChanged(0,20000,0);", loaded());

        js("setVideo", 10, 20, 320, 180, 0);
        // The four numbers are expected unchanged in the Rect, as left 10, top 20, right 320,
        // bottom 180.
        assertEquals(new android.graphics.Rect(10, 20, 320, 180), player().getVideoViewSize());
        js("fullscreen", 0);
        // After fullscreen the video's left edge is back at 0.
        assertEquals(0, player().getVideoViewSize().left);
    }

    @Test
    public void audioTracksAndSubtitlesAreListedAndChosenByLanguage() throws Exception {
        playStream();
        // Once playing, the subtitle list reaches the page as an event, with 200 as its last
        // argument.
        assertTrue(loaded().contains("nativeTablet.fireEvent(\"onSubtitlesUpdated\", [[{\"name\":\"Danish\",\"selected\":false,\"id\":\"0\",\"language\":\"Danish\"}]], 200)"));
        assertEquals(true, js("isAudioTracksSupported"));
        assertEquals(true, js("isSubtitlesSupported"));

        // Choosing Swedish marks track id 1 selected and leaves English (id 0) unselected in the
        // answer below.
        js("setAudioLanguage", "sv", "Swedish");
        js("getAvailableAudioTracks", "4", "{}");
        assertEquals(answer("4", 1, "[{\"name\":\"English\",\"selected\":false,\"id\":\"0\",\"language\":\"English\"},"
                + "{\"name\":\"Swedish\",\"selected\":true,\"id\":\"1\",\"language\":\"Swedish\"}]"), loaded());
        js("getAvailableSubtitles", "5", "{}");
        assertEquals(answer("5", 1, "[{\"name\":\"Danish\",\"selected\":false,\"id\":\"0\",\"language\":\"Danish\"}]"), loaded());

        // A language the stream doesn't have selects nothing
        assertFalse(mActivity.onWidgetPortalFragmentSetAudioLanguage("fi", "Finnish"));
        assertFalse(mActivity.onWidgetPortalFragmentSetSubtitleLanguage("fi", ""));
        assertTrue(mActivity.onWidgetPortalFragmentSetSubtitleLanguage("da", "Danish"));
        assertTrue(mActivity.onWidgetPortalFragmentSetClosedCaption("Danish"));
    }

    @Test
    public void storedValuesAndDeviceFactsAreAnswered() throws Exception {
        // Stored values go to PortalWidgetService's shared preferences; a missing key answers ""
        // rather than null.
        js("setValue", "volume", "7");
        assertEquals("7", js("getValue", "volume"));
        assertEquals("", js("getValue", "missing"));
        assertEquals("7", new PortalWidgetService(mActivity).getSharedPreferenceValue("volume", null));

        // The MAC address is read from the Wi-Fi connection info, so it is set there before
        // asking.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:00:00:12:34:56");
        shadowOf((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // The web login password comes from the saved active user.
        User user = new User();
        user.setUsername("demo");
        user.setWebloginPassword("web123");
        new UserService(mActivity).saveActiveUser(user);

        assertEquals(Build.MODEL, js("getName"));
        assertEquals(Build.SERIAL, js("getSerialNumber"));
        assertEquals("02:00:00:12:34:56", js("getMacAddress"));
        // The type detail is a fixed string, not read from the build.
        assertEquals("ANDROID_VO_1.0.0", js("getTypeDetail"));
        assertEquals("web123", js("getWebloginPassword"));
        assertEquals(mActivity.getString(R.string.ott_network_id), js("getOTTNetworkID"));
    }

    @Test
    public void networkChangesReachThePortalAndAMobileWarningShowsItsDialog() throws Exception {
        // The portal's custom property switches the fair warning on
        TestSupport.idleUntil(() -> new SystemPropertyService(mActivity).getCustomProperty("show.fair.warning.app") != null, 20000);
        // A user with the fair warning flag is saved and the activity paused and resumed;
        // onPortalLoaded then tells it the page is ready for events.
        User user = new User();
        user.setUsername("demo");
        user.setShowFairWarning(true);
        new UserService(mActivity).saveActiveUser(user);
        mController.pause().resume();
        js("onPortalLoaded");

        // Dropping to no network first makes the Wi-Fi switch a real change that yields an UP/WIFI
        // event.
        setNetwork(-1);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(loaded().contains(deviceEvent("onConnectionStateChanged", "{\"state\": \"UP\", \"type\": \"WIFI\"}")));
        // The portal is stopped before switching to mobile, so the service status check that
        // follows cannot reach it.
        mPortal.stop();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        js("getConnectionState", "3", "{}");
        // The event ends with "}" and a newline before the answer, so the event is wrapped in a
        // block whose closing brace follows it.
        assertTrue(loaded().endsWith(deviceEvent("onConnectionStateChanged", "{\"state\": \"UP\", \"type\": \"CELLULAR\"}") + "}\n"
                + answer("3", 1, "{state: \"UP\", type: \"CELLULAR\"}")));

        // The service status check can't reach the portal on mobile: the fair warning is shown
        TestSupport.idleUntil(() -> mActivity.getFragmentManager().findFragmentByTag("TAG_SERVICE_STATUS_DIALOG") != null, 20000);

        // Paused, the screen hears no network changes
        mController.pause();
        // After pause, a network change loads nothing containing the connection event.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertFalse(loaded().contains("onConnectionStateChanged"));
    }

    @Test
    @Config(shadows = DownloadServiceTest.ShadowManager.class)
    public void downloadsAreStartedListedCancelledAndDeleted() throws Exception {
        // The first download gets id "0" and downloadStatus 1 in its answer.
        js("startDownload", "1", download("u1", "Film"));
        assertTrue(loaded().matches("(?s).*responseAsync\\(1, 1, \\{\"id\":\"0\",\"uuid\":\"u1\".*\"downloadStatus\":1.*"));
        DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        // The first request is made to report 50 of 200 bytes, which the listing shows as progress
        // 25 (50 × 100 / 200).
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);

        js("listDownloads", "2", "{}");
        assertTrue(loaded().matches("(?s).*responseAsync\\(2, 1, \\[\\{.*\"uuid\":\"u1\".*\"downloadProgress\":25.*\\}\\]\\)\\}"));
        DownloadService downloadService = new DownloadService(mActivity);

        js("startDownload", "4", download("u2", "Other"));
        // Cancelling answers success and removes the download's record by uuid.
        js("cancelDownload", "5", download("u2", "Other"));
        assertTrue(loaded().endsWith(answer("5", 1, "{}")));
        assertTrue(downloadService.getDownloadsByUuid("u2").isEmpty());
        // Deleting removes the record, and afterwards the download manager holds no requests for
        // either download.
        js("deleteDownload", "6", download("u1", "Film"));
        assertEquals(answer("6", 1, "{}"), loaded());
        assertTrue(downloadService.getDownloadsByUuid("u1").isEmpty());
        assertEquals(0, shadowOf(manager).getRequestCount());

        for (String call : new String[]{"startDownload", "updateDownload", "cancelDownload", "deleteDownload"}) {
            // Each call gets JSON with no closing brace and must answer -1; the call name is the
            // assertion message so a failure names it.
            js(call, "7", "{\"uuid\":\"u3\"");
            assertEquals(call, answer("7", -1, "{}"), loaded());
        }
        // The portal can read the download manager interface's version, expected to be 1.
        assertEquals(1L, js("getDownloadManagerVersion"));
    }

    private static String download(String uuid, String title) {
        return "{\"uuid\":\"" + uuid + "\",\"title\":\"" + title + "\",\"type\":\"movie\",\"duration\":60,\"metadata\":\"{}\","
                + "\"originUrl\":\"http://127.0.0.1/" + uuid + ".mp4\",\"filename\":\"f\",\"extension\":\"mp4\",\"expire\":" + FUTURE + "}";
    }

    @Test
    @Config(shadows = DownloadServiceTest.ShadowManager.class)
    public void aPortalUpdateWritesItsFieldsAndTheDownloadStaysListed() throws Exception {
        js("startDownload", "1", download("u1", "Film"));
        // The update has no originUrl or filename, yet the listing below still shows filename "f"
        // alongside the new title and positions.
        js("updateDownload", "2", "{\"uuid\":\"u1\",\"title\":\"New title\",\"type\":\"movie\",\"duration\":60,\"metadata\":\"{}\","
                + "\"lastPosition\":30,\"lastViewed\":5,\"expire\":" + FUTURE + "}");
        loaded();
        js("listDownloads", "3", "{}");
        assertTrue(loaded().matches("(?s).*responseAsync\\(3, 1, \\[\\{.*\"title\":\"New title\",\"type\":\"movie\",\"originUrl\".*"
                + "\"id\":\"0\",\"lastPosition\":30,\"lastViewed\":5,.*\"filename\":\"f\"\\}\\]\\)\\}"));
    }

    @Test
    @Config(shadows = DownloadServiceTest.ShadowManager.class)
    public void expiredRemindersAndDownloadsAreNoLongerListed() throws Exception {
        long past = System.currentTimeMillis() - 1000;
        // A reminder already due is accepted (answer 1) but not kept: the listing is empty and
        // hasNotification answers -1.
        js("scheduleNotification", "1", "{\"id\":\"e1\",\"title\":\"News\",\"triggerDate\":" + past + "}");
        js("listNotifications", "2", "{}");
        js("scheduleNotification", "3", "{\"id\":\"e2\",\"title\":\"Film\",\"triggerDate\":" + past + "}");
        js("hasNotification", "4", "{\"id\":\"e2\"}");
        assertEquals(answer("1", 1, "{}") + "\n" + answer("2", 1, "[]") + "\n" + answer("3", 1, "{}") + "\n" + answer("4", -1, "{}"), loaded());
        // The download's expire time is replaced by the past time, so it is stored but left out of
        // the listing.
        js("startDownload", "5", download("u1", "Film").replace(String.valueOf(FUTURE), String.valueOf(past)));
        loaded();
        js("listDownloads", "6", "{}");
        assertEquals(answer("6", 1, "[]"), loaded());
    }

    @Test
    public void remindersAreScheduledListedCancelledAndPosted() throws Exception {
        // One minute ahead, so the reminder is still pending when listed.
        long at = System.currentTimeMillis() + 60000;
        js("scheduleNotification", "1", "{\"id\":\"e1\",\"title\":\"News\",\"description\":\"Starts soon\",\"triggerDate\":" + at + "}");
        js("hasNotification", "2", "{\"id\":\"e1\"}");
        js("listNotifications", "3", "{}");
        assertEquals(answer("1", 1, "{}") + "\n" + answer("2", 1, "{}") + "\n"
                + answer("3", 1, "[{\"id\":\"e1\",\"title\":\"News\",\"description\":\"Starts soon\",\"triggerDate\":" + at + "}]"), loaded());
        assertEquals(true, js("supportsNotifications"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for exactly the reminder's trigger time.
        assertEquals(at, alarm.triggerAtTime);
        // Firing the alarm posts a notification whose title is the reminder's title.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("News", shadowOf(notificationManager).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));

        js("scheduleNotification", "4", "{\"id\":\"e2\",\"title\":\"Film\",\"triggerDate\":" + at + "}");
        js("cancelNotification", "5", "{\"id\":\"e2\"}");
        js("hasNotification", "6", "{\"id\":\"e2\"}");
        // A cancel without id and a schedule with malformed JSON both answer -1.
        js("cancelNotification", "7", "{}");
        js("scheduleNotification", "8", "{bad");
        assertEquals(answer("4", 1, "{}") + "\n" + answer("5", 1, "{}") + "\n" + answer("6", -1, "{}") + "\n"
                + answer("7", -1, "{}") + "\n" + answer("8", -1, "{}"), loaded());
        // No alarms remain: e1 has fired and e2 was cancelled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void castingFindsConnectsPlaysAndDisconnects() throws Exception {
        playStream();
        loaded();
        CastReceiver tv = new CastReceiver("tv1", "Living room");
        // Adding a device to the shared network makes the activity fire a device list event.
        CastNetwork.getInstance().addDevice(tv);
        idle();
        String tvJson = "{\"id\":\"tv1\",\"name\":\"Living room\"}";
        assertTrue(loaded().contains(deviceEvent("onNativeCastReceiverDeviceListChanged", "[" + tvJson + "]")));
        js("getAvailableCastingDevices", "1", "{}");
        assertEquals(answer("1", 1, "[" + tvJson + "]"), loaded());

        // Connecting yields CONNECTING, the answer, CONNECTED and a metadata request, all within
        // this one call's loads.
        js("connectToCastingDevice", "2", "{\"deviceId\":\"tv1\"}");
        String events = loaded();
        assertTrue(events.contains(deviceEvent("onNativeCastSenderStateChanged", "{\"connectionState\":\"CONNECTING\", \"castDevice\": " + tvJson + ", \"castSession\": \"\"}")));
        assertTrue(events.contains(answer("2", 1, "{}")));
        assertTrue(events.contains("\"connectionState\":\"CONNECTED\""));
        assertTrue(events.contains(deviceEvent("onNativeCastSenderMetadataRequest", "")));
        // The stream moves from the player to the device
        assertEquals(mPlaylist, tv.getContentUrl());
        assertFalse(player().isPlaying());

        js("setMetadata", "3", "{\"title\":\"News\"}");
        assertEquals(answer("3", 1, "{}"), loaded());
        // The metadata is kept as a JSON string, so getCastingState returns it escaped inside the
        // session.
        assertEquals("{\"title\":\"News\"}", tv.getMetadata());
        js("getCastingState", "4", "{}");
        assertEquals(answer("4", 1, "{\"connectionState\":\"CONNECTED\", \"castDevice\": " + tvJson
                + ", \"castSession\": {\"playState\":\"PLAYING\",\"metadata\":\"{\\\"title\\\":\\\"News\\\"}\"}}"), loaded());

        js("disconnectFromCastingDevice", "5", "{}");
        assertTrue(loaded().contains("\"connectionState\":\"NOT_CONNECTED\", \"castDevice\": \"\", \"castSession\": \"\""));
        // Disconnecting leaves the device idle.
        assertEquals(CastReceiver.PLAY_STATE_IDLE, tv.getPlayState());

        // With playOnConnect false the device stays idle; a connect without deviceId answers -1.
        js("connectToCastingDevice", "6", "{\"deviceId\":\"tv1\",\"playOnConnect\":false}");
        assertEquals(CastReceiver.PLAY_STATE_IDLE, tv.getPlayState());
        js("connectToCastingDevice", "7", "{}");
        assertTrue(loaded().endsWith(answer("7", -1, "{}")));
        // Removing the last device reports NO_DEVICES_AVAILABLE.
        CastNetwork.getInstance().removeDevice("tv1");
        idle();
        assertTrue(loaded().contains("\"connectionState\":\"NO_DEVICES_AVAILABLE\""));
        assertEquals(1L, js("getCastingManagerVersion"));
    }

    @Test
    public void aStoppedStreamIsNotHandedToACastDeviceOnConnect() throws Exception {
        playStream();
        // After stop nothing is playing, so the device connects but receives no content URL.
        js("stop");
        CastReceiver tv = new CastReceiver("tv1", "Living room");
        CastNetwork.getInstance().addDevice(tv);
        js("connectToCastingDevice", "1", "{\"deviceId\":\"tv1\"}");
        assertTrue(loaded().contains("\"connectionState\":\"CONNECTED\""));
        assertNull(tv.getContentUrl());
    }

    @Test
    public void externalUriOpensAViewAndBackFinishesUnlessThePortalTakesIt() throws Exception {
        // An external URI opens an ACTION_VIEW intent for that URI.
        js("loadExternalUri", "http://127.0.0.1/info", "Info", "text/html");
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/info"), view.getData());

        js("onPortalLoaded");
        // With native back support on, back is handed to the page as a back event and the activity
        // stays open.
        js("setWidgetPortalProperties", "{\"nativeBackEventSupport\":true}");
        mActivity.onBackPressed();
        idle();
        assertTrue(loaded().contains("fokusEnv.widgetManager.fireBackEvent()"));
        assertFalse(mActivity.isFinishing());

        // With it off, back finishes the activity.
        js("setWidgetPortalProperties", "{\"nativeBackEventSupport\":false}");
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void portalLoadErrorShowsTheErrorScreenWhoseRetryReloadsThePortal() throws Exception {
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // A host lookup failure on the portal's own URL is delivered as the web view client would
        // deliver it.
        client.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", mPortal.getUrl() + "/");
        idle();
        View error = mActivity.findViewById(R.id.hybrid_error_container);
        assertEquals(mActivity.getString(R.string.portal_error_message), ((TextView) error.findViewById(R.id.error_message)).getText().toString());
        loaded();
        // Retry loads exactly the portal URL and removes the error fragment.
        error.findViewById(R.id.error_retry).performClick();
        idle();
        assertEquals(new PortalWidgetService(mActivity).getPortalWidgetUrl(), loaded());
        assertNull(mActivity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_ERROR"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        // A one-element array lets the anonymous callback hand its value back to the test.
        final Uri[][] picked = new Uri[1][];
        shadowOf(mWebView).getWebChromeClient().onShowFileChooser(mWebView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        idle();
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        // The started intent wraps the file request in EXTRA_INTENT, so the MIME types are read
        // from the inner intent.
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Two separate entries match FokusOnWebview splitting its uploadable types at "|".
        assertArrayEquals(new String[]{"image/*", "video/*"}, request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The result goes back through the activity, which must pass it on to the web view for the
        // callback to fire.
        shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, picked[0]);
    }

    @Test
    public void screenCallsLockOrientationSwitchPortalsAndShowSystemBars() throws Exception {
        String portalUrl = new PortalWidgetService(mActivity).getPortalWidgetUrl();
        // "3" locks landscape and "1" portrait; true reloads the portal page, false does not, and
        // "" clears the lock.
        js("setOrientation", "3", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        loaded();
        js("setOrientation", "1", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        assertEquals(portalUrl, loaded());
        js("setOrientation", "", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());

        js("loadOfflinePortal", "1", "{}");
        js("loadOnlinePortal", "2", "{}");
        // The offline page is the bundled asset and the online one is the portal URL, each
        // followed by its answer.
        assertEquals("file:///android_asset/offline.html\n" + answer("1", 1, "{}") + "\n" + portalUrl + "\n" + answer("2", 1, "{}"), loaded());

        js("hideMenu", 0);
        // hideMenu sets the window's fullscreen flag and showMenu clears it; the navigation calls
        // do the same with the decor view's flags.
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        js("showMenu", 0);
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        js("hideNavigationMenu");
        assertTrue((mActivity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        js("showNavigationMenu");
        assertEquals(0, mActivity.getWindow().getDecorView().getSystemUiVisibility());

        js("openDebugSettings");
        assertEquals(DebugSettingActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        js("onBackEvent", false);
        assertFalse(mActivity.isFinishing());
        // onBackEvent(true) finishes the activity; false leaves it open.
        js("onBackEvent", true);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void testAndTabletScreensLoadTheirPortalUrls() {
        // The main screen is paused first so the other screens built below run on their own.
        mController.pause();
        SettingService settingService = new SettingService(mActivity);
        Setting setting = settingService.getSetting();
        // The sub page setting applies to the tablet screen, while the test screen keeps its own
        // path.
        setting.setPortalClientSubPage("/tablet/");
        settingService.updateSetting(setting);
        assertEquals(mPortal.getUrl() + "/phones25/?device=android", portalUrlOf(MainHybridMultiscreenTestActivity.class));
        assertEquals(mPortal.getUrl() + "/tablet/", portalUrlOf(MainHybridTabletActivity.class));
    }

    @Test
    public void streamingInfoShowsThePlayersDebugText() {
        SettingService settingService = new SettingService(mActivity);
        Setting setting = settingService.getSetting();
        // With streaming info on, building the screen shows the player's debug text as a toast.
        setting.setShowMediaPlayerStreamingInfo(true);
        settingService.updateSetting(setting);
        portalUrlOf(MainHybridMultiscreenActivity.class);
        assertTrue(ShadowToast.showedToast("DRM enabled: false"));
    }

    private static String portalUrlOf(Class<? extends Activity> screen) {
        // The web view is taken before closing the controller, and its last loaded URL is still
        // readable afterwards.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(R.id.fragment_widgetportal_container)).getChildAt(0);
        controller.close();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
