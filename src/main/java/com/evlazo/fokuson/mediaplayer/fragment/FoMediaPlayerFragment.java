/*
 * Embeds one native SDK video player in an Android fragment and exposes it through the
 * FoMediaPlayer interface. The static player is created and initialised in surfaceCreated once the
 * SurfaceView exists, reused by later surfaces, and torn down only in onDestroy, while
 * mPlayerInitialized tracks whether a surface is attached. play applies DRM settings on first use,
 * stops and closes any previous stream, then opens the new URL asynchronously. Starting playback,
 * applying a pending seek and listing subtitles therefore happen later, in the listener's
 * OPEN_FINISHED branch. The listener turns SDK events into FoMediaPlayerCallback calls, and the
 * layout methods size the container views and tell the SDK the new view size.
 */
package com.evlazo.fokuson.mediaplayer.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerMetadata;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerStreamingProfile;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerTVFormat;
import com.evlazo.fokuson.mediaplayer.R;
import com.evlazo.fokuson.mediaplayer.service.PlayerService;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the holder callback of its own SurfaceView and as the player facade. play and most
 * other calls do nothing useful until surfaceCreated has built the static player, so hosts should
 * wait for onPlayerInitialized before calling play.
 */
public class FoMediaPlayerFragment extends Fragment implements SurfaceHolder.Callback, FoMediaPlayer {

    private static final String BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES = "BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES";
    private static final String TAG = FoMediaPlayerFragment.class.getSimpleName();
    /**
     * Minimum spacing in milliseconds between two accepted play calls, checked against
     * sPlayBackMinimumDelta. For example, an accepted call at time 1000 stores 1000; a call at
     * 1040 is dropped because 1000 + 50 is not below 1040, while a call at 1051 goes through.
     */
    private static final long DELTA_CHANNEL_SHIFT = 50;
    /**
     * Static, so the throttle is shared by every fragment instance in the process. It holds the
     * wall-clock time of the last accepted play call and starts at 0, so the first call passes.
     */
    private static long sPlayBackMinimumDelta = 0;

    /**
     * Starts true and is cleared by the static initialiser when the native client library cannot
     * be loaded. While it is false, setDRM does nothing and streams are opened without any DRM
     * settings.
     */
    private static boolean m_benableDRM = true;
    /**
     * Static, so one SDK player outlives a surface being destroyed and recreated and is shared by
     * all instances. surfaceCreated creates it, onDestroy destroys and nulls it, and almost every
     * public method null-checks it first.
     */
    private static VOCommonPlayer m_sdkPlayer = null;
    /**
     * SDK level 18 is the single switch that picks both the native client library and the TelviNex
     * DRM library name.
     */
    private static final boolean m_bUseOldVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;

    static {
        // Load the Verimatrix DRM client library (a different library for newer androids).
        Log.d(TAG, "Before loadLibrary, libViewRightWebClient");
        // Runs once when the class loads, before any instance exists, so the DRM flag is settled
        // before setDRM reads it. UnsatisfiedLinkError is caught separately because it is an
        // Error, not an Exception; in both cases the class still loads and playback goes on
        // without DRM.
        try {
            if (m_bUseOldVersion) {
                System.loadLibrary("ViewRightWebClient");
            } else {
                System.loadLibrary("ViewRightVideoMarkClient");
            }
        } catch (java.lang.Exception ex) {
            m_benableDRM = false;
            Log.e(TAG, "Error loading so viewright: ", ex);
            ex.printStackTrace();
        } catch (java.lang.UnsatisfiedLinkError ex) {
            m_benableDRM = false;
            Log.e(TAG, "Error loading so viewright: ", ex);
            ex.printStackTrace();
        }
        Log.d(TAG, "After loadLibrary, libViewRightWebClient");
    }

    // DRM Server Form
    static class DRMLibrary {
        /**
         * Records whether a DRM library takes a server form; the single library defined here uses
         * SERVER_FORM_NEEDED.
         */
        enum SERVER_FORM {
            SERVER_FORM_NEEDED,
            SERVER_FORM_NONE
        }

        /**
         * Native DRM library name, passed as the first argument of setDRMLibrary in setDRM.
         */
        final String mDRMLibName;
        /**
         * Entry-point name passed as the second argument of setDRMLibrary, together with
         * mDRMLibName.
         */
        final String mDRMApiName;
        final SERVER_FORM mDRMServerForm;

        DRMLibrary(String drm_lib_name, String drm_api_name, SERVER_FORM drm_server_form) {
            this.mDRMLibName = drm_lib_name;
            this.mDRMApiName = drm_api_name;
            this.mDRMServerForm = drm_server_form;
        }
    }

    // VERIMATRIX
    static final DRMLibrary DRMVerimatrix = new DRMLibrary(m_bUseOldVersion ? "voDRM_Verimatrix_AES128_S42" : "voDRM_Verimatrix_AES128_S43", "voGetVerimatrixDRMAPI", DRMLibrary.SERVER_FORM.SERVER_FORM_NEEDED);

    /**
     * Returns the library chosen for this instance. mDRMLibrarySelected is assigned only at its
     * declaration, so this is always the single library constant above, whose name depends on
     * m_bUseOldVersion.
     */
    DRMLibrary getDRMLibraryType() {
        return mDRMLibrarySelected;
    }

    /**
     * surfaceCreated builds the player only when this is non-empty. play takes its own URL, so the
     * value here only gates initialisation.
     */
    private String m_strVideoPath = "";

    private FrameLayout mContainerFrameLayoutView;
    private RelativeLayout mContainerRelativeView;
    /**
     * Overlay view that play and stop show, and that the first rendered frame or the end of
     * buffering hides; see setCanvasHideLayerVisibility.
     */
    private View mTelviNexErrorView;
    /**
     * Read from the fragment arguments in onActivityCreated. surfaceCreated, setDRM and play
     * dereference it, so they depend on that callback having run first.
     */
    private FoMediaPlayerProperties mFoMediaPlayerProperties = null;
    private FoMediaPlayerStreamingProfile mFoMediaPlayerStreamingProfile = FoMediaPlayerStreamingProfile.AUTOMATIC;
    /**
     * True from a successful surfaceCreated until surfaceDestroyed. pause, resume, getDuration,
     * getPosition and setPlayerPosition act only while it is true.
     */
    private boolean mPlayerInitialized = false;
    /**
     * Set through debug(). Together with a registered callback it gates every onDebug message sent
     * by logDebugData.
     */
    private boolean mDebugEnabled = false;

    /**
     * OPEN_FINISHED and the download-failure branch subtract it from the current time to report
     * how long opening took.
     */
    private long mDebugPlayDurationTimestamp = 0;     // Debug timestamp to when play is called

