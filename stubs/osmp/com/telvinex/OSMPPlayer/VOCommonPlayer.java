/*
 * Stand-in for the player SDK (a renderer that can't be had here): the player, with only the
 * calls the project makes. VOCommonPlayerImpl does the work. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

import android.graphics.Rect;
import android.view.SurfaceView;

public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

    VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam);

    VOOSMPType.VO_OSMP_RETURN_CODE destroy();

    VOOSMPType.VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String filePath);

    VOOSMPType.VO_OSMP_RETURN_CODE setLicenseFilePath(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE setView(SurfaceView view);

    VOOSMPType.VO_OSMP_RETURN_CODE setViewSize(int width, int height);

    VOOSMPType.VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio);

    VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VOOSMPType.VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VOOSMPType.VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect rect);

    /** With VO_OSMP_FLAG_SRC_OPEN_ASYNC the result arrives as VO_OSMP_SRC_CB_OPEN_FINISHED. */
    VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam);

    VOOSMPType.VO_OSMP_RETURN_CODE start();

    VOOSMPType.VO_OSMP_RETURN_CODE pause();

    VOOSMPType.VO_OSMP_RETURN_CODE stop();

    VOOSMPType.VO_OSMP_RETURN_CODE close();

    VOOSMPType.VO_OSMP_STATE getPlayerState();

    boolean canBePaused();

    /** @return the new position in ms */
    long setPosition(long msec);

    long getPosition();

    /** 0 for a live stream. */
    long getDuration();

    VOOSMPType.VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE resetSubtitleParameter();

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitlePath(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE addConfiguration(String json);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

    String getDRMUniqueIdentifier();
}
