/*
 * Stand-in for the player SDK (a renderer that can't be had here): a player that renders
 * nothing. It keeps what it is given (view, sizes, zoom, subtitle and DRM settings), keeps
 * state and a position clock, and answers the project's VOOSAnalytics reports.
 * open() answers on the main looper: a stream URL that is a file on this machine is read as an
 * HLS playlist (its #EXT-X-MEDIA audio and subtitle entries become the assets, #EXTINF sums the
 * duration); any other URL opens with no assets and duration 0 (live). See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VOCommonPlayerImpl implements VOCommonPlayer {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    final VOCommonPlayerJNI mJNI = new VOCommonPlayerJNI();
    private VOOSAnalytics mAnalytics;
    private Context mContext;
    private String mLibraryPath;
    private boolean mInitialized;
    private VOCommonPlayerListener mListener;

    private String mCapabilityFile;
    private String mLicensePath;
    private SurfaceView mView;
    private int mViewWidth;
    private int mViewHeight;
    private VOOSMPType.VO_OSMP_ASPECT_RATIO mAspectRatio;
    private VOOSMPType.VO_OSMP_ZOOM_MODE mZoomMode;
    private Rect mZoomRect;
    private boolean mDVRPosition;
    private boolean mSubtitleEnabled;
    private String mSubtitlePath;
    private String mConfiguration;
    private String mDRMLibName;
    private String mDRMApiName;
    private String mDRMFilePath;
    private int mDRMDataFlag;
    private String mDRMVerification;

    private String mUrl;
    private int mDecoderType;
    private boolean mOpened;
    private VO_OSMP_STATE mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
    private long mPositionBase;
    private long mClockStart;
    private long mDuration;
    private List<Asset> mAudios = new ArrayList<Asset>();
    private List<Asset> mSubtitles = new ArrayList<Asset>();
    private int mAudioIndex = -1;
    private int mSubtitleIndex = -1;
    private int mSelectedAudio = -1;
    private int mSelectedSubtitle = -1;

    /** One audio or subtitle asset: no properties when it has no name, else {language, name}. */
    private static class Asset implements VOOSMPAssetProperty {
        private final List<Object> mValues;

        Asset(List<Object> values) {
            mValues = values;
        }

        @Override
        public int getPropertyCount() {
            return mValues.size();
        }

        @Override
        public Object getValue(int index) {
            return mValues.get(index);
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
        mContext = initParam.getContext();
        mLibraryPath = initParam.getLibraryPath();
        mAnalytics = new VOOSAnalytics();
        mAnalytics.Init(mJNI, mContext);
        mAnalytics.FirstReport();
        mAnalytics.start();
        mInitialized = true;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        close();
        if (mAnalytics != null) {
            mAnalytics.Uninit();
            mAnalytics = null;
        }
        mInitialized = false;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String filePath) {
        mCapabilityFile = filePath;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setLicenseFilePath(String path) {
        mLicensePath = path;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setView(SurfaceView view) {
        mView = view;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio) {
        mAspectRatio = ratio;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        mListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect rect) {
        mZoomMode = mode;
        mZoomRect = rect;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam) {
        if (!mInitialized) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
        }
        if (url == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        close();
        mUrl = url;
        mDecoderType = openParam != null ? openParam.getDecoderType() : 0;
        final String openUrl = url;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finishOpen(openUrl);
            }
        });
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Reads the stream (a local playlist only) and reports how the open ended. */
    private void finishOpen(String url) {
        File file = null;
        if (url.startsWith("file:")) {
            file = new File(Uri.parse(url).getPath());
        } else if (url.startsWith("/")) {
            file = new File(url);
        }
        if (file != null) {
            List<String> lines = new ArrayList<String>();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                report(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DOWNLOAD_FAIL, 0, 0);
                return;
            }
            if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
                report(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR, 0, 0);
                return;
            }
            parsePlaylist(lines);
        }
        mOpened = true;
        report(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue(), 0);
    }

    private void parsePlaylist(List<String> lines) {
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = new HashMap<String, String>();
                Matcher matcher = ATTRIBUTE.matcher(line.substring("#EXT-X-MEDIA:".length()));
                while (matcher.find()) {
                    attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
                }
                List<Object> values = Collections.emptyList();
                if (attributes.containsKey("NAME")) {
                    String language = attributes.containsKey("LANGUAGE") ? attributes.get("LANGUAGE") : "";
                    values = new ArrayList<Object>();
                    values.add(language);
                    values.add(attributes.get("NAME"));
                }
                List<Asset> assets = "AUDIO".equals(attributes.get("TYPE")) ? mAudios
                        : "SUBTITLES".equals(attributes.get("TYPE")) ? mSubtitles : null;
                if (assets != null) {
                    if ("YES".equals(attributes.get("DEFAULT"))) {
                        if (assets == mAudios) {
                            mAudioIndex = assets.size();
                        } else {
                            mSubtitleIndex = assets.size();
                        }
                    }
                    assets.add(new Asset(values));
                }
            }
        }
        if (mAudioIndex < 0 && !mAudios.isEmpty()) {
            mAudioIndex = 0;
        }
        mSelectedAudio = mAudioIndex;
        mSelectedSubtitle = mSubtitleIndex;
        mDuration = Math.round(seconds * 1000);
    }

    private void report(VO_OSMP_CB_EVENT_ID id, int param1, int param2) {
        if (mListener != null) {
            mListener.onVOEvent(id, param1, param2, null);
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (!mOpened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            boolean fromStopped = mState == VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
            mState = VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
            mClockStart = SystemClock.uptimeMillis();
            if (fromStopped) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0, 0);
                    }
                });
            }
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            mPositionBase = getPosition();
            mState = VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
        }
        return mState == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        mPositionBase = 0;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        mHandler.removeCallbacksAndMessages(null);
        stop();
        mUrl = null;
        mOpened = false;
        mDuration = 0;
        mAudios = new ArrayList<Asset>();
        mSubtitles = new ArrayList<Asset>();
        mAudioIndex = -1;
        mSubtitleIndex = -1;
        mSelectedAudio = -1;
        mSelectedSubtitle = -1;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_STATE getPlayerState() {
        return mState;
    }

    @Override
    public boolean canBePaused() {
        return mOpened;
    }

    @Override
    public long setPosition(long msec) {
        mPositionBase = msec;
        mClockStart = SystemClock.uptimeMillis();
        return msec;
    }

    @Override
    public long getPosition() {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return mPositionBase + SystemClock.uptimeMillis() - mClockStart;
        }
        return mPositionBase;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable) {
        mDVRPosition = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public int getAudioCount() {
        return mAudios.size();
    }

    @Override
    public int getSubtitleCount() {
        return mSubtitles.size();
    }

    @Override
    public VOOSMPAssetProperty getAudioProperty(int index) {
        return isAudioAvailable(index) ? mAudios.get(index) : null;
    }

    @Override
    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        return isSubtitleAvailable(index) ? mSubtitles.get(index) : null;
    }

    @Override
    public boolean isAudioAvailable(int index) {
        return index >= 0 && index < mAudios.size();
    }

    @Override
    public boolean isSubtitleAvailable(int index) {
        return index >= 0 && index < mSubtitles.size();
    }

    @Override
    public VO_OSMP_RETURN_CODE selectAudio(int index) {
        if (!isAudioAvailable(index)) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_PARAMID;
        }
        mSelectedAudio = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        if (index != -1 && !isSubtitleAvailable(index)) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_PARAMID;
        }
        mSelectedSubtitle = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE commitSelection() {
        mAudioIndex = mSelectedAudio;
        mSubtitleIndex = mSelectedSubtitle;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPAssetIndex getPlayingAsset() {
        final int audioIndex = mAudioIndex;
        final int subtitleIndex = mSubtitleIndex;
        return new VOOSMPAssetIndex() {
            @Override
            public int getAudioIndex() {
                return audioIndex;
            }

            @Override
            public int getSubtitleIndex() {
                return subtitleIndex;
            }
        };
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        mSubtitleEnabled = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE resetSubtitleParameter() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitlePath(String path) {
        mSubtitlePath = path;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE addConfiguration(String json) {
        mConfiguration = json;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
        mDRMLibName = libName;
        mDRMApiName = apiName;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        mDRMFilePath = path;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        mDRMDataFlag = info.getDataFlag();
        mDRMVerification = info.getVerificationString();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public String getDRMUniqueIdentifier() {
        return mContext != null ? new VOOSUniqID(mContext).getDeviceUUIDString() : null;
    }
}