    private List<FoMediaPlayerSubtitle> mSubtitles = new ArrayList<FoMediaPlayerSubtitle>();
    /**
     * -1 means no subtitle is selected or none is available. It is updated only together with
     * mSubtitles, when updateSubtitleData detects a change.
     */
    private int mSubtitlesSelectedIndex = -1;

    private List<FoMediaPlayerAudioTrack> mAudioTracks = new ArrayList<FoMediaPlayerAudioTrack>();

    private boolean mIsFullScreen = false;
    /**
     * Last video dimensions reported by VO_OSMP_CB_VIDEO_SIZE_CHANGED; fullscreen only logs them.
     */
    private int m_nVideoWidth;
    private int m_nVideoHeight;
    /**
     * Current video rectangle as left, top, width and height. fullscreen and setVideo write it,
     * and getVideoViewSize and setTvFormat read it; the 100x100 default holds until one of the
     * setters runs.
     */
    private int mX = 0, mY = 0, mWidth = 100, mHeight = 100;
    /**
     * Applied to the SDK player on every surfaceCreated; nothing in this class changes it from
     * AUTO.
     */
    private VOOSMPType.VO_OSMP_ASPECT_RATIO m_nAspectRatio = VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;

    private PlayerService mPlayerService;
    private View mRootView;
    private SurfaceView m_svMain = null;
    private FoMediaPlayerCallback mFoMediaPlayerCallback;
    /**
     * Captured in onActivityCreated. fullscreen falls back to it when getScreenSize returns null
     * because the activity is gone.
     */
    private int[] mDefaultScreenSize;                // x = [0], y=[1]
    /**
     * Cleared by play, onPause, setPlayerPosition and the end of the OPEN_FINISHED branch, so a
     * seek requested for one stream is not carried over to the next.
     */
    private Long mPositionOnStreamOpened = null;         // Save the time to change to when the stream has been opened async.
    /**
     * While true, setPosition stores the requested position instead of seeking. play sets it, and
     * OPEN_FINISHED or onPause clears it.
     */
    private boolean mPlayCalledWaitForStreamOpened = false;       // True when play has been called but stream is not opened yet (async opening used).
    /**
     * Lets play call setDRM only once per instance. setDRM sets it only when the static player
     * already existed, so play keeps retrying the DRM setup until the player exists.
     */
    private boolean mDRMInitialized = false;             // Keep track on whether the DRM is initalized or not
    private DRMLibrary mDRMLibrarySelected = DRMVerimatrix;


