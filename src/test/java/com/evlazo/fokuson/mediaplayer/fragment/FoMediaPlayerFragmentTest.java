package com.evlazo.fokuson.mediaplayer.fragment;

import static com.evlazo.fokuson.mediaplayer.MainActivityTest.field;
import static com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.*;
import static com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.*;
import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerTVFormat;
import com.evlazo.fokuson.mediaplayer.MainActivity;
import com.evlazo.fokuson.mediaplayer.MainActivityTest;
import com.evlazo.fokuson.mediaplayer.R;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;
import com.telvinex.OSMPPlayerImpl.VOOSUniqID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoMediaPlayerFragmentTest {

    private static final String LIVE = "http://127.0.0.1/live.m3u8";
    private final ActivityController<MainActivity> mController = Robolectric.buildActivity(MainActivity.class);
    private final List<String> mCalls = new ArrayList<String>();
    private FoMediaPlayerFragment mPlayer;
    private VOCommonPlayer mSdk;
    private FoMediaPlayerProperties mProperties;

    @Before
    public void setUp() throws Exception {
        mPlayer = MainActivityTest.start(mController, mCalls);
        mSdk = (VOCommonPlayer) field(FoMediaPlayerFragment.class, "m_sdkPlayer");
        mProperties = (FoMediaPlayerProperties) field(mPlayer, "mFoMediaPlayerProperties");
        mCalls.clear();
    }

    @After
    public void tearDown() {
        if (!mController.get().isDestroyed()) {
            mController.destroy();
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = FoMediaPlayerFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays past the guard against plays within 50 ms of the last (on the real clock). */
    private void play(String url) throws Exception {
        setStatic("sPlayBackMinimumDelta", 0L);
        mPlayer.play(url);
    }

    private String playlist(String... lines) throws Exception {
        File file = File.createTempFile("stream", ".m3u8");
        FileWriter writer = new FileWriter(file);
        writer.write(String.join("\n", lines));
        writer.close();
        return file.getPath();
    }

    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            names.add(item instanceof FoMediaPlayerSubtitle ? ((FoMediaPlayerSubtitle) item).getName() : ((FoMediaPlayerAudioTrack) item).getName());
        }
        return names;
    }

    @Test
    public void playsAStreamAndReportsDurationAndPosition() throws Exception {
        String vod = playlist("#EXTM3U", "#EXTINF:10.0,", "a.ts", "#EXTINF:5.5,", "b.ts");
        play(vod);
        mPlayer.play(LIVE);
        assertEquals(vod, field(mSdk, "mUrl")); // the second play within 50 ms is ignored
        idle(0);
        assertEquals("[onPlaybackStarted, onPlayerBuffering:0, onPlayerBufferingEnded, onStreamOpened]", mCalls.toString());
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
        mProperties.setFoMediaPlayerVideoDecoder(2); // the overlay covers hardware decoders only
        View overlay = mPlayer.getView().findViewById(R.id.telviNexErrorView);
        play(playlist("#EXTM3U", "#EXTINF:60,", "a.ts"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(0);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(mPlayer.pause());
        idle(1000);
        assertTrue(mPlayer.isPaused());
        assertEquals(0, mPlayer.getPosition());
        mPlayer.resume();
        idle(1000);
        assertTrue(mPlayer.isPlaying());
        assertEquals(1000, mPlayer.getPosition());
        mPlayer.stop();
        assertFalse(mPlayer.isPlaying());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("[onPlaybackStarted, onPlayerBuffering:0, onPlayerBufferingEnded, onStreamOpened, "
                + "onPlaybackPaused, onPlaybackStarted, onPlaybackStopped]", mCalls.toString());
    }

    @Test
    public void seeksBeforeTheStreamOpenedOnceItOpensUnlessPausedMeanwhile() throws Exception {
        String vod = playlist("#EXTM3U", "#EXTINF:60,", "a.ts");
        play(vod);
        mPlayer.setPosition(5000);
        assertEquals(0, mPlayer.getPosition());
        idle(0);
        assertEquals(5000, mPlayer.getPosition());
        mPlayer.setPosition(9000);
        assertEquals(9000, mPlayer.getPosition());

        play(vod);
        mPlayer.setPosition(5000);
        mController.pause();
        idle(0);
        assertTrue(mPlayer.isPlaying());
        assertEquals(0, mPlayer.getPosition());
    }

    @Test
    public void fatalEventsStopThePlayerAndReportTheirErrorKind() throws Exception {
        String stopped = "[onPlaybackStopped, onPlayerError:%s, onPlayerBufferingEnded]";
        Object[][] events = {{VO_OSMP_CB_LICENSE_FAIL, 0, "INTERNAL"}, {VO_OSMP_CB_ERROR, 0, "INTERNAL"},
                {VO_OSMP_SRC_CB_OPEN_FINISHED, 1, "INTERNAL"}, {VO_OSMP_SRC_CB_CONNECTION_FAIL, 0, "INTERNAL"},
                {VO_OSMP_SRC_CB_CONNECTION_REJECTED, 0, "INTERNAL"}, {VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR, 0, "INTERNAL"},
                {VO_OSMP_SRC_CB_DOWNLOAD_FAIL, 0, "IO_EXCEPTION"}, {VO_OSMP_SRC_CB_DRM_FAIL, 0, "ENCRYPTION_ERROR"},
                {VO_OSMP_SRC_CB_DRM_NOT_SECURE, 0, "ENCRYPTION_ERROR"}, {VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL, 0, "ENCRYPTION_ERROR"},
                {VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR.getValue(), "ENCRYPTION_ERROR"},
                {VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED.getValue(), "STREAMING_FORMAT_ERROR"},
                {VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED.getValue(), "STREAMING_FORMAT_ERROR"},
                {VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL.getValue(), "STREAMING_FORMAT_ERROR"},
                {VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR.getValue(), "STREAMING_FORMAT_ERROR"},
                {VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, 99, "STREAMING_FORMAT_ERROR"}};
        for (Object[] event : events) {
            play(LIVE);
            idle(0);
            mCalls.clear();
            ((VOCommonPlayerListener) field(mSdk, "mListener")).onVOEvent((VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID) event[0], (Integer) event[1], 0, null);
            assertEquals(event[0] + "", String.format(stopped, event[2]), mCalls.toString());
            assertFalse(mPlayer.isPlaying());
        }
        // A download failure while streaming: a timeout while online, else an I/O error.
        String downloadFail = "[onPlayerError:%s, onPlaybackStopped, onPlayerBufferingEnded]";
        for (String kind : new String[]{"TIMEOUT_EXCEPTION", "IO_EXCEPTION"}) {
            mCalls.clear();
            ((VOCommonPlayerListener) field(mSdk, "mListener")).onVOEvent(VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR,
                    VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue(), 0, null);
            assertEquals(String.format(downloadFail, kind), mCalls.toString());
            shadowOf((ConnectivityManager) mController.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // The player's own: a missing stream file and one that is no playlist.
        String[] urls = {"/no/such/stream.m3u8", playlist("<html></html>")};
        for (int i = 0; i < urls.length; i++) {
            play(urls[i]);
            idle(0);
            assertEquals(String.format("[onPlaybackStarted, onPlayerBuffering:0, onPlaybackStopped, onPlayerError:%s, onPlayerBufferingEnded]",
                    i == 0 ? "IO_EXCEPTION" : "INTERNAL"), mCalls.toString());
            mCalls.clear();
        }
    }

    @Test
    public void listsAndSelectsSubtitlesAndAudioTracks() throws Exception {
        play(playlist("#EXTM3U",
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES",
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Svenska\",LANGUAGE=\"sv\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Deutsch, DE\",LANGUAGE=\"de\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"fr\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Suomi\",DEFAULT=YES",
                "#EXTINF:60,", "a.ts"));
        idle(0);
        assertTrue(mCalls.toString(), mCalls.contains("onSubtitlesUpdated:3/2"));
        assertEquals("[Deutsch, DE, 0, Suomi]", names(mPlayer.getSubtitles()).toString());
        assertEquals("[English, Svenska]", names(mPlayer.getAudioTracks()).toString());

        assertTrue(mPlayer.setSubtitles(mPlayer.getSubtitles().get(1)));
        assertEquals(1, mSdk.getPlayingAsset().getSubtitleIndex());
        assertFalse(mPlayer.setSubtitles(new FoMediaPlayerSubtitle("Dansk", false, "3", "da")));
        mPlayer.enableSubtitles(false);
        assertEquals(false, field(mSdk, "mSubtitleEnabled"));
        assertEquals(-1, mSdk.getPlayingAsset().getSubtitleIndex());
        mPlayer.setExternalSubtitlePath("/sdcard/movie.srt");
        assertEquals(true, field(mSdk, "mSubtitleEnabled"));
        assertEquals("/sdcard/movie.srt", field(mSdk, "mSubtitlePath"));

        assertTrue(mPlayer.setAudioTrack(mPlayer.getAudioTracks().get(1)));
        assertEquals(1, mSdk.getPlayingAsset().getAudioIndex());
    }

    @Test
    public void subtitleChangesAreDetectedAndUnnamedOnesNumbered() throws Exception {
        String unnamedFirst = playlist("#EXTM3U", "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Norsk\"", "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\"");
        String none = playlist("#EXTM3U", "#EXTINF:60,", "a.ts");
        VOCommonPlayerListener listener = (VOCommonPlayerListener) field(mSdk, "mListener");
        play(unnamedFirst);
        idle(0);
        assertEquals("[0, Norsk, 1]", names(mPlayer.getSubtitles()).toString());
        mSdk.selectSubtitle(1);
        mSdk.commitSelection();
        mCalls.clear();
        listener.onVOEvent(VO_OSMP_SRC_CB_PROGRAM_CHANGED, 0, 0, null);
        play(unnamedFirst); // the same list: a selection alone is no change
        idle(0);
        assertFalse(mCalls.toString(), mCalls.toString().contains("onSubtitlesUpdated"));
        play(none);
        idle(0);
        assertTrue(mCalls.contains("onSubtitlesUpdated:0/-1"));
        mCalls.clear();
        play(none);
        idle(0);
        assertFalse(mCalls.toString().contains("onSubtitlesUpdated"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void placesTheVideoAndSetsItsTvFormat() throws Exception {
        View frame = mPlayer.getView().findViewById(R.id.telviNexFrameLayoutContainer);
        mPlayer.setVideo(10, 0, 640, 360);
        assertEquals(new Rect(10, 0, 640, 360), mPlayer.getVideoViewSize());
        assertEquals(new Rect(10, 1, 0, 0), new Rect(frame.getPaddingLeft(), frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()));
        assertEquals(640, mPlayer.getView().findViewById(R.id.telviNexContainer).getLayoutParams().width);
        assertEquals(360, field(mSdk, "mViewHeight"));

        FoMediaPlayerTVFormat[] formats = {FoMediaPlayerTVFormat.CENTER_CUT_OUT, FoMediaPlayerTVFormat.STRETCHED, FoMediaPlayerTVFormat.LETTERBOX};
        VO_OSMP_ZOOM_MODE[] modes = {VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN, VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_FITWINDOW, VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX};
        for (int i = 0; i < formats.length; i++) {
            mPlayer.setTvFormat(formats[i]);
            assertEquals(modes[i], field(mSdk, "mZoomMode"));
            assertEquals(new Rect(10, 0, 640, 360), field(mSdk, "mZoomRect"));
        }

        mPlayer.fullscreen();
        assertEquals(new Rect(0, 0, 480, 800), mPlayer.getVideoViewSize());
        assertEquals(0, frame.getPaddingTop());
        assertEquals(800, field(mSdk, "mViewHeight"));
    }

    @Test
    public void setsUpDrmOnceEnabledAndGivesTheDeviceIdentifier() throws Exception {
        Activity activity = mController.get();
        assertEquals(false, field(FoMediaPlayerFragment.class, "m_benableDRM")); // its native library is absent
        play(LIVE);
        assertNull(field(mSdk, "mDRMLibName"));

        setStatic("m_benableDRM", true);
        try {
            mProperties.setDrmCasUrl("127.0.0.1");
            mProperties.setDrmCasPort(12697);
            play(LIVE);
        } finally {
            setStatic("m_benableDRM", false);
        }
        assertEquals("{\"UUIDPrefix\":\"\"}", field(mSdk, "mConfiguration"));
        assertEquals("voDRM_Verimatrix_AES128_S43", field(mSdk, "mDRMLibName"));
        assertEquals("voGetVerimatrixDRMAPI", field(mSdk, "mDRMApiName"));
        assertEquals(activity.getApplicationInfo().dataDir, field(mSdk, "mDRMFilePath"));
        assertEquals("127.0.0.1:12697", field(mSdk, "mDRMVerification"));

        String id = new VOOSUniqID(activity).getDeviceUUIDString();
        assertEquals(id, mPlayer.getDrmUniqueIdentifier(activity));
        mController.destroy();
        assertEquals(id, mPlayer.getDrmUniqueIdentifier(activity.getApplicationContext()));
    }

    @Test
    public void choosesTheDecodersFromTheSettings() throws Exception {
        // {video setting, audio setting, decoder mask} on this SDK level (above Jelly Bean)
        int[][] choices = {
                {1, 1, VO_OSMP_DEC_VIDEO_SW.getValue() | VO_OSMP_DEC_AUDIO_SW.getValue()},
                {2, 2, VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue() | VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue()},
                {3, 3, VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue() | VO_OSMP_DEC_AUDIO_SW.getValue()},
                {0, 7, VO_OSMP_DEC_VIDEO_SW.getValue() | VO_OSMP_DEC_AUDIO_SW.getValue()}};
        for (int[] choice : choices) {
            mProperties.setFoMediaPlayerVideoDecoder(choice[0]);
            mProperties.setFoMediaPlayerAudioDecoder(choice[1]);
            play(LIVE);
            assertEquals(choice[2], field(mSdk, "mDecoderType"));
        }
    }
}
