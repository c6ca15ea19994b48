/*
 * Declares everything a host supplies to the portal fragment: playback control and position,
 * device details and stored key/value settings, menus, online or offline portal loading,
 * downloads, scheduled notifications, casting, audio tracks and subtitles. Its player calls use
 * the track and subtitle types of FoMediaPlayer, and its notification calls use the same
 * Notification model that NotificationReceiver reads from a broadcast.
 */
package com.evlazo.android.service;

import android.view.MotionEvent;
import android.view.View;

import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;

import java.util.List;

public interface OnWidgetPortalFragmentListener {
    void onWidgetPortalFragmentPlay(String URI);

    void onWidgetPortalFragmentPause();

    /**
     * Unlike FoMediaPlayer.resume, this takes a position in milliseconds.
     */
    void onWidgetPortalFragmentResume(long milliseconds);

    void onWidgetPortalFragmentStop();

    void onWidgetPortalFragmentSetPosition(long milliseconds);

    /**
     * Position and duration are returned as long, the same type the setters take as milliseconds.
     */
    long onWidgetPortalFragmentGetPosition();

    long onWidgetPortalFragmentGetDuration();

    /**
     * The casting and download manager versions are returned as long numbers.
     */
    long onWidgetPortalGetCastingManagerVersion();

    long onWidgetPortalGetDownloadManagerVersion();

    String onWidgetPortalFragmentGetName();

    String onWidgetPortalFragmentGetSerial();

    String onWidgetPortalFragmentGetMacAddress();

    String onWidgetPortalFragmentGetTypeDetail();

    String onWidgetPortalFragmentGetWebloginPassword();

    /**
     * The caller passes the fallback value together with the key.
     */
    String onWidgetPortalFragmentGetValue(String key, String defaultValue);

    void onWidgetPortalFragmentSetValue(String key, String value);

    ConnectionType onWidgetPortalGetConnectionType();

    void onWidgetPortalFragmentFinishActivity();

    void onWidgetPortalFragmentOpenDebugSettings();

    boolean onWidgetPortalFragmentIsPlaying();

    void onWidgetPortalFragmentOnPortalLoaded();

    boolean onWidgetPortalFragmentOnTouch(View v, MotionEvent event);

    /**
     * The reload and isLoadingExternalContent flags arrive as Strings, not booleans, so an
     * implementation has to interpret their text.
     */
    void onWidgetPortalFragmentLoadExternalUri(String uri, String reload, String isLoadingExternalContent);

    List<FoMediaPlayerAudioTrack> onWidgetPortalFragmentGetAudioTracks();

    List<FoMediaPlayerSubtitle> onWidgetPortalFragmentGetSubtitles();

    void onWidgetPortalFragmentSetExternalSubtitlePath(String path);

    /**
     * Audio and subtitle selection by language both take extra post data and report success as a
     * boolean.
     */
    boolean onWidgetPortalFragmentSetAudioLanguage(String language, String postData);

    boolean onWidgetPortalFragmentSetClosedCaption(String language);

    boolean onWidgetPortalFragmentSetSubtitleLanguage(String language, String postData);

    /**
     * This overload selects by a FoMediaPlayerSubtitle object, the element type of the list from
     * onWidgetPortalFragmentGetSubtitles.
     */
    boolean onWidgetPortalFragmentSetSubtitleLanguage(FoMediaPlayerSubtitle foMediaPlayerSubtitle);

    void onWidgetPortalFragmentSubtitleEnable(boolean isSubtitlesEnabled);

    void onWidgetPortalFragmentShowMenu();

    void onWidgetPortalFragmentHideMenu();

    void onWidgetPortalFragmentShowNavigationMenu();

    void onWidgetPortalFragmentHideNavigationMenu();

    void onWidgetPortalFragmentSendMediaInfo(String mediaInfo);

    void onWidgetPortalSetMetadata(String metadata);

    boolean onWidgetPortalFragmentAudioTracksSupported();

    boolean onWidgetPortalFragmentSubtitlesSupported();

    /**
     * The error is given as an int HTTP code plus a text message.
     */
    void onWidgetPortalFragmentError(int httpErrorCode, String errorMessage);

    /**
     * Takes the same four int parameters as FoMediaPlayer.setVideo.
     */
    void onWidgetPortalFragmentSetVideo(int x, int y, int width, int height);

    void onWidgetPortalFragmentSetOrientation(String orientation, boolean reload);

    boolean onWidgetPortalIsOnline();

    void onWidgetPortalLoadOnlinePortal();

    void onWidgetPortalLoadOfflinePortal();

    void onWidgetPortalFragmentFullScreen();

    List<Download> onWidgetPortalListDownloads();

    boolean onWidgetPortalFragmentSupportsNotifications();

    List<Notification> onWidgetPortalFragmentListNotification();

    void onWidgetPortalFragmentScheduleNotification(Notification notification);

    /**
     * A notification is checked by a key id but cancelled by an event id, both Strings.
     */
    boolean onWidgetPortalFragmentHasNotification(String KeyId);

    void onWidgetPortalFragmentCancelNotification(String eventId);

    /**
     * Takes a Download and returns a Download, while delete and update return nothing.
     */
    Download onWidgetPortalStartDownload(Download download);

    void onWidgetPortalDeleteDownload(Download download);

    void onWidgetPortalUpdateDownload(Download download);

    CastingSession onWidgetPortalFragmentGetCastingSession();

    List<CastingDevice> onWidgetPortalFragmentGetAvailableCastingDevices();

    CastingDevice onWidgetPortalFragmentGetCastingDevice();

    CastingConnectionState onWidgetPortalFragmentGetCastingConnectionState();

    /**
     * A device is chosen by its String id, with a flag for audio only.
     */
    void onWidgetPortalFragmentConnectToCastingDevice(String id, boolean onlyAudio);

    void onWidgetPortalFragmentDisconnectFromCastingDevice();

    String onWidgetPortalFragmentGetOTTNetworkID();

}