    /**
     * Implement the new newInstance to supply Bundle values
     */
    public static FoMediaPlayerFragment newInstance(FoMediaPlayerProperties foMediaPlayerProperties) {
        // Passing the properties through setArguments lets the framework restore them when it
        // recreates the fragment. putSerializable compiles only because FoMediaPlayerProperties is
        // Serializable.
        FoMediaPlayerFragment mediaPlayerFragment = new FoMediaPlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES, foMediaPlayerProperties);
        mediaPlayerFragment.setArguments(args);
        return mediaPlayerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);

        mContainerFrameLayoutView = rootView.findViewById(R.id.telviNexFrameLayoutContainer);
        mContainerRelativeView = rootView.findViewById(R.id.telviNexContainer);
        mTelviNexErrorView = rootView.findViewById(R.id.telviNexErrorView);
        // Kept so onActivityCreated can look up the SurfaceView once the view hierarchy exists.
        mRootView = rootView;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getScreenSize takes the activity, which is attached by now. The first result is kept in
        // mDefaultScreenSize as the fallback for fullscreen.
        mPlayerService = new PlayerService();
        mDefaultScreenSize = mPlayerService.getScreenSize(getActivity());

        // The fragment must be created through newInstance; otherwise getArguments returns null
        // and this line throws.
        mFoMediaPlayerProperties = (FoMediaPlayerProperties) getArguments().getSerializable(BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES);

        // surfaceCreated checks only that this value is non-empty; the stream that actually plays
        // comes from the play argument.
        m_strVideoPath = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8";

        getActivity().getWindow().setFormat(PixelFormat.UNKNOWN);
        m_svMain = this.mRootView.findViewById(R.id.svMain);
        // Registering this fragment as the holder callback is what drives surfaceCreated,
        // surfaceChanged and surfaceDestroyed, and with them player creation.
        m_svMain.getHolder().addCallback(this);
        // The window format stays UNKNOWN while the video surface itself requests RGBA_8888
        // pixels.
        m_svMain.getHolder().setFormat(PixelFormat.RGBA_8888);

        // Copy the decoder data and capability files from the assets to the app data dir
        copyfile(getActivity(), "voVidDec.dat", "voVidDec.dat");
        // Both copies run synchronously before the surface can exist, so cap.xml is already in the
        // data directory when surfaceCreated passes its path to setDeviceCapabilityByFile. A
        // failed copy is only printed.
        copyfile(getActivity(), "cap.xml", "cap.xml");

        Log.d(TAG, "drm enable: " + m_benableDRM);

        // Sent only if debug output and a callback were both set before this lifecycle step.
        if (mDebugEnabled && mFoMediaPlayerCallback != null) {
            mFoMediaPlayerCallback.onDebug("DRM enabled: " + m_benableDRM);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats onPlayerInitialized on resume, for a callback registered after surfaceCreated,
        // as long as the surface is still attached.
        if (mFoMediaPlayerCallback != null && mPlayerInitialized) {
            Log.d(TAG, "Calling onPlayerInitalized in resume");
            mFoMediaPlayerCallback.onPlayerInitialized();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Because both are dropped on pause, an OPEN_FINISHED that arrives later starts the stream
        // without seeking.
        mPositionOnStreamOpened = null;
        mPlayCalledWaitForStreamOpened = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is cleared before shutdown, so the listener's null checks stop any reports
        // into a destroyed host while the player is torn down.
        mFoMediaPlayerCallback = null;
        // Reset so play applies the DRM settings again if this instance is used again.
        mDRMInitialized = false;
        Log.d(TAG, "OnDestroy");

        // The player is static, so destroying one fragment ends playback for every instance. stop,
        // close and destroy run in that order, and the field is nulled so the next surfaceCreated
        // builds a fresh player.
        if (m_sdkPlayer != null) {
            m_sdkPlayer.stop();
            m_sdkPlayer.close();
            m_sdkPlayer.destroy();
            m_sdkPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Log.d(TAG, "Surface Created");

        // With an empty path nothing is created and mPlayerInitialized stays false.
        if (m_strVideoPath != null && m_strVideoPath.trim().length() > 0) {

            // A player left by an earlier surface is reused; only its view, size, aspect ratio and
            // listener are applied again below.
            if (m_sdkPlayer == null) {
                logDebugData("Creating new instance of sdkPlayer");
                Log.e(TAG, "Creating new instance of sdkPlayer");
                m_sdkPlayer = new VOCommonPlayerImpl();

                // Set paths
                String apkPath = getUserNativeLibPath(getActivity());
                // The trailing slash is needed because capFile is built by plain concatenation,
                // giving dataDir/cap.xml, the file copied in onActivityCreated.
                String cfgPath = getUserPath(getActivity()) + "/";

                VOOSMPType.VO_OSMP_RETURN_CODE nRet;
                VOOSMPType.VO_OSMP_PLAYER_ENGINE eEngineType = VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
                VOOSMPInitParam init = new VOOSMPInitParam();

                init.setContext(getActivity());
                init.setLibraryPath(apkPath);
                // init gets the context and the native library directory; any return code other
                // than ERR_NONE counts as failure.
                nRet = m_sdkPlayer.init(eEngineType, init);

                if (nRet != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, "Init");
                    }
                    // Dropped, so the next surface tries the init again.
                    m_sdkPlayer = null;
                    return;
                }

                Log.v(TAG, "MediaPlayer is created.");

                String capFile = cfgPath + "cap.xml";
                m_sdkPlayer.setDeviceCapabilityByFile(capFile);
                // The license path is the data directory itself, with the slash added above.
                m_sdkPlayer.setLicenseFilePath(cfgPath);
            } else {
                Log.e(TAG, "Already found instance of sdkPlayer");
                logDebugData("sdkPlayer found. Reusing.");
            }

            m_svMain.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            // Runs for new and reused players alike, because the SurfaceView's surface is new each
            // time this callback fires.
            m_sdkPlayer.setView(m_svMain);
            // The streaming profile is read from the properties on every surface creation;
            // setStreamingProfile does not change it.
            mFoMediaPlayerStreamingProfile = mFoMediaPlayerProperties.getFoMediaPlayerStreamingProfile();

            // Set width and height of canvas
            int[] sizes = mPlayerService.getScreenSize(getActivity());
            // The view starts at full screen size until setVideo or fullscreen resize it.
            m_sdkPlayer.setViewSize(sizes[0], sizes[1]);
            m_sdkPlayer.setVideoAspectRatio(m_nAspectRatio);
            // The listener is an instance field, so attaching it again here routes a reused static
            // player's events to the current fragment.
            m_sdkPlayer.setOnEventListener(mVoCommonPlayerListener);

            // This is the only place mPlayerInitialized becomes true, after the player exists and
            // has a view.
            mPlayerInitialized = true;

            if (mFoMediaPlayerCallback != null) {
                mFoMediaPlayerCallback.onPlayerInitialized();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
        if (m_sdkPlayer != null) {
            // The SDK is told that a change finished, without the new dimensions; sizing goes
            // through setViewSize elsewhere.
            m_sdkPlayer.setSurfaceChangeFinished();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(TAG, "Surface Destroyed");
        // The player is kept alive and only the flag drops, so position, pause and resume requests
        // are ignored until the next surfaceCreated.
        mPlayerInitialized = false;
    }

    /**
     * Turns SDK events into callback calls. Most fatal events follow one pattern: report stopped,
     * report an error, end buffering, then stop and close the stream even when no callback is
     * registered. The player stays initialised, so a later play can open a new stream.
     */
    private VOCommonPlayerListener mVoCommonPlayerListener = new VOCommonPlayerListener() {

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
            Log.v(TAG, "onVoEvent: " + nID);
            // Every branch returns ERR_NONE; events not listed fall to default and are ignored.
            switch (nID) {
                // General
                case VO_OSMP_CB_LICENSE_FAIL:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, "VO_OSMP_CB_LICENSE_FAIL " + nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;
                case VO_OSMP_CB_ERROR:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        // The message is the event's numeric value followed by both parameters, so
                        // nParam1 5 and nParam2 7 give that value followed by .5.7.
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;
                case VO_OSMP_CB_PLAY_COMPLETE:
                    Log.e(TAG, "VO_OSMP_CB_PLAY_COMPLETE");
                    if (mFoMediaPlayerCallback != null) {
                        // Rewinds to 0 when the stream can be paused, so a later resume starts
                        // from the beginning. The pause and seek happen only when a callback is
                        // registered.
                        if (m_sdkPlayer.canBePaused()) {
                            m_sdkPlayer.pause();
                            m_sdkPlayer.setPosition(0);
                        }

                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onCompletion();
                    }
                    break;
                case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                    logDebugData("Video size changed: " + nParam1 + ", " + nParam2);
                    // Stored only so fullscreen can log it.
                    m_nVideoWidth = nParam1;
                    m_nVideoHeight = nParam2;
                    break;
                case VO_OSMP_CB_VIDEO_RENDER_START:
                    // Open media: Callback from open media when media ready to be displayed
                    setCanvasHideLayerVisibility(false);
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onStreamOpened();
                    }
                    break;
                case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                    // The end of buffering hides the overlay as well, so both this event and the
                    // first frame can clear it.
                    setCanvasHideLayerVisibility(false);
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    break;
                case VO_OSMP_CB_VIDEO_START_BUFFER:
                    if (mFoMediaPlayerCallback != null) {
                        // nParam1 is passed through unchanged as the buffering value; play sends 0
                        // when an async open begins.
                        mFoMediaPlayerCallback.onPlayerBuffering(nParam1);
                    }
                    break;

                //PD
                case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
                    // A program change reads the subtitle list again; the argument only identifies
                    // the caller for debugging.
                    updateSubtitleData(1);
                    break;
                //Open
                case VO_OSMP_SRC_CB_OPEN_FINISHED:
                    logDebugData("VO_OSMP_SRC_CB_OPEN_FINISHED called");
                    // nParam1 carries the result of the async open; only the numeric value of
                    // ERR_NONE counts as success.
                    if (nParam1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                        Log.v(TAG, "MediaPlayer is opened (async open).");
                        // start is called here rather than in play because open used the async
                        // flag, so the stream is ready only once this event arrives.
                        VOOSMPType.VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.start();
                        if (nRet == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                            Log.d(TAG, "MediaPlayer run");
                            logDebugData("Open stream took: " + (System.currentTimeMillis() - mDebugPlayDurationTimestamp) + " ms");
                        } else {
                            if (mFoMediaPlayerCallback != null) {
                                mFoMediaPlayerCallback.onPlaybackStopped();
                                mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, nID.getValue() + "." + nParam1 + "." + nParam2 + "#1");
                            }
                            m_sdkPlayer.stop();
                            m_sdkPlayer.close();
                        }

                        // Subtitles are listed after start so the opened stream's tracks are
                        // included; 3 only identifies this caller.
                        updateSubtitleData(3);
                        // A seek requested between play and this event is applied now.
                        // setPlayerPosition checks mPlayerInitialized and clears the stored value.
                        if (mPlayCalledWaitForStreamOpened && mPositionOnStreamOpened != null) {
                            Log.d(TAG, "mPositionOnStreamOpened: " + mPositionOnStreamOpened);
                            logDebugData("Setting player position after VO_OSMP_SRC_CB_OPEN_FINISHED");
                            setPlayerPosition(mPositionOnStreamOpened);
                        }
                    } else {
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, nID.getValue() + "." + nParam1 + "." + nParam2 + "#2");
                        }
                        m_sdkPlayer.stop();
                        m_sdkPlayer.close();
                    }

                    // Runs on both success and failure, closing the buffering state that play
                    // began with onPlayerBuffering(0).
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }

                    // Ends the waiting state, so later setPosition calls seek directly when the
                    // SDK reports playing or paused.
                    mPositionOnStreamOpened = null;
                    mPlayCalledWaitForStreamOpened = false;
                    break;
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                    // Informational only: bitrate changes, dropped chunks and program type go to
                    // logDebugData and change no state.
                    if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE.getValue()) {
                        logDebugData("Bitrate changed: " + nParam2);
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DROPPED.getValue()) {
                        logDebugData("Chunk dropped");
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_PROGRAM_TYPE.getValue()) {
                        // nParam2 0 is logged as live and 1 as VOD; any other value logs nothing.
                        if (nParam2 == 0) {
                            logDebugData("Content seems to be LIVE");
                        } else if (nParam2 == 1) {
                            logDebugData("Content seems to be VOD");
                        }
                    }
                    break;
                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        // A failed download is reported as IO_EXCEPTION, where connection,
                        // playlist and general errors use INTERNAL.
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.IO_EXCEPTION, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;

                case VO_OSMP_SRC_CB_CONNECTION_FAIL:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;

                case VO_OSMP_SRC_CB_DRM_FAIL:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.ENCRYPTION_ERROR, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;
                case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;
                case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.INTERNAL, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;
                // This buffering value goes through the same onPlayerBuffering call as
                // VIDEO_START_BUFFER.
                case VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT:
                    Log.e(TAG, "Buffering: " + nParam1);

                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlayerBuffering(nParam1);
                    }
                    break;
                // Both events share one fatal handler that reports ENCRYPTION_ERROR.
                case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
                case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
                    // Fatal Error
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.ENCRYPTION_ERROR, nID.getValue() + "." + nParam1 + "." + nParam2);
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                    // Warnings are only logged, and the stream keeps playing.
                    Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING: " + nParam1 + ", " + nParam2);
                    break;

                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                    Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR: " + nParam1 + ", " + nParam2);

                    // Each recognised sub-error gets a labelled message prefix in place of the
                    // event value, such as DRMLICENSEERROR followed by both parameters.
                    // Unrecognised ones reach the final else, which uses the generic format.
                    if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR.getValue()) {
                        Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR - DRMLICENSEERROR: " + nParam1 + ", " + nParam2);
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.ENCRYPTION_ERROR, "DRMLICENSEERROR." + nParam1 + "." + nParam2);
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue()) {
                        Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR - DOWNLOADFAIL: " + nParam1 + ", " + nParam2);

                        if (mFoMediaPlayerCallback != null) {
                            // Connectivity picks the error kind: online gives TIMEOUT_EXCEPTION
                            // with DOWNLOADFAIL-1, offline gives IO_EXCEPTION with DOWNLOADFAIL-2.
                            // This branch reports the error before onPlaybackStopped, the reverse
                            // of its sibling branches.
                            if (mPlayerService.isOnline(getActivity())) {
                                mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.TIMEOUT_EXCEPTION, "DOWNLOADFAIL-1." + nParam1 + "." + nParam2);
                            } else {
                                mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.IO_EXCEPTION, "DOWNLOADFAIL-2." + nParam1 + "." + nParam2);
                            }

                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }

                        // The elapsed time is measured from the last play call that passed the
                        // throttle.
                        logDebugData("VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL. Timout after: " + (System.currentTimeMillis() - mDebugPlayDurationTimestamp) + " ms");
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED.getValue()) {
                        Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR - STREAMING_UNSUPPORTED: " + nParam1 + ", " + nParam2);
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.STREAMING_FORMAT_ERROR, "STREAMING_UNSUPPORTED." + nParam1 + "." + nParam2);
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED.getValue()) {
                        Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR - PLAYLIST_UNSUPPORTED: " + nParam1 + ", " + nParam2);
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.STREAMING_FORMAT_ERROR, "PLAYLIST_UNSUPPORTED." + nParam1 + "." + nParam2);
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL.getValue()) {
                        Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR - PARSEFAIL: " + nParam1 + ", " + nParam2);
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.STREAMING_FORMAT_ERROR, "PARSEFAIL." + nParam1 + "." + nParam2);
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }
                    } else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR.getValue()) {
                        Log.e(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR - VOLIBLICENSEERROR: " + nParam1 + ", " + nParam2);
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.STREAMING_FORMAT_ERROR, "VOLIBLICENSEERROR." + nParam1 + "." + nParam2);
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }
                    } else {
                        if (mFoMediaPlayerCallback != null) {
                            mFoMediaPlayerCallback.onPlaybackStopped();
                            mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.STREAMING_FORMAT_ERROR, nID.getValue() + "." + nParam1 + "." + nParam2);
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        }
                    }

                    // Stop and close run for every adaptive-streaming error, including
                    // unrecognised ones, while the warning case above leaves the stream alone.
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                    break;

                default:
                    break;
            }
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID event, int arg1, int arg2, Object arg3) {
            Log.v(TAG, "onVoSyncEvent: " + event);

            switch (event) {
                case VO_OSMP_SRC_CB_DRM_INIT_DATA:
                    logDebugData("Arg1: " + arg1 + ", Arg2: " + arg2);
                    break;
                default:
                    break;
            }

            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    };

    /**
     * true makes mTelviNexErrorView VISIBLE and false makes it GONE. Nothing changes when
     * properties are missing or the video decoder setting is 1, so with setting 1 the view keeps
     * its layout visibility.
     */
    private void setCanvasHideLayerVisibility(boolean show) {
        if (mFoMediaPlayerProperties != null && mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() != 1) {
            if (show) {
                mTelviNexErrorView.setVisibility(View.VISIBLE);
            } else {
                mTelviNexErrorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a JSON configuration, names the DRM library and entry point, points the SDK at the data
     * directory for DRM files, and passes the CAS server as verification data. It does nothing
     * when the native DRM client failed to load. When the player is still null it only logs and
     * leaves mDRMInitialized false, so play retries.
     */
    private void setDRM() {
        if (m_benableDRM) {
            String drm_api_name;
            String drm_lib_name;

            DRMLibrary librarySelected = getDRMLibraryType();
            drm_lib_name = librarySelected.mDRMLibName;
            drm_api_name = librarySelected.mDRMApiName;

            String drm_file_path = getUserPath(getActivity());

            if (m_benableDRM && m_sdkPlayer != null) {
                long drmDuration = System.currentTimeMillis();
                String m_sConfigJSON = "{\"UUIDPrefix\":\"\"}";
                m_sdkPlayer.addConfiguration(m_sConfigJSON);
                m_sdkPlayer.setDRMLibrary(drm_lib_name, drm_api_name);
                m_sdkPlayer.setDRMFilePath(drm_file_path);
                String s;

                // DRM server address and port
                s = mFoMediaPlayerProperties.getDrmCasUrl() + ":" + mFoMediaPlayerProperties.getDrmCasPort();

                VOOSMPVerificationInfo serverInfo = new VOOSMPVerificationInfo();

                serverInfo.setDataFlag(1);
                serverInfo.setVerificationString(s);
                m_sdkPlayer.setDRMVerificationInfo(serverInfo);

                // The identifier is fetched only for the debug log; in this branch
                // getDrmUniqueIdentifier reads it from the existing static player unless running
                // on an emulator.
                String uniqueIdentifier = getDrmUniqueIdentifier(getActivity());
                logDebugData("DRM init took: " + (System.currentTimeMillis() - drmDuration) + " ms");
                logDebugData("DRM id: " + uniqueIdentifier);
                mDRMInitialized = true;
            } else {
                // Here the static player is null, so getDrmUniqueIdentifier initialises and
                // destroys a temporary player just to log an id.
                String uniqueIdentifier = getDrmUniqueIdentifier(getActivity());
                logDebugData("Missing DRM params in foMediaPlayerProperties. Encryption not enabled.");
                logDebugData("Error reason: DRM Url: " + mFoMediaPlayerProperties.getDrmCasUrl() + ", " + uniqueIdentifier);
            }
        }
    }

    /**
     * Finds the native library directory for SDK init. It tries dataDir/lib/ first and falls back
     * to nativeLibraryDir when that directory is missing or cannot be listed; the package-name
     * default survives only if the package lookup fails, and every result ends with a slash.
     */
    public static String getUserNativeLibPath(Context context) {
        String cpk = context.getPackageName();
        String strPath = "/data/data/" + cpk + "/lib/";
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(cpk, 0);
            strPath = p.applicationInfo.dataDir + "/lib/";
        } catch (PackageManager.NameNotFoundException mE) {
        }
        File f = new File(strPath);
        // listFiles returns null for a path that is not a readable directory, so both that case
        // and a missing path switch to nativeLibraryDir.
        if (!f.exists() || f.listFiles() == null) {
            try {
                PackageInfo p = context.getPackageManager().getPackageInfo(cpk, 0);
                strPath = p.applicationInfo.nativeLibraryDir + "/";
            } catch (PackageManager.NameNotFoundException mE) {
            }
        }
        return strPath;
    }

    /**
     * Returns the app data directory without a trailing slash. The default built from the package
     * name is kept only if the package manager cannot find this app's own package.
     */
    public static String getUserPath(Context context) {
        PackageManager m = context.getPackageManager();
        String cpk = context.getPackageName();
        String strPath = "/data/data/" + cpk;
        try {
            PackageInfo p = m.getPackageInfo(cpk, 0);
            strPath = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException mE) {
        }
        return strPath;
    }

    /**
     * Copies an asset into the data directory under desName, overwriting any existing file because
     * FileOutputStream truncates it. try-with-resources closes both streams; any IOException,
     * including a missing asset, is printed and swallowed, so callers cannot tell whether the copy
     * happened.
     */
    private static void copyfile(Context context, String filename, String desName) {
        try (InputStream inputStream = context.getAssets().open(filename)) {
            File newFile = new File(getUserPath(context) + "/" + desName);
            newFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                // Copies in 4096-byte chunks and writes only the b bytes each read returns. For a
                // 10000-byte asset this writes 4096, 4096 and then 1808 bytes before read returns
                // -1.
                byte[] buf = new byte[4096];
                int b;
                while ((b = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, b);
                }
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Debug text goes only to the registered callback, not to logcat. It is dropped when debug is
     * off or no callback is set.
     */
    private void logDebugData(String text) {
        if (mDebugEnabled && mFoMediaPlayerCallback != null) {
            mFoMediaPlayerCallback.onDebug(text);
        }
    }

    /**
     * Fetch subtitle data
     * Updates the private subtitle list
     * Call callback - onSubtitlesUpdated
     *
     * @param id - Internal id for debugging.
     */
    private void updateSubtitleData(int id) {
        // Builds a fresh list with one entry per SDK subtitle index, using the index as text for
        // the id and marking the entry whose index matches the playing asset's subtitle index as
        // selected.
        int nAssetCount = m_sdkPlayer.getSubtitleCount();
        int nAssetIndex;
        VOCommonPlayerAssetSelection.VOOSMPAssetProperty prop;
        int nPropertyCount;
        String strDescription = null;
        int nDefaultIndex = 0;
        FoMediaPlayerSubtitle foMediaPlayerSubtitle;

        List<FoMediaPlayerSubtitle> subtitleList = new ArrayList<FoMediaPlayerSubtitle>();
        int subtitleSelectedIndex;

        if (nAssetCount == 0) {
            subtitleList = new ArrayList<FoMediaPlayerSubtitle>();
            subtitleSelectedIndex = -1;
        } else {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex asset = m_sdkPlayer.getPlayingAsset();
            subtitleSelectedIndex = asset.getSubtitleIndex();
            for (nAssetIndex = 0; nAssetIndex < nAssetCount; nAssetIndex++) {
                prop = m_sdkPlayer.getSubtitleProperty(nAssetIndex);
                nPropertyCount = prop.getPropertyCount();
                // Entries without properties are named 0, 1, 2 in order, and others take property
                // value 1. For three subtitles where only the second has properties, the names are
                // 0, that value, and 1.
                if (nPropertyCount == 0) {
                    strDescription = Integer.toString(nDefaultIndex);
                    nDefaultIndex++;
                } else {
                    strDescription = (String) prop.getValue(1);
                }

                foMediaPlayerSubtitle = new FoMediaPlayerSubtitle(strDescription, nAssetIndex == subtitleSelectedIndex, nAssetIndex + "", strDescription);
                subtitleList.add(foMediaPlayerSubtitle);
            }
        }

        // A change is flagged when the old list is null, when the new list is empty but the old
        // one was not, or when any new entry is missing from the old list by
        // FoMediaPlayerSubtitle.equals. A new list that is a smaller non-empty subset of the old
        // one is not flagged.
        boolean changes = false;
        if (mSubtitles == null) {
            changes = true;
        } else {
            if (subtitleList.isEmpty() && !mSubtitles.isEmpty()) {
                changes = true;
            }
        }
        //Check if there is any differemces in the two lists
        for (int i = 0; i < subtitleList.size(); i++) {
            FoMediaPlayerSubtitle subtitle = subtitleList.get(i);
            if (mSubtitles != null && !mSubtitles.contains(subtitle)) {
                changes = true;
            }
        }
        if (changes) {
            mSubtitles = subtitleList;
            mSubtitlesSelectedIndex = subtitleSelectedIndex;
        }

        // The callback fires only when a change was flagged, and it receives the stored list and
        // index.
        if (mFoMediaPlayerCallback != null && changes) {
            mFoMediaPlayerCallback.onSubtitlesUpdated(mSubtitles, mSubtitlesSelectedIndex);
        }
    }

    /**
     * Maps the video decoder setting to an SDK flag: 3 gives hardware auto-select; 2 gives
     * software below API 14, IOMX on API 14 to 16, and MediaCodec above 16; 1 or any other value
     * gives software. For example, setting 2 on API 18 yields the MediaCodec flag.
     */
    private int getVideoDecoderType() {
        if (mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() == 3) {
            return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue();
        } else if (mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() == 2) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue();
            } else {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
            }
        } else if (mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() == 1) {
            return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        } else {
            // Default choice is the software decoder for android.
            return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        }
    }

    /**
     * Same mapping for audio, except setting 3 also gives the software audio decoder. play
     * combines the result with the video flag using bitwise OR.
     */
    private int getAudioDecoderType() {
        if (mFoMediaPlayerProperties.getFoMediaPlayerAudioDecoder() == 3) {
            return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
        } else if (mFoMediaPlayerProperties.getFoMediaPlayerAudioDecoder() == 2) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_IOMX.getValue();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            } else {
                return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
            }
        } else if (mFoMediaPlayerProperties.getFoMediaPlayerAudioDecoder() == 1) {
            return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
        } else {
            // Default choice is the software decoder for android.
            return VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
        }
    }

    /**
     * Seeks only while a surface is attached and the player exists, but always clears the pending
     * position so OPEN_FINISHED cannot apply it again.
     */
    private void setPlayerPosition(long mSec) {
        if (mPlayerInitialized && m_sdkPlayer != null) {
            m_sdkPlayer.setPosition(mSec);
        }
        mPositionOnStreamOpened = null;
    }

    /**
     * Implement FoMediaPlayer interface
     */
    @Override // FoMediaPlayer
    public void play(String url) {
        // DRM is applied before the open so the settings are on the player that open uses. If the
        // player did not exist yet, setDRM leaves the flag false and the next play tries again.
        if (!mDRMInitialized) {
            setDRM();
        }

        Log.e(TAG, "mPlayCalledWaitForStreamOpened: " + mPlayCalledWaitForStreamOpened + " Play: " + url + ", m_sdkPlayer != null: " + (m_sdkPlayer != null));

        // Discards any seek stored for the previous stream and starts the waiting state that
        // setPosition and OPEN_FINISHED rely on. This happens even when the call is then dropped
        // by the throttle or the player is null.
        mPositionOnStreamOpened = null;
        mPlayCalledWaitForStreamOpened = true;


        if (m_sdkPlayer != null) {
            // Ignore play calls that come within DELTA_CHANNEL_SHIFT ms of the previous one
            if (sPlayBackMinimumDelta + DELTA_CHANNEL_SHIFT < System.currentTimeMillis()) {
                // The timestamp moves only for accepted calls. With calls every 30 ms starting at
                // time 0, those at 0, 60 and 120 pass and the ones in between are dropped.
                sPlayBackMinimumDelta = System.currentTimeMillis();

                // Live DVR positioning is turned off, the overlay is shown until the first frame
                // renders, and the previous stream is stopped and closed before the new open.
                m_sdkPlayer.enableLiveStreamingDVRPosition(false);
                setCanvasHideLayerVisibility(true);
                m_sdkPlayer.stop();
                m_sdkPlayer.close();

                Log.e(TAG, "MediaPlayer stopped. Starting playback of the new stream...");
                VOOSMPType.VO_OSMP_RETURN_CODE nRet;
                VOOSMPType.VO_OSMP_SRC_FLAG eSourceFlag;
                VOOSMPType.VO_OSMP_SRC_FORMAT format;

                mDebugPlayDurationTimestamp = System.currentTimeMillis();
                VOOSMPOpenParam openParam = new VOOSMPOpenParam();
                int videoDecoderType = getVideoDecoderType();
                int audioDecoderType = getAudioDecoderType();

                Log.e(TAG, "Decoder types: Audio " + mFoMediaPlayerProperties.getFoMediaPlayerAudioDecoder() + " (" + audioDecoderType + "), Video " + mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() + " (" + videoDecoderType + ")");
                // Video and audio decoder flags are combined with bitwise OR into the single
                // decoder type that open receives.
                openParam.setDecoderType(videoDecoderType | audioDecoderType);

                format = VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
                // With the async flag, open returns at once; start, the pending seek and subtitle
                // listing wait for VO_OSMP_SRC_CB_OPEN_FINISHED.
                eSourceFlag = VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
                nRet = m_sdkPlayer.open(url, eSourceFlag, format, openParam);

                // onPlaybackStarted is sent whether or not open succeeded; on failure,
                // onPlayerError and onPlaybackStopped follow it.
                if (mFoMediaPlayerCallback != null) {
                    mFoMediaPlayerCallback.onPlaybackStarted();
                }

                if (nRet == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                    Log.e(TAG, "MediaPlayer is Opened (Async Open).");
                    if (mFoMediaPlayerCallback != null) {
                        // Buffering 0 marks the start of the async open; OPEN_FINISHED later sends
                        // onPlayerBufferingEnded.
                        mFoMediaPlayerCallback.onPlayerBuffering(0);
                    }
                } else {
                    Log.e(TAG, "Mediaplayer failed.");
                    if (mFoMediaPlayerCallback != null) {
                        mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.IO_EXCEPTION, "Play failure");
                        mFoMediaPlayerCallback.onPlaybackStopped();
                    }
                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();
                }
            }
        }
    }

    @Override
    public void play(int resId) {
        // Only resets the subtitle state, so getSubtitles returns an empty list; nothing is
        // played.
        mSubtitles = new ArrayList<FoMediaPlayerSubtitle>();
        mSubtitlesSelectedIndex = -1;

        Log.e(TAG, "Playback of local resources is not implemented for the TelviNex player");
    }

    @Override
    public boolean pause() {
        boolean pauseSuccess = false;

        // Returns true only when a surface is attached and the SDK says the stream can be paused;
        // otherwise it returns false without a callback.
        if (mPlayerInitialized && m_sdkPlayer != null) {
            if (m_sdkPlayer.canBePaused()) {
                m_sdkPlayer.pause();
                pauseSuccess = true;

                if (mFoMediaPlayerCallback != null) {
                    mFoMediaPlayerCallback.onPlaybackPaused();
                }
            }
        }

        return pauseSuccess;
    }

    @Override
    public void stop() {
        // stop leaves the stream open in the SDK, with no close, and shows the overlay; play
        // closes the stream before opening the next one.
        if (m_sdkPlayer != null) {
            m_sdkPlayer.stop();
            setCanvasHideLayerVisibility(true);
            if (mFoMediaPlayerCallback != null) {
                mFoMediaPlayerCallback.onPlaybackStopped();
            }
        }
    }

    // Set full screen
    @Override
    public void fullscreen() {
        // Fills the screen: resets the origin, takes the current screen size or the startup size
        // when the activity is gone, removes the container padding and lets the inner view match
        // its parent.
        mX = 0;
        mY = 0;
        int[] sizes = mPlayerService.getScreenSize(getActivity());
        if (sizes == null) {
            Log.e(TAG, "Could not fetch screen size - parent activity is null");
            sizes = mDefaultScreenSize;
        }
        mWidth = sizes[0];
        mHeight = sizes[1];

        Log.e(TAG, "fullscreen: " + mX + ", y:" + mY + ", width: " + mWidth + ", height: " + mHeight + ", m_nVideoWidth: " + m_nVideoWidth + ", m_nVideoHeight: " + m_nVideoHeight);
        mContainerFrameLayoutView.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainerRelativeView.setLayoutParams(flp);

        if (m_sdkPlayer != null) {
            m_sdkPlayer.setViewSize(mWidth, mHeight);
        }
    }

    @Override
    public void setVideo(int x, int y, int width, int height) {
        // Stores the caller's rectangle for getVideoViewSize and setTvFormat, then positions the
        // inner view by padding the outer frame by x and y.
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;

        // Never use a top padding of zero
        if (y == 0) {
            // Only the padding uses the changed value, so setVideo(10, 0, 640, 360) stores y as 0
            // but pads by 10 on the left and 1 on top.
            y = 1;
        }

        // Before onCreateView the container views are null, so only the stored rectangle changes
        // and the SDK is not resized.
        if (mContainerFrameLayoutView != null) {
            mContainerFrameLayoutView.setPadding(x, y, 0, 0);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
            mContainerRelativeView.setLayoutParams(flp);
            if (m_sdkPlayer != null) {
                m_sdkPlayer.setViewSize(width, height);
            }
        }
    }

    @Override
    public Rect getVideoViewSize() {
        // The stored values go into the Rect's left, top, right and bottom slots in that order, so
        // right holds the width and bottom the height.
        return new Rect(mX, mY, mWidth, mHeight);
    }

    @Override
    public void registerFoMediaPlayerCallbackListener(FoMediaPlayerCallback foMediaPlayerCallback) {
        // Only one callback is held: registering replaces the previous one, and onDestroy clears
        // it.
        mFoMediaPlayerCallback = foMediaPlayerCallback;
    }

    @Override
    public void unregisterFoMediaPlayerCallbackListener() {
        mFoMediaPlayerCallback = null;
    }

    @Override
    public String getFoPlayerVersion() {
        // Fallback returned when no properties or no version string were supplied.
        String version = "ANDROID_VO_1.0.0";
        if (mFoMediaPlayerProperties != null && mFoMediaPlayerProperties.getFoPlayerVersion() != null) {
            version = mFoMediaPlayerProperties.getFoPlayerVersion();
        }

        return version;
    }

    @Override
    public String getPlayerVersion() {
        return "Evlazo_Verimatrix_V3.26.0_B105020"; // TODO: Not hardcoded
    }

    @Override
    public String getDrmUniqueIdentifier(Context context) {
        String drmId;
        Log.d(TAG, "Build model: " + Build.MODEL);
        // Emulators are detected by substrings of Build.MODEL and get a fixed placeholder id
        // without touching the SDK.
        if (Build.MODEL.contains("sdk") || Build.MODEL.contains("Emulator")) {
            Log.e(TAG, "Runs in emulator! - generating fake DRM id");
            drmId = "emulator_drm_identifier";
        } else if (m_sdkPlayer != null) {
            drmId = m_sdkPlayer.getDRMUniqueIdentifier();
            Log.e(TAG, "DRM Unique ID: " + drmId);
        } else {
            // With no static player yet, a temporary one is initialised just to read the id and
            // then destroyed; if its init fails, the fixed NOT_INITIALIZED_IN_CLIENT string is
            // returned.
            VOCommonPlayer tmpPlayer = new VOCommonPlayerImpl();

            VOOSMPType.VO_OSMP_RETURN_CODE nRet;
            VOOSMPType.VO_OSMP_PLAYER_ENGINE eEngineType = VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
            VOOSMPInitParam init = new VOOSMPInitParam();
            String apkPath = getUserNativeLibPath(context);

            init.setContext(context);
            init.setLibraryPath(apkPath);

            nRet = tmpPlayer.init(eEngineType, init);

            if (nRet == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.e(TAG, "SDK player is null " + tmpPlayer.getDRMUniqueIdentifier());
                drmId = tmpPlayer.getDRMUniqueIdentifier();
                tmpPlayer.destroy();
            } else {
                drmId = "NOT_INITIALIZED_IN_CLIENT";
            }
        }

        return drmId;
    }

    @Override
    public void setStreamingProfile(FoMediaPlayerStreamingProfile streamingProfile) {
        // Only logs; the profile read in surfaceCreated stays in effect.
        Log.e(TAG, "Set Streaming profile not implemented!");
    }

    @Override
    public FoMediaPlayerStreamingProfile getStreamingProfile() {
        return mFoMediaPlayerStreamingProfile;
    }

    @Override
    public boolean isPlayerInitialized() {
        return mPlayerInitialized;
    }

    @Override
    public void resume() {
        if (mPlayerInitialized && m_sdkPlayer != null) {
            Log.e(TAG, "START");

            // onPlaybackStarted is sent only when start succeeds; without a surface or a player
            // the call only logs.
            if (m_sdkPlayer.start() == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                if (mFoMediaPlayerCallback != null) {
                    mFoMediaPlayerCallback.onPlaybackStarted();
                }
            }
        } else {
            Log.e(TAG, "NOT START " + mPlayerInitialized + " " + (m_sdkPlayer != null));
        }
    }

    @Override
    public boolean isTimeshiftSupported() {
        return false;
    }

    @Override
    public long getDuration() {
        // -1 means no surface or no player; otherwise the SDK value is returned unchanged.
        return mPlayerInitialized && m_sdkPlayer != null ? m_sdkPlayer.getDuration() : -1;
    }

    @Override
    public long getPosition() {
        // Same -1 rule as getDuration.
        return mPlayerInitialized && m_sdkPlayer != null ? m_sdkPlayer.getPosition() : -1;
    }

    @Override
    public void setPosition(long mSec) {
        // While an async open is pending, the position is saved for the OPEN_FINISHED branch and
        // the latest call wins. Otherwise the seek runs only when the SDK reports playing or
        // paused, and is ignored in any other state.
        if (mPlayCalledWaitForStreamOpened) {
            Log.d(TAG, "setPosition Play is called and is currently in process - do not allow setposition before stream is opened (or failed) Save the position to change to, as soon as the stream is opened");
            logDebugData("Set position (" + mSec + "). Wait for VO_OSMP_SRC_CB_OPEN_FINISHED");
            mPositionOnStreamOpened = mSec;
        } else if (isPlaying() || isPaused()) {
            Log.d(TAG, "setPosition Play is not called. Set player position immediately since we already are playing or paused");
            logDebugData("Set position (" + mSec + ")");
            setPlayerPosition(mSec);
        }
    }

    @Override
    public void debug(boolean enable) {
        // Affects only the onDebug messages; logcat output is the same either way.
        mDebugEnabled = enable;
    }

    @Override
    public List<FoMediaPlayerSubtitle> getSubtitles() {
        // Returns the stored list itself, last replaced by updateSubtitleData or play(int); it
        // starts empty.
        return mSubtitles;
    }

    @Override
    public boolean setSubtitles(FoMediaPlayerSubtitle foMediaPlayerSubtitle) {
        if (foMediaPlayerSubtitle != null) {
            // The id is the SDK index as text, as updateSubtitleData writes it, so an id that is
            // not an integer makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(foMediaPlayerSubtitle.getId());
            if (m_sdkPlayer != null && m_sdkPlayer.isSubtitleAvailable(index)) {
                m_sdkPlayer.selectSubtitle(index);
                // The selection is followed by commitSelection, the same pair that setAudioTrack
                // and enableSubtitles use.
                m_sdkPlayer.commitSelection();

                return true;
            }
        }

        return false;
    }

    @Override
    public void enableSubtitles(boolean enable) {
        if (m_sdkPlayer != null) {
            Log.d(TAG, "EnableSubtitles: " + enable);

            // Disabling also resets the parameters and selects index -1 so no subtitle shows;
            // enabling only resets the parameters, leaving the SDK's default choice.
            m_sdkPlayer.enableSubtitle(enable);
            if (!enable) {
                // Show nothing
                m_sdkPlayer.resetSubtitleParameter();
                m_sdkPlayer.selectSubtitle(-1);
                m_sdkPlayer.commitSelection();
            } else {
                // Show default
                m_sdkPlayer.resetSubtitleParameter();
            }
        }
    }

    @Override
    public boolean setAudioTrack(FoMediaPlayerAudioTrack foMediaPlayerAudioTrack) {
        if (foMediaPlayerAudioTrack != null) {

            // The id is the index string built by getAudioTracks; a non-numeric id throws
            // NumberFormatException.
            int index = Integer.parseInt(foMediaPlayerAudioTrack.getId());
            if (m_sdkPlayer != null && m_sdkPlayer.isAudioAvailable(index)) {
                m_sdkPlayer.selectAudio(index);
                m_sdkPlayer.commitSelection();
                return true;
            }
        }

        return false;
    }

    @Override
    public List<FoMediaPlayerAudioTrack> getAudioTracks() {
        // Audio tracks are not cached: each call queries the SDK and returns an empty list when
        // there is no player or no track. Names follow the subtitle rule of property value 1, or
        // 0, 1, 2 for tracks without properties.
        int nAssetCount = m_sdkPlayer != null ? m_sdkPlayer.getAudioCount() : 0;
        int nAssetIndex;
        VOCommonPlayerAssetSelection.VOOSMPAssetProperty prop;
        int nPropertyCount;
        String strDescription = null;
        int nDefaultIndex = 0;
        FoMediaPlayerAudioTrack foMediaPlayerAudioTrack;

        List<FoMediaPlayerAudioTrack> audioList = new ArrayList<FoMediaPlayerAudioTrack>();

        if (nAssetCount == 0) {
            audioList = new ArrayList<FoMediaPlayerAudioTrack>();
        } else {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex asset = m_sdkPlayer.getPlayingAsset();
            int audioSelectedIndex = asset.getAudioIndex();
            for (nAssetIndex = 0; nAssetIndex < nAssetCount; nAssetIndex++) {
                prop = m_sdkPlayer.getAudioProperty(nAssetIndex);
                nPropertyCount = prop.getPropertyCount();
                if (nPropertyCount == 0) {
                    strDescription = Integer.toString(nDefaultIndex);
                    nDefaultIndex++;
                } else {
                    strDescription = (String) prop.getValue(1);
                }

                foMediaPlayerAudioTrack = new FoMediaPlayerAudioTrack(strDescription, nAssetIndex == audioSelectedIndex, nAssetIndex + "", strDescription);
                audioList.add(foMediaPlayerAudioTrack);
            }
        }

        return audioList;
    }

    @Override
    public boolean isSubtitlesSupported() {
        return true;
    }

    @Override
    public boolean isAudioTracksSupported() {
        return true;
    }

    @Override
    public void setTvFormat(FoMediaPlayerTVFormat format) {
        if (m_sdkPlayer != null) {
            Rect rect = new Rect();
            // The zoom rectangle uses the stored x, y, width and height in the same slot order as
            // getVideoViewSize.
            rect.set(mX, mY, mWidth, mHeight);

            // LETTERBOX and any unlisted format use letterbox; CENTER_CUT_OUT maps to pan-and-scan
            // and STRETCHED to fit-window.
            switch (format) {
                case LETTERBOX:
                    m_sdkPlayer.setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX, rect);
                    break;

                case CENTER_CUT_OUT:
                    m_sdkPlayer.setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN, rect);
                    break;

                case STRETCHED:
                    m_sdkPlayer.setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_FITWINDOW, rect);
                    break;

                default:
                    m_sdkPlayer.setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX, rect);
                    break;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Queries the SDK state on each call and gives false when the player is null; setPosition
        // relies on this and isPaused once the open has finished.
        return m_sdkPlayer != null && m_sdkPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return m_sdkPlayer != null && m_sdkPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
    }

    @Override
    public void setExternalSubtitlePath(String path) {
        if (m_sdkPlayer != null) {
            // Subtitles are switched on first, which also resets their parameters, before the
            // external path is passed to the SDK.
            enableSubtitles(true);
            m_sdkPlayer.setSubtitlePath(path);
        }
    }

    @Override
    public void setMetadata(FoMediaPlayerMetadata foMediaPlayerMetadata, String metadata) {
    }
}
