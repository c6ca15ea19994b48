/*
 * Drives MainActivity and its FoMediaPlayerFragment under Robolectric. The fragment's static SDK
 * player and that player's listener are pulled out by reflection, so tests can read player fields
 * and inject SDK events directly. setUp wraps the activity's callback in a recording proxy, which
 * logs each callback's name and first argument to mCalls and then forwards it to the activity.
 * Tests call play, which clears the log and lifts the repeated-play guard, and then idle the main
 * looper so queued callbacks are delivered. Fragment statics outlive each activity, so tearDown
 * resets the guard and the DRM flag.
 */
package com.evlazo.fokuson.mediaplayer;

import static com.evlazo.fokuson.mediaplayer.FoMediaPlayerTVFormat.*;
import static com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.*;
import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE.*;
import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.*;

import com.evlazo.android.TestSupport;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT;
import com.telvinex.OSMPPlayerImpl.VOOSUniqID;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

/** The test program and its player's jobs on the player SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The callbacks logged, in this order, when a stream opens. Most tests expect their log to
     * start with them.
     */
    private static final String LIVE = "http://127.0.0.1/live.m3u8";
    private static final String OPENED = "onPlaybackStarted, onPlayerBuffering:0, onPlayerBufferingEnded, onStreamOpened";
    private final ActivityController<MainActivity> mController = Robolectric.buildActivity(MainActivity.class);
    /**
     * The proxy appends to this log and play clears it, so assertions see only what followed the
     * latest play.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private FoMediaPlayerFragment mPlayer;
    private VOCommonPlayer mSdk;
    private VOCommonPlayerListener mEvents;
    private FoMediaPlayerProperties mProperties;

    @Before
    public void setUp() throws Exception {
        // A device always holds the sticky battery broadcast, which the player's analytics read.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // setup() runs the activity through to resumed, and the player fragment is then found by
        // its tag.
        MainActivity activity = mController.setup().get();
        mPlayer = (FoMediaPlayerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER");
        // Records the player callbacks MainActivity receives, as "name:first argument".
        mPlayer.registerFoMediaPlayerCallbackListener((FoMediaPlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FoMediaPlayerCallback.class}, (proxy, method, args) -> {
                    // A List first argument is logged as its size and the second argument. For
                    // example, three subtitles with index 2 log "onSubtitlesUpdated:3/2", and a
                    // call with no arguments logs only its name.
                    Object first = args == null ? null : args[0] instanceof List ? ((List<?>) args[0]).size() + "/" + args[1] : args[0];
                    mCalls.add(method.getName() + (first == null ? "" : ":" + first));
                    // Forwarding to the activity keeps MainActivity's own handling, so the tests
                    // observe its real behaviour as well as the log.
                    return method.invoke(activity, args);
                }));
        createSurface(mPlayer);
        // m_sdkPlayer is static, so the helper gets the class. mListener is the listener the
        // player calls, and tests inject SDK events through it.
        mSdk = (VOCommonPlayer) field(FoMediaPlayerFragment.class, "m_sdkPlayer");
        mEvents = (VOCommonPlayerListener) field(mSdk, "mListener");
        mProperties = (FoMediaPlayerProperties) field(mPlayer, "mFoMediaPlayerProperties");
    }

    @After
    public void tearDown() throws Exception {
        mController.close();
        // These statics outlive the activity. Resetting them keeps one test's guard value or DRM
        // flag from leaking into the next test.
        field(FoMediaPlayerFragment.class, "sPlayBackMinimumDelta", 0L);
        field(FoMediaPlayerFragment.class, "m_benableDRM", false);
    }

    /** The window creates the player's surface. */
    private static void createSurface(FoMediaPlayerFragment player) {
        TestSupport.createSurface((SurfaceView) player.getView().findViewById(R.id.svMain));
        // Idling for zero time runs the tasks that are already due, such as those posted while the
        // surface was created.
        idle(0);
    }

    /** A field of an object, or a static field of a class, first set to value[0] if given. */
    private static Object field(Object target, String name, Object... value) throws Exception {
        // A Class target selects a static field, and Field.set and get then ignore the target
        // object.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0) {
            // Only the first extra argument is used; with none, the field is only read.
            field.set(target, value[0]);
        }
        return field.get(target);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then. That
        // is why a position read after idle(2000) has grown by exactly 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays past the guard against repeated plays (50 ms, real time). */
    private void play(String url) throws Exception {
        mCalls.clear();
        // A zero minimum delta lets this play through the guard however soon it follows the
        // previous one.
        field(FoMediaPlayerFragment.class, "sPlayBackMinimumDelta", 0L);
        mPlayer.play(url);
    }

    private static String playlist(String... lines) throws Exception {
        // Each argument becomes one line of a real temporary file, and that file's path is what
        // gets played.
        File file = File.createTempFile("stream", ".m3u8");
        FileWriter writer = new FileWriter(file);
        writer.write(String.join("\n", lines));
        writer.close();
        return file.getPath();
    }

    private String subtitleNames() {
        // The names in list order, rendered like "[Deutsch, 0, Suomi]".
        return mPlayer.getSubtitles().stream().map(FoMediaPlayerSubtitle::getName).collect(Collectors.toList()).toString();
    }

    @Test
    public void startsThePlayerAndPlaysTheSampleUrlOnceInitialized() throws Exception {
        // setup alone already played the sample URL once the player was initialized, as the OPENED
        // sequence in the log shows.
        assertEquals("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8", field(mSdk, "mUrl"));
        assertEquals("[onPlayerInitialized, " + OPENED + "]", mCalls.toString());

        Menu menu = new RoboMenu(mController.get());
        assertTrue(mController.get().onCreateOptionsMenu(menu));
        assertTrue(mController.get().onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void aRecreatedProgramTakesUpItsRestoredPlayerAndPlaysAgain() throws Exception {
        // Zeroing the guard before the new surface is created keeps the play after recreation from
        // being ignored as too soon after the first.
        mController.recreate();
        field(FoMediaPlayerFragment.class, "sPlayBackMinimumDelta", 0L);
        createSurface((FoMediaPlayerFragment) mController.get().getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER"));
        assertEquals("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8",
                field(field(FoMediaPlayerFragment.class, "m_sdkPlayer"), "mUrl"));
    }

    @Test
    public void playsAStreamAndReportsDurationAndPosition() throws Exception {
        // Segments of 10.0 and 5.5 seconds add up to the 15500 ms duration asserted below.
        String vod = playlist("#EXTM3U", "#EXTINF:10.0,", "a.ts", "#EXTINF:5.5,", "b.ts");
        play(vod);
        // A value a minute ahead of now puts the next play inside the guard, so the LIVE play is
        // dropped.
        field(FoMediaPlayerFragment.class, "sPlayBackMinimumDelta", System.currentTimeMillis() + 60000);
        mPlayer.play(LIVE);
        assertEquals(vod, field(mSdk, "mUrl")); // the second play within 50 ms is ignored
        idle(0);
        // Only the first play's open sequence appears, because the ignored play logs nothing.
        assertEquals("[" + OPENED + "]", mCalls.toString());
        assertTrue(mPlayer.isPlaying());
        assertEquals(15500, mPlayer.getDuration());
        idle(2000);
        assertEquals(2000, mPlayer.getPosition());
        mPlayer.surfaceDestroyed(null);
        assertEquals(-1, mPlayer.getPosition());
        assertEquals(-1, mPlayer.getDuration());
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        play(playlist("#EXTM3U", "#EXTINF:60,", "a.ts"));
        idle(0);
        assertTrue(mPlayer.pause());
        // The paused position stays fixed across a second of looper time and then grows by exactly
        // 1000 ms once playback resumes.
        long position = mPlayer.getPosition();
        idle(1000);
        assertTrue(mPlayer.isPaused());
        assertEquals(position, mPlayer.getPosition());
        mPlayer.resume();
        idle(1000);
        assertEquals(position + 1000, mPlayer.getPosition());
        mPlayer.stop();
        assertFalse(mPlayer.isPlaying());
        // Each state change is logged once, in the order pause, start (from resume), stop.
        assertEquals("[" + OPENED + ", onPlaybackPaused, onPlaybackStarted, onPlaybackStopped]", mCalls.toString());
    }

    @Test
    public void seeksBeforeTheStreamOpenedOnceItOpensUnlessPausedMeanwhile() throws Exception {
        String vod = playlist("#EXTM3U", "#EXTINF:60,", "a.ts");
        play(vod);
        // This seek comes before the stream has opened. It is held and applied on open, so the
        // position reads 5000 after idling, while a later seek applies at once.
        mPlayer.setPosition(5000);
        idle(0);
        assertEquals(5000, mPlayer.getPosition());
        mPlayer.setPosition(9000);
        assertEquals(9000, mPlayer.getPosition());

        play(vod);
        mPlayer.setPosition(5000);
        // Pausing the activity before the stream opens drops the pending seek, so the position
        // stays at 0.
        mController.pause();
        idle(0);
        assertEquals(0, mPlayer.getPosition());
    }

    @Test
    public void fatalEventsStopThePlayerAndReportTheirErrorKind() throws Exception {
        String internal = "INTERNAL", encryption = "ENCRYPTION_ERROR", format = "STREAMING_FORMAT_ERROR";
        // an event, or an adaptive streaming error kind by name (99: unknown); the error kind
        Object[][] events = {{VO_OSMP_CB_LICENSE_FAIL, internal}, {VO_OSMP_CB_ERROR, internal},
                {VO_OSMP_SRC_CB_OPEN_FINISHED, internal}, {VO_OSMP_SRC_CB_CONNECTION_FAIL, internal},
                {VO_OSMP_SRC_CB_CONNECTION_REJECTED, internal}, {VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR, internal},
                {VO_OSMP_SRC_CB_DOWNLOAD_FAIL, "IO_EXCEPTION"}, {VO_OSMP_SRC_CB_DRM_FAIL, encryption},
                {VO_OSMP_SRC_CB_DRM_NOT_SECURE, encryption}, {VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL, encryption},
                {"STREAMING_DRMLICENSEERROR", encryption}, {"STREAMING_UNSUPPORTED", format}, {"PLAYLIST_UNSUPPORTED", format},
                {"PLAYLIST_PARSEFAIL", format}, {"STREAMING_VOLIBLICENSEERROR", format}, {"99", format},
                // a download failure: a timeout while online, else an I/O error, and reported first
                {"STREAMING_DOWNLOADFAIL", "TIMEOUT_EXCEPTION"}, {"STREAMING_DOWNLOADFAIL", "IO_EXCEPTION"}};
        // Each row starts a fresh live play. The log is cleared after opening, so only the
        // failure's callbacks remain.
        for (Object[] event : events) {
            // The last row is the second download failure. Removing the active network before it
            // turns the same event's timeout into an I/O error.
            if (event == events[events.length - 1]) {
                shadowOf((ConnectivityManager) mController.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            play(LIVE);
            idle(0);
            mCalls.clear();
            if (event[0] instanceof String) {
                // String rows are sent as an adaptive streaming error whose first parameter is the
                // named enum's value. "99" is sent as a raw value.
                mEvents.onVOEvent(VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, event[0].equals("99") ? 99
                        : VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf("VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_" + event[0]).getValue(), 0, null);
            } else { // OPEN_FINISHED: failed with code 1
                mEvents.onVOEvent((VO_OSMP_CB_EVENT_ID) event[0], event[0] == VO_OSMP_SRC_CB_OPEN_FINISHED ? 1 : 0, 0, null);
            }
            // Download failures report the error before stopping, and every other event stops
            // first. In both cases the log ends with onPlayerBufferingEnded, and the event is used
            // as the assertion message.
            assertEquals(event[0] + "", String.format(event[0].equals("STREAMING_DOWNLOADFAIL") ? "[onPlayerError:%s, onPlaybackStopped, %s"
                    : "[onPlaybackStopped, onPlayerError:%s, %s", event[1], "onPlayerBufferingEnded]"), mCalls.toString());
            assertFalse(mPlayer.isPlaying());
        }
    }

    @Test
    public void listsAndSelectsSubtitlesAndAudioTracks() throws Exception {
        // The playlist has two audio tracks and three subtitles. The third subtitle is the
        // default, which gives the logged "3/2".
        play(playlist("#EXTM3U",
                "#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"English\",DEFAULT=YES",
                "#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"Svenska\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,NAME=\"Deutsch\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,LANGUAGE=\"fr\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,NAME=\"Suomi\",DEFAULT=YES"));
        idle(0);
        assertTrue(mCalls.contains("onSubtitlesUpdated:3/2"));
        // A subtitle without a name is listed by its number among the unnamed ones, here 0, even
        // when it has a language.
        assertEquals("[Deutsch, 0, Suomi]", subtitleNames());
        assertEquals("Svenska", mPlayer.getAudioTracks().get(1).getName());

        assertTrue(mPlayer.setSubtitles(mPlayer.getSubtitles().get(1)));
        assertEquals(1, mSdk.getPlayingAsset().getSubtitleIndex());
        // A subtitle that is not in the listed set is refused.
        assertFalse(mPlayer.setSubtitles(new FoMediaPlayerSubtitle("Dansk", false, "3", "Dansk")));
        mPlayer.enableSubtitles(false);
        assertEquals(false, field(mSdk, "mSubtitleEnabled"));
        // Disabling subtitles also resets the SDK's subtitle selection to -1, and giving an
        // external path turns subtitles back on.
        assertEquals(-1, mSdk.getPlayingAsset().getSubtitleIndex());
        mPlayer.setExternalSubtitlePath("/sdcard/movie.srt");
        assertEquals(true, field(mSdk, "mSubtitleEnabled"));
        assertEquals("/sdcard/movie.srt", field(mSdk, "mSubtitlePath"));

        assertTrue(mPlayer.setAudioTrack(mPlayer.getAudioTracks().get(1)));
        assertEquals(1, mSdk.getPlayingAsset().getAudioIndex());
    }

    @Test
    public void subtitleChangesAreDetectedAndUnnamedOnesNumbered() throws Exception {
        String unnamedFirst = playlist("#EXTM3U", "#EXT-X-MEDIA:TYPE=SUBTITLES",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,NAME=\"Norsk\"", "#EXT-X-MEDIA:TYPE=SUBTITLES");
        String none = playlist("#EXTM3U");
        play(unnamedFirst);
        idle(0);
        assertEquals("[0, Norsk, 1]", subtitleNames());
        mSdk.selectSubtitle(1);
        mSdk.commitSelection();
        mCalls.clear();
        // Re-reading an unchanged subtitle list after only the selection moved logs no update.
        mEvents.onVOEvent(VO_OSMP_SRC_CB_PROGRAM_CHANGED, 0, 0, null); // another selection alone is no change
        assertFalse(mCalls.toString().contains("onSubtitlesUpdated"));
        play(none);
        idle(0);
        // Moving to a playlist with no subtitles counts as a change and is logged as 0 entries
        // with index -1. Playing the same empty list again logs nothing.
        assertTrue(mCalls.contains("onSubtitlesUpdated:0/-1"));
        play(none);
        idle(0);
        assertFalse(mCalls.toString().contains("onSubtitlesUpdated"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void placesTheVideoAndSetsItsTvFormat() throws Exception {
        View frame = mPlayer.getView().findViewById(R.id.telviNexFrameLayoutContainer);
        Rect video = new Rect(10, 0, 640, 360);
        mPlayer.setVideo(10, 0, 640, 360);
        assertEquals(video, mPlayer.getVideoViewSize());
        assertEquals(1, frame.getPaddingTop()); // never 0
        assertEquals(360, field(mSdk, "mViewHeight"));

        // Each TV format maps to one SDK zoom mode, and the zoom rectangle stays the video
        // rectangle set above.
        FoMediaPlayerTVFormat[] formats = {CENTER_CUT_OUT, STRETCHED, LETTERBOX};
        Object[] modes = {VO_OSMP_ZOOM_PANSCAN, VO_OSMP_ZOOM_FITWINDOW, VO_OSMP_ZOOM_LETTERBOX};
        for (int i = 0; i < formats.length; i++) {
            mPlayer.setTvFormat(formats[i]);
            assertEquals(modes[i], field(mSdk, "mZoomMode"));
            assertEquals(video, field(mSdk, "mZoomRect"));
        }

        // The configured screen is 480x800 dp at mdpi, so full screen is 480 by 800 pixels and the
        // SDK view height follows it.
        mPlayer.fullscreen();
        assertEquals(new Rect(0, 0, 480, 800), mPlayer.getVideoViewSize());
        assertEquals(800, field(mSdk, "mViewHeight"));
    }

    @Test
    public void setsUpDrmWhenEnabledAndGivesTheDeviceIdentifier() throws Exception {
        Context context = mController.get();
        assertEquals(false, field(FoMediaPlayerFragment.class, "m_benableDRM")); // its native library is absent
        play(LIVE);
        assertNull(field(mSdk, "mDRMLibName"));

        mProperties.setDrmCasUrl("127.0.0.1");
        mProperties.setDrmCasPort(12697);
        field(FoMediaPlayerFragment.class, "m_benableDRM", true);
        field(FoMediaPlayerFragment.class, "m_sdkPlayer", (Object) null);
        mPlayer.play(LIVE); // before the surface is created: nothing to set up yet
        field(FoMediaPlayerFragment.class, "m_sdkPlayer", mSdk);
        play(LIVE);
        // The SDK configuration, the DRM library and API names, and the host and port from the
        // properties joined as "host:port", all separated by spaces.
        assertEquals("{\"UUIDPrefix\":\"\"} voDRM_Verimatrix_AES128_S43 voGetVerimatrixDRMAPI 127.0.0.1:12697", field(mSdk, "mConfiguration")
                + " " + field(mSdk, "mDRMLibName") + " " + field(mSdk, "mDRMApiName") + " " + field(mSdk, "mDRMVerification"));
        // The DRM file path is the application's data directory.
        assertEquals(context.getApplicationInfo().dataDir, field(mSdk, "mDRMFilePath"));

        String id = new VOOSUniqID(context).getDeviceUUIDString();
        // The identifier equals the SDK's device UUID. It stays the same through the application
        // context after the activity is destroyed, and the destroyed player then lists no audio
        // tracks.
        assertEquals(id, mPlayer.getDrmUniqueIdentifier(context));
        mController.destroy();
        assertEquals(id, mPlayer.getDrmUniqueIdentifier(context.getApplicationContext()));
        assertTrue(mPlayer.getAudioTracks().isEmpty());
    }

    @Test
    public void choosesTheDecodersFromTheSettings() throws Exception {
        // {video setting, audio setting, decoder mask} on this SDK level (above Jelly Bean)
        int[][] choices = {
                {1, 1, VO_OSMP_DEC_VIDEO_SW.getValue() | VO_OSMP_DEC_AUDIO_SW.getValue()},
                {2, 2, VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue() | VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue()},
                {3, 3, VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue() | VO_OSMP_DEC_AUDIO_SW.getValue()},
                {0, 7, VO_OSMP_DEC_VIDEO_SW.getValue() | VO_OSMP_DEC_AUDIO_SW.getValue()}};
        // Video setting 0 with audio setting 7 falls back to software decoding for both, like
        // setting 1. Setting 3 gives auto-selected hardware video with software audio.
        for (int[] choice : choices) {
            mProperties.setFoMediaPlayerVideoDecoder(choice[0]);
            mProperties.setFoMediaPlayerAudioDecoder(choice[1]);
            play(LIVE);
            // The mask is read after each play, so a decoder setting takes effect with the next
            // play.
            assertEquals(choice[2], field(mSdk, "mDecoderType"));
        }
    }
}
