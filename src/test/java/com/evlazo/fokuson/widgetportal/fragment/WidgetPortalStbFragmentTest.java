/*
 * Exercises WidgetPortalStbFragment through the JavaScript interface it registers as "androidstb",
 * calling it as a portal page would. The fragment answers by loading javascript: URLs into the web
 * view, such as responseAsync(id, code, result) and onPlayerStateChanged. The answers helper runs
 * the main looper one task at a time and collects every newly loaded URL in order. Player effects
 * are read from FoMediaPlayerFragment's static SDK player, and host effects from the example
 * activity's status text.
 */
package com.evlazo.fokuson.widgetportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evlazo.android.TestSupport;
import com.evlazo.android.BuildConfig;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.PortalWidgetService;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.fokuson.widgetportal.example.WidgetPortalStbExampleActivity;
import com.evlazo.fokusonlibrary.android.R;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The set-top-box portal fragment, driven through its example host as a portal page would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPortalStbFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ActivityController<WidgetPortalStbExampleActivity> mController;
    private WidgetPortalStbExampleActivity mActivity;
    private WidgetPortalStbFragment mFragment;
    private WebView mWebView;
    private ShadowWebView mWeb;
    private WidgetPortalStbFragment.JavaScriptAPI mApi;

    @Before
    public void setUp() {
        // A device always holds the sticky battery broadcast, which the player's analytics read.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // setup drives the example host to resumed, and the player surface is created before any
        // test plays.
        mController = Robolectric.buildActivity(WidgetPortalStbExampleActivity.class).setup();
        mActivity = mController.get();
        mFragment = (WidgetPortalStbFragment) mActivity.getFragmentManager().findFragmentById(R.id.stbExamplePortalContainer);
        TestSupport.createSurface((SurfaceView) mActivity.findViewById(com.evlazo.fokuson.mediaplayer.R.id.svMain));
        mWebView = (WebView) mActivity.findViewById(R.id.widgetPortalWebView);
        mWeb = shadowOf(mWebView);
        mApi = (WidgetPortalStbFragment.JavaScriptAPI) mWeb.getJavascriptInterface("androidstb");
        // Drains the startup work, including the first portal load, so each test's answers start
        // from an idle looper.
        answers();
    }

    @After
    public void tearDown() {
        mController.close();
    }

    /** Runs the main looper task by task and returns every URL the web view loaded. */
    private List<String> answers() {
        List<String> urls = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = mWeb.getLastLoadedUrl();
        // Running one task at a time, instead of idling in one go, catches a URL even when a later
        // task replaces it during the same drain.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (mWeb.getLastLoadedUrl() != last) {
                last = mWeb.getLastLoadedUrl();
                urls.add(last);
            }
        }
        return urls;
    }

    private String answer() {
        List<String> urls = answers();
        // The URL loaded last is the reply to the latest command. An empty list makes this throw.
        return urls.get(urls.size() - 1);
    }

    private String states() {
        StringBuilder states = new StringBuilder();
        for (String url : answers()) {
            // Each state call is reduced to its first number, so onPlayerStateChanged(1,0) becomes
            // "1" and a sequence reads like "141". Other URLs pass through unchanged.
            states.append(url.replaceAll("javascript:nativeAndroid\\.onPlayerStateChanged\\((\\d+),\\d+\\);", "$1"));
        }
        return states.toString();
    }

    private String status() {
        return ((TextView) mActivity.findViewById(R.id.stbExampleStatus)).getText().toString();
    }

    private String playlist() throws Exception {
        // TemporaryFolder removes the file after the test, and newFile throws if the name already
        // exists, so this is called at most once per test.
        File file = mFolder.newFile("stream.m3u8");
        FileWriter writer = new FileWriter(file);
        // The single 10-second segment gives the 10000 ms duration. The two audio renditions and
        // one subtitle rendition back the track tests.
        writer.write("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"eng\",DEFAULT=YES\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"de\",NAME=\"deu\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"fr\",NAME=\"fra\"\n"
                + "#EXTINF:10.0,\nsegment.ts\n");
        writer.close();
        return file.getAbsolutePath();
    }

    @Test
    public void playbackAnswersThePlayerStates() throws Exception {
        mApi.play(playlist());
        assertEquals("141", states());
        assertEquals(10000, mApi.getDuration());
        mApi.pause();
        assertEquals("2", states());
        // resume seeks to the given 4000 ms as it resumes, so the position afterwards is at least
        // that.
        mApi.resume(4000);
        assertEquals("1", states());
        assertTrue(mApi.getPosition() >= 4000);
        mApi.stop();
        assertEquals("0", states());
    }

    @Test
    public void deviceFactsAndBuild() {
        assertEquals(Build.MODEL, mApi.getModel());
        assertEquals(Build.MODEL, mApi.getName());
        assertEquals(Build.SERIAL, mApi.getSerialNumber());
        assertEquals(new ApplicationService(mActivity).getDeviceMacAddress(), mApi.getMacAddress());
        assertEquals(BuildConfig.VERSION_NAME, mApi.getBuildVersion());
        assertEquals(BuildConfig.BUILD_TIME, mApi.getBuildDate());
    }

    @Test
    public void storedValues() {
        mApi.setValue("lastChannel", "7");
        assertEquals("7", mApi.getValue("lastChannel"));
        assertEquals("7", new PortalWidgetService(mActivity).getSharedPreferenceValue("lastChannel", null));
        // An unknown key answers the empty string rather than null.
        assertEquals("", mApi.getValue("unknown"));
    }

    @Test
    public void subtitlesAndAudioTracks() throws Exception {
        mApi.play(playlist());
        answers();
        // With false the answer is a JSON array of names; with true it is an array of objects
        // carrying fields such as name and selected.
        assertEquals("[\"fra\"]", mApi.getSubtitles(false));
        assertEquals("fra", new JSONArray(mApi.getSubtitles(true)).getJSONObject(0).getString("name"));
        assertEquals("[\"eng\",\"deu\"]", mApi.getAudioTracks(false));
        assertTrue(new JSONArray(mApi.getAudioTracks(true)).getJSONObject(0).getBoolean("selected"));

        // Choosing by name and language moves the selected flag to the second track.
        mApi.setAudioLanguage("deu", "de");
        JSONArray audioTracks = new JSONArray(mApi.getAudioTracks(true));
        assertEquals("deu", audioTracks.getJSONObject(1).getString("name"));
        assertTrue(audioTracks.getJSONObject(1).getBoolean("selected"));
    }

    @Test
    public void appListLaunchAndDelete() {
        ComponentName tv = new ComponentName("com.example.tv", "com.example.tv.Main");
        ShadowPackageManager packageManager = shadowOf(mActivity.getPackageManager());
        packageManager.addActivityIfNotPresent(tv);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(tv, launcher);

        // Asynchronous commands reply with their own id, a code of 1 on success or -1 on failure,
        // and a JSON result.
        mApi.getAppList("1", "{}");
        String appList = answer();
        // The list contains the launcher activity registered above.
        assertTrue(appList, appList.contains("responseAsync(1, 1, [") && appList.contains("{\"appId\":\"com.example.tv\",\"name\":"));

        mApi.launchApp("2", "{\"appId\":\"com.example.tv\"}");
        assertTrue(answer().contains("responseAsync(2, 1, {\"success\": true})"));
        assertEquals(tv, shadowOf(mActivity).getNextStartedActivity().getComponent());
        mApi.launchApp("3", "{\"appId\":\"no.such.app\"}");
        assertTrue(answer().contains("responseAsync(3, -1, {\"success\": false})"));

        // An app that is not installed fails at once, with no uninstall started.
        mApi.deleteApp("4", "{\"appId\":\"no.such.app\"}");
        assertTrue(answer().contains("responseAsync(4, -1, {\"success\": false, \"reason\":\"uninstall_app_not_found\"})"));
        int[] resultCodes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
        String[] results = {"(5, 1, {\"success\": true, \"reason\":\"\"})",
                "(6, -1, {\"success\": false, \"reason\":\"uninstall_user_cancelled\"})",
                "(7, -1, {\"success\": false, \"reason\":\"uninstall_failed_unknown\"})"};
        // For an installed app, an uninstall activity is started for result and the reply waits
        // for that result. RESULT_OK succeeds, RESULT_CANCELED counts as a user cancel, and any
        // other code is an unknown failure; ids 5 to 7 cover the three cases.
        for (int i = 0; i < resultCodes.length; i++) {
            mApi.deleteApp(String.valueOf(5 + i), "{\"appId\":\"com.example.tv\"}");
            Intent uninstall = shadowOf(mActivity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
            assertEquals("package:com.example.tv", uninstall.getDataString());
            shadowOf(mActivity).receiveResult(uninstall, resultCodes[i], null);
            assertTrue(answer().contains("responseAsync" + results[i]));
        }
    }

    @Test
    public void widgetPortalPropertiesFromJson() {
        mApi.setWidgetPortalProperties("{\"nativeBackEventSupport\":true}");
        // Unparseable JSON leaves the previous properties object in place.
        WidgetPortalProperties properties = ReflectionHelpers.getField(mFragment, "mWidgetPortalProperties");
        assertTrue(properties.isNativeBackEventSupport());
        mApi.setWidgetPortalProperties("{not json");
        assertEquals(properties, ReflectionHelpers.getField(mFragment, "mWidgetPortalProperties"));
    }

    /** A field of the player stand-in that the player fragment drives. */
    private String sdk(String field) {
        // String.valueOf renders enum and number fields so they can be compared as text.
        Object player = ReflectionHelpers.getStaticField(FoMediaPlayerFragment.class, "m_sdkPlayer");
        return String.valueOf((Object) ReflectionHelpers.getField(player, field));
    }

    @Test
    public void aspectFormat() {
        // Formats 0 and 3 both map to letterbox, 1 to pan-and-scan and 2 to fit-window.
        String[] zoomModes = {"VO_OSMP_ZOOM_LETTERBOX", "VO_OSMP_ZOOM_PANSCAN", "VO_OSMP_ZOOM_FITWINDOW", "VO_OSMP_ZOOM_LETTERBOX"};
        for (int format = 0; format < zoomModes.length; format++) {
            mApi.setAspectFormat(format);
            assertEquals(zoomModes[format], sdk("mZoomMode"));
        }
    }

    @Test
    public void videoAndSubtitleControls() throws Exception {
        FoMediaPlayerFragment player = (FoMediaPlayerFragment) mActivity.getFragmentManager().findFragmentById(R.id.stbExamplePlayerContainer);
        mApi.setVideoPosition(10, 20, 640, 360);
        // Each coordinate is scaled by 1.5 in this setup, so 10, 20, 640, 360 becomes 15, 30, 960,
        // 540.
        assertEquals(new Rect(15, 30, 960, 540), player.getVideoViewSize());
        mApi.setVideoFullScreen();
        // Full screen spans the SDK player's whole view.
        assertEquals(new Rect(0, 0, Integer.parseInt(sdk("mViewWidth")), Integer.parseInt(sdk("mViewHeight"))), player.getVideoViewSize());

        mApi.play(playlist());
        answers();
        mApi.disableSubtitles();
        // Disabling resets the subtitle index to -1. Choosing "fra" and enabling selects its index
        // 0, and setCloseCaption selects by an index string.
        assertEquals("false/-1", sdk("mSubtitleEnabled") + "/" + sdk("mSubtitleIndex"));
        mApi.setSubtitleLanguage("fra");
        mApi.enableSubtitles();
        assertEquals("true/0", sdk("mSubtitleEnabled") + "/" + sdk("mSubtitleIndex"));
        mApi.disableSubtitles();
        mApi.setCloseCaption("0");
        assertEquals("0", sdk("mSubtitleIndex"));
    }

    @Test
    public void exitFinishesTheHost() {
        mApi.exitApp();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void pageFinishedForThePortalUrlOnly() {
        // While the portal loads, the status shows the loading text with the portal URL.
        String loading = mActivity.getString(R.string.stb_example_status_loading, mFragment.getUrl());
        assertEquals(mFragment.getUrl(), mWeb.getLastLoadedUrl());
        assertEquals(loading, status());
        WebViewClient client = mWeb.getWebViewClient();
        // The state change loads a reply URL. Finishing that URL is not the portal page finishing,
        // so the status stays unchanged.
        mFragment.onStateChanged(0, 0);
        client.onPageFinished(mWebView, answer());
        assertEquals(loading, status());

        // Only a finish for the portal URL itself moves the status on.
        mFragment.reloadPortal();
        answers();
        client.onPageFinished(mWebView, mFragment.getUrl());
        assertEquals(mActivity.getString(R.string.stb_example_status_page_finished), status());
    }

    @Test
    public void loadErrorOfThePageNotOfItsImagesReachesTheHost() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "no host";
            }
        };
        String status = status();
        // An error on a request outside the main frame, such as an image, leaves the status alone.
        // A main-frame error on the page shows the error code.
        mWeb.getWebViewClient().onReceivedError(mWebView, request("http://127.0.0.1:9/logo.png", false), error);
        assertEquals(status, status());
        mWeb.getWebViewClient().onReceivedError(mWebView, request(mFragment.getUrl(), true), error);
        assertEquals(mActivity.getString(R.string.stb_example_status_error, WebViewClient.ERROR_HOST_LOOKUP), status());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with the main-frame
        // flag.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void badCommandsAndPortalLoaded() {
        // Unparseable JSON and a command without appId both fail, and for deleteApp the failure
        // reason says the command could not be parsed.
        mApi.launchApp("1", "not json");
        assertTrue(answer().contains("responseAsync(1, -1, {\"success\": false})"));
        mApi.launchApp("2", "{}");
        assertTrue(answer().contains("responseAsync(2, -1, {\"success\": false})"));
        mApi.deleteApp("3", "not json");
        assertTrue(answer().contains("responseAsync(3, -1, {\"success\": false, \"reason\":\"uninstall_could_not_parse_command\"})"));
        // onPortalLoaded sets the host's portal-loaded status text.
        mApi.onPortalLoaded();
        assertEquals(mActivity.getString(R.string.stb_example_status_portal_loaded), status());
    }
}
