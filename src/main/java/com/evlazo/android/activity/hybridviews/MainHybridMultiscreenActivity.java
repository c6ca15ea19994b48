/*
 * Hosts two fragments: a web portal that drives everything through listener callbacks, and a media
 * player whose events flow back to the portal as numeric states with duration and position. Portal
 * calls fan out to the player, to the download, notification, user and app services, to the shared
 * cast network and to the window's system UI flags; replies are returned directly or posted
 * through the portal fragment. onCreate builds the services before resolving the portal URL, and
 * onResume starts the listeners, heartbeat, update service and cast discovery that onPause stops
 * again. mCurrentUrl and mPlayOnConnect carry the playing stream over to a cast receiver when a
 * connection completes.
 */
package com.evlazo.android.activity.hybridviews;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.DebugSettingActivity;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.model.ApplicationServiceAccess;
import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.Analytics;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.DownloadService;
import com.evlazo.android.fokusonlibrary.service.NotificationService;
import com.evlazo.android.fokusonlibrary.service.PortalWidgetService;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.android.fragment.ErrorFragment;
import com.evlazo.android.fragment.WidgetPortalMultiscreenFragment;
import com.evlazo.android.service.AnalyticsImpl;
import com.evlazo.android.service.DialogService;
import com.evlazo.android.service.NotificationReceiver;
import com.evlazo.android.service.OnWidgetPortalFragmentListener;
import com.evlazo.caststub.CastNetwork;
import com.evlazo.caststub.CastReceiver;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The hybrid main screen: the web portal ({@link WidgetPortalMultiscreenFragment}) over the media
 * player ({@link FoMediaPlayerFragment}). It answers the portal's calls with the player, the app's
 * services, the cast devices and analytics, and hands player, network and cast events back to the
 * portal. Subclasses differ only in the portal URL they load ({@link #getPortalUrl()}).
 */
public class MainHybridMultiscreenActivity extends AppCompatActivity implements OnWidgetPortalFragmentListener,
        FoMediaPlayerCallback, ApplicationController.OnApplicationNetworkListener,
        ApplicationController.OnApplicationServiceStatusListener, ApplicationController.OnApplicationServiceCacheListener,
        CastNetwork.Listener, ErrorFragment.OnErrorFragmentListener {
    private static final String TAG = MainHybridMultiscreenActivity.class.getSimpleName();

    /**
     * After a recreation, onCreate looks the restored fragments up by these tags instead of adding
     * new ones.
     */
    private static final String FRAGMENT_TAG_MEDIAPLAYER = "FRAGMENT_TAG_MEDIAPLAYER";
    private static final String FRAGMENT_TAG_WIDGET_PORTAL = "FRAGMENT_TAG_WIDGET_PORTAL";
    private static final String FRAGMENT_TAG_ERROR = "FRAGMENT_TAG_ERROR";
    private static final String TAG_SERVICE_STATUS_DIALOG = "TAG_SERVICE_STATUS_DIALOG";
    private static final int DIALOG_ID_SERVICE_STATUS = 2000;

    private static final String OFFLINE_PORTAL_URL = "file:///android_asset/offline.html";
    /**
     * Fixed version numbers reported to the portal when it asks about the casting and download
     * bridges.
     */
    private static final long CASTING_MANAGER_VERSION = 1;
    private static final long DOWNLOAD_MANAGER_VERSION = 1;

    /** The portal's orientation numbers (as in WidgetPortalMultiscreenFragment.postRotationEvent). */
    private static final String ORIENTATION_PORTRAIT = "1";
    private static final String ORIENTATION_LANDSCAPE = "3";

    /** Player states as the portal's onStateChanged reads them. */
    private static final int PLAYER_STATE_STOPPED = 0;
    private static final int PLAYER_STATE_PLAYING = 1;
    private static final int PLAYER_STATE_PAUSED = 2;
    private static final int PLAYER_STATE_BUFFERING = 4;
    private static final int PLAYER_STATE_FINISHED = 5;
    private static final int PLAYER_STATE_ERROR = 6;

    private FoMediaPlayerFragment mFoMediaPlayerFragment;
    /**
     * Assigned in onCreate to the same object as mFoMediaPlayerFragment; every player call goes
     * through it, so the rest of the class only uses the player interface.
     */
    private FoMediaPlayer mFoMediaPlayer;
    private WidgetPortalMultiscreenFragment mWidgetPortalFragment;
    private ApplicationController mApplicationController;
    private PortalWidgetService mPortalWidgetService;
    private DownloadService mDownloadService;
    private NotificationService mNotificationService;
    private ApplicationService mApplicationService;
    private UserService mUserService;
    private Analytics mAnalytics;
    private CastNetwork mCastNetwork;
    /**
     * Resolved once in onCreate through getPortalUrl, which subclasses override, and then used for
     * both analytics and the portal fragment.
     */
    private String mPortalUrl;
    /**
     * Stream the portal last asked to play; the portal's stop clears it, and onConnectionChanged
     * hands it to a newly connected cast receiver.
     */
    private String mCurrentUrl;
    /**
     * Set by each connect request and set back to false by the first connection change that finds
     * both a connected receiver and a current stream.
     */
    private boolean mPlayOnConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_hybrid);
        getSupportActionBar().hide();

        mApplicationController = ApplicationController.getInstance(this);
        mPortalWidgetService = new PortalWidgetService(this);
        mDownloadService = new DownloadService(this);
        mNotificationService = new NotificationService(this);
        mApplicationService = new ApplicationService(this);
        mUserService = new UserService(this);
        mCastNetwork = CastNetwork.getInstance();
        // Called only after the services above exist, because the base implementation reads
        // mPortalWidgetService; an override may use only the fields set before this line.
        mPortalUrl = getPortalUrl();

        mAnalytics = new AnalyticsImpl();
        // Analytics gets the resolved portal URL, so it sees the URL the subclass chose.
        mAnalytics.onActivityCreate(this, getString(R.string.analytics_key), mPortalUrl);

        // On a fresh start both fragments are created and added; after a recreation the
        // FragmentManager has already restored them, and adding new ones would put duplicates in
        // the containers.
        if (savedInstanceState == null) {
            mFoMediaPlayerFragment = FoMediaPlayerFragment.newInstance(mApplicationController.getFoMediaPlayerProperties());
            mWidgetPortalFragment = WidgetPortalMultiscreenFragment.newInstance(mPortalUrl, true);
            getFragmentManager().beginTransaction()
                    .replace(R.id.hybrid_player_container, mFoMediaPlayerFragment, FRAGMENT_TAG_MEDIAPLAYER)
                    .replace(R.id.hybrid_portal_container, mWidgetPortalFragment, FRAGMENT_TAG_WIDGET_PORTAL)
                    .commit();
        } else {
            // Restored fragments keep the arguments they were created with, so the player
            // properties are not read again on this path.
            mFoMediaPlayerFragment = (FoMediaPlayerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_MEDIAPLAYER);
            mWidgetPortalFragment = (WidgetPortalMultiscreenFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_WIDGET_PORTAL);
        }
        // Whichever branch ran, the player field now points at the fragment it controls.
        mFoMediaPlayer = mFoMediaPlayerFragment;
        // Registered on each creation, so a restored fragment reports to the new activity
        // instance; onDestroy removes the registration.
        mFoMediaPlayer.registerFoMediaPlayerCallbackListener(this);
        // The setting is read once per creation, so a change made in the debug settings applies
        // only when the screen is next created.
        mFoMediaPlayer.debug(SettingController.getInstance(this).getSetting().isShowMediaPlayerStreamingInfo());
        mAnalytics.onPlayerCreate(this, mFoMediaPlayer);
    }

    /**
     * @return the portal URL this screen loads.
     */
    protected String getPortalUrl() {
        // Runs from onCreate after mPortalWidgetService is set, so the default can rely on that
        // field.
        return mPortalWidgetService.getPortalWidgetUrl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAnalytics.onActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mAnalytics.onActivityRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalytics.onActivityResume(this);
        // Each listener, the heartbeat, the update service and discovery started here is stopped
        // in onPause, so they run only while the screen is in the foreground; a new start here
        // needs its counterpart there.
        mApplicationController.registerOnApplicationNetworkListener(this);
        mApplicationController.registerOnApplicationServiceStatusListener(this);
        mApplicationController.registerOnApplicationServiceCacheListener(this);
        // The heartbeat carries the player's version, read again each time the screen resumes.
        mApplicationController.startHeartBeat(mFoMediaPlayer.getPlayerVersion());
        mApplicationController.startUpdateService();
        mCastNetwork.startDiscovery(this);
        // Undoes pauseWebviewTimers from onPause so the portal's scripts run again.
        mWidgetPortalFragment.resumeWebviewTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAnalytics.onActivityPause(this);
        mApplicationController.unRegisterOnApplicationNetworkListener();
        mApplicationController.unRegisterOnApplicationServiceStatusListener();
        mApplicationController.unRegisterOnApplicationServiceCacheListener();
        mApplicationController.stopHeartBeat();
        mApplicationController.stopUpdateService();
        mCastNetwork.stopDiscovery();
        mWidgetPortalFragment.pauseWebviewTimers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAnalytics.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate before analytics is told the player and
        // screen are gone.
        mFoMediaPlayer.unregisterFoMediaPlayerCallbackListener();
        mAnalytics.onPlayerDestroy();
        mAnalytics.onActivityDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the portal and super is never called, so the screen closes only when
        // the portal calls onWidgetPortalFragmentFinishActivity.
        mWidgetPortalFragment.backPressed();
    }

    // Playback

    @Override
    public void onWidgetPortalFragmentPlay(String URI) {
        // Remembered so a later cast connection can move this stream to the receiver.
        mCurrentUrl = URI;
        mFoMediaPlayer.play(URI);
    }

    @Override
    public void onWidgetPortalFragmentPause() {
        mFoMediaPlayer.pause();
    }

    @Override
    public void onWidgetPortalFragmentResume(long milliseconds) {
        // The position is applied before resuming, so playback continues from the portal's time in
        // milliseconds, not from where it paused.
        mFoMediaPlayer.setPosition(milliseconds);
        mFoMediaPlayer.resume();
    }

    @Override
    public void onWidgetPortalFragmentStop() {
        // Cleared so that a cast connection made after the stop has no stream to move.
        mCurrentUrl = null;
        mFoMediaPlayer.stop();
    }

    @Override
    public void onWidgetPortalFragmentSetPosition(long milliseconds) {
        mFoMediaPlayer.setPosition(milliseconds);
    }

    @Override
    public long onWidgetPortalFragmentGetPosition() {
        return mFoMediaPlayer.getPosition();
    }

    @Override
    public long onWidgetPortalFragmentGetDuration() {
        return mFoMediaPlayer.getDuration();
    }

    @Override
    public boolean onWidgetPortalFragmentIsPlaying() {
        return mFoMediaPlayer.isPlaying();
    }

    @Override
    public void onWidgetPortalFragmentSetVideo(int x, int y, int width, int height) {
        mFoMediaPlayer.setVideo(x, y, width, height);
    }

    @Override
    public void onWidgetPortalFragmentFullScreen() {
        mFoMediaPlayer.fullscreen();
    }

    // Audio tracks and subtitles

    @Override
    public List<FoMediaPlayerAudioTrack> onWidgetPortalFragmentGetAudioTracks() {
        // The player reads its tracks from the SDK player, which exists once it is initialized
        if (!mFoMediaPlayer.isPlayerInitialized()) {
            return new ArrayList<>();
        }
        return mFoMediaPlayer.getAudioTracks();
    }

    @Override
    public List<FoMediaPlayerSubtitle> onWidgetPortalFragmentGetSubtitles() {
        return mFoMediaPlayer.getSubtitles();
    }

    @Override
    public boolean onWidgetPortalFragmentAudioTracksSupported() {
        return mFoMediaPlayer.isAudioTracksSupported();
    }

    @Override
    public boolean onWidgetPortalFragmentSubtitlesSupported() {
        return mFoMediaPlayer.isSubtitlesSupported();
    }

    @Override
    public void onWidgetPortalFragmentSubtitleEnable(boolean isSubtitlesEnabled) {
        mFoMediaPlayer.enableSubtitles(isSubtitlesEnabled);
    }

    @Override
    public void onWidgetPortalFragmentSetExternalSubtitlePath(String path) {
        mFoMediaPlayer.setExternalSubtitlePath(path);
    }

    /**
     * Selects the audio track whose name or language is one of the two language codes.
     */
    @Override
    public boolean onWidgetPortalFragmentSetAudioLanguage(String language, String postData) {
        // Uses the guarded getter, so an uninitialized player yields no tracks and false. The
        // first matching track wins and the player's setAudioTrack result is returned. For
        // example, language "en" and postData "eng" select a track named "English" with language
        // "eng" through the second code, since "en" equals neither field.
        for (FoMediaPlayerAudioTrack audioTrack : onWidgetPortalFragmentGetAudioTracks()) {
            if (matchesLanguage(audioTrack.getName(), audioTrack.getLanguage(), language, postData)) {
                return mFoMediaPlayer.setAudioTrack(audioTrack);
            }
        }
        // Reached when the list was empty or no track matched either code.
        return false;
    }

    /**
     * Selects the subtitle whose name or language is one of the two language codes.
     */
    @Override
    public boolean onWidgetPortalFragmentSetSubtitleLanguage(String language, String postData) {
        for (FoMediaPlayerSubtitle subtitle : onWidgetPortalFragmentGetSubtitles()) {
            if (matchesLanguage(subtitle.getName(), subtitle.getLanguage(), language, postData)) {
                // Delegates to the object overload, so both ways of choosing a subtitle end in the
                // same player call.
                return onWidgetPortalFragmentSetSubtitleLanguage(subtitle);
            }
        }
        return false;
    }

    @Override
    public boolean onWidgetPortalFragmentSetSubtitleLanguage(FoMediaPlayerSubtitle foMediaPlayerSubtitle) {
        return mFoMediaPlayer.setSubtitles(foMediaPlayerSubtitle);
    }

    /**
     * Closed captions are shown as the subtitle of that language.
     */
    @Override
    public boolean onWidgetPortalFragmentSetClosedCaption(String language) {
        // The second code is empty, which matchesLanguage skips, so only the given language is
        // compared.
        return onWidgetPortalFragmentSetSubtitleLanguage(language, "");
    }

    /**
     * Tries the primary code, then the alternative; null or empty codes are skipped, and each code
     * is compared case-insensitively with both the track's name and its language tag. A null name
     * or tag never matches, because equalsIgnoreCase returns false for null.
     */
    private static boolean matchesLanguage(String name, String trackLanguage, String language, String alternativeLanguage) {
        for (String wanted : new String[]{language, alternativeLanguage}) {
            if (wanted != null && !wanted.isEmpty() && (wanted.equalsIgnoreCase(name) || wanted.equalsIgnoreCase(trackLanguage))) {
                return true;
            }
        }
        return false;
    }

    // Device facts and stored values

    @Override
    public String onWidgetPortalFragmentGetName() {
        return Build.MODEL;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String onWidgetPortalFragmentGetSerial() {
        // This field is deprecated on newer platform versions, where it may hold Build.UNKNOWN
        // instead of the device serial.
        return Build.SERIAL;
    }

    @Override
    public String onWidgetPortalFragmentGetMacAddress() {
        return mApplicationService.getDeviceMacAddress();
    }

    @Override
    public String onWidgetPortalFragmentGetTypeDetail() {
        // The type detail reported to the portal is the player's version string.
        return mFoMediaPlayer.getFoPlayerVersion();
    }

    @Override
    public String onWidgetPortalFragmentGetWebloginPassword() {
        User user = mUserService.getActiveUser();
        // Empty when no user is active, so the portal never receives null here.
        return user != null ? user.getWebloginPassword() : "";
    }

    @Override
    public String onWidgetPortalFragmentGetOTTNetworkID() {
        // A fixed string resource, not a value fetched at run time.
        return getString(R.string.ott_network_id);
    }

    @Override
    public String onWidgetPortalFragmentGetValue(String key, String defaultValue) {
        return mPortalWidgetService.getSharedPreferenceValue(key, defaultValue);
    }

    @Override
    public void onWidgetPortalFragmentSetValue(String key, String value) {
        mPortalWidgetService.setSharedPreferenceValue(key, value);
    }

    @Override
    public ConnectionType onWidgetPortalGetConnectionType() {
        return mApplicationController.getConnectionType();
    }

    @Override
    public boolean onWidgetPortalIsOnline() {
        return mApplicationController.isOnline();
    }

    // Screen

    @Override
    public void onWidgetPortalFragmentFinishActivity() {
        finish();
    }

    @Override
    public void onWidgetPortalFragmentOpenDebugSettings() {
        startActivity(new Intent(this, DebugSettingActivity.class));
    }

    @Override
    public void onWidgetPortalFragmentOnPortalLoaded() {
        Log.d(TAG, "Portal loaded");
    }

    @Override
    public boolean onWidgetPortalFragmentOnTouch(View v, MotionEvent event) {
        // Returns false so the touch is not reported as consumed here.
        return false;
    }

    @Override
    public void onWidgetPortalFragmentLoadExternalUri(String uri, String reload, String isLoadingExternalContent) {
        // The reload and loading flags are not used; if no installed app handles the URI,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Locks the screen to the portal's orientation ("1" portrait, "3" landscape, anything else
     * unlocks it) and reloads the portal when asked.
     */
    @Override
    public void onWidgetPortalFragmentSetOrientation(String orientation, boolean reload) {
        // For example, "3" locks landscape, while "2" or null falls through to UNSPECIFIED; the
        // constant is the receiver of equals, so a null orientation does not throw.
        if (ORIENTATION_PORTRAIT.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ORIENTATION_LANDSCAPE.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (reload) {
            // The portal calls this on its JavaScript thread; the web view loads on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWidgetPortalFragment.reloadPortal();
                }
            });
        }
    }

    @Override
    public void onWidgetPortalLoadOnlinePortal() {
        mWidgetPortalFragment.reloadPortal();
    }

    @Override
    public void onWidgetPortalLoadOfflinePortal() {
        // Replaces the portal page with the bundled offline page in the same web view.
        mWidgetPortalFragment.loadUrl(OFFLINE_PORTAL_URL);
    }

    @Override
    public void onWidgetPortalFragmentError(int httpErrorCode, String errorMessage) {
        // Using replace with one tag in its own container keeps at most one error fragment above
        // the portal.
        ErrorFragment errorFragment = ErrorFragment.newInstance(getString(R.string.generic_error), getString(R.string.portal_error_message),
                getString(R.string.generic_close), getString(R.string.portal_error_retry), true, true, httpErrorCode, true, errorMessage);
        // commitAllowingStateLoss lets the error appear even after onSaveInstanceState, where
        // commit would throw IllegalStateException; the transaction may then be lost if the
        // activity is recreated.
        getFragmentManager().beginTransaction()
                .replace(R.id.hybrid_error_container, errorFragment, FRAGMENT_TAG_ERROR)
                .commitAllowingStateLoss();
    }

    @Override
    public void onErrorFragmentClose(int errorCode) {
    }

    @Override
    public void onErrorFragmentRetry(int errorCode, String retryUrl) {
        // Retry ignores both the code and retryUrl and reloads the portal.
        mWidgetPortalFragment.reloadPortal();
    }

    /** The menu is the status bar. */
    @Override
    public void onWidgetPortalFragmentShowMenu() {
        // Clearing FLAG_FULLSCREEN shows the status bar; onWidgetPortalFragmentHideMenu sets the
        // flag again to hide it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onWidgetPortalFragmentHideMenu() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The navigation menu is the navigation bar. */
    @Override
    public void onWidgetPortalFragmentShowNavigationMenu() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag, including the
        // immersive ones set by the hide call.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onWidgetPortalFragmentHideNavigationMenu() {
        // In sticky immersive mode a swipe shows the bars briefly, and they hide again without
        // these flags being cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWidgetPortalFragmentSendMediaInfo(String mediaInfo) {
        mAnalytics.onSendMediaInfo(this, mediaInfo);
    }

    // Downloads and reminders

    @Override
    public long onWidgetPortalGetDownloadManagerVersion() {
        return DOWNLOAD_MANAGER_VERSION;
    }

    @Override
    public List<Download> onWidgetPortalListDownloads() {
        // Invalid downloads are pruned on every listing, so the portal gets the list after
        // pruning.
        mDownloadService.removeInvalidDownloads();
        return mDownloadService.getDownloads();
    }

    @Override
    public Download onWidgetPortalStartDownload(Download download) {
        return mDownloadService.startDownload(download);
    }

    @Override
    public void onWidgetPortalDeleteDownload(Download download) {
        mDownloadService.deleteDownload(download);
    }

    @Override
    public void onWidgetPortalUpdateDownload(Download download) {
        // Only what the portal may change is passed, keyed by uuid: last position, last viewed
        // time, expiry and title; the download's other fields are ignored.
        mDownloadService.updateDownload(download.getUuid(), download.getLastPosition(), download.getLastViewed(), download.getExpire(), download.getTitle());
    }

    @Override
    public boolean onWidgetPortalFragmentSupportsNotifications() {
        return true;
    }

    @Override
    public List<Notification> onWidgetPortalFragmentListNotification() {
        // Expired reminders are removed before both listing and lookup, so these two calls see the
        // same pruned set.
        mNotificationService.removeExpiredNotifications();
        return mNotificationService.getList();
    }

    @Override
    public void onWidgetPortalFragmentScheduleNotification(Notification notification) {
        // delete builds the same NotificationReceiver intent, so scheduling and cancelling name
        // the same receiver.
        mNotificationService.schedule(new Intent(this, NotificationReceiver.class), notification);
    }

    @Override
    public boolean onWidgetPortalFragmentHasNotification(String KeyId) {
        mNotificationService.removeExpiredNotifications();
        return mNotificationService.contains(KeyId);
    }

    @Override
    public void onWidgetPortalFragmentCancelNotification(String eventId) {
        // Ids without a stored reminder are ignored instead of being passed to delete.
        Notification notification = mNotificationService.get(eventId);
        if (notification != null) {
            mNotificationService.delete(new Intent(this, NotificationReceiver.class), notification);
        }
    }

    // Casting

    @Override
    public long onWidgetPortalGetCastingManagerVersion() {
        return CASTING_MANAGER_VERSION;
    }

    @Override
    public List<CastingDevice> onWidgetPortalFragmentGetAvailableCastingDevices() {
        return toCastingDevices(mCastNetwork.getDevices());
    }

    @Override
    public CastingDevice onWidgetPortalFragmentGetCastingDevice() {
        // When nothing is connected yet, a device still connecting is reported, so the portal can
        // show which one is in progress; the result is null when neither exists.
        CastReceiver receiver = mCastNetwork.getConnectedDevice() != null ? mCastNetwork.getConnectedDevice() : mCastNetwork.getConnectingDevice();
        return receiver != null ? new CastingDevice(receiver.getId(), receiver.getName()) : null;
    }

    @Override
    public CastingConnectionState onWidgetPortalFragmentGetCastingConnectionState() {
        // Checked in priority order: connected, then connecting, then whether discovery found
        // anything. For example, two devices found with none chosen gives NOT_CONNECTED, while no
        // devices found gives NO_DEVICES_AVAILABLE.
        if (mCastNetwork.getConnectedDevice() != null) {
            return CastingConnectionState.CONNECTED;
        } else if (mCastNetwork.getConnectingDevice() != null) {
            return CastingConnectionState.CONNECTING;
        } else if (mCastNetwork.getDevices().isEmpty()) {
            return CastingConnectionState.NO_DEVICES_AVAILABLE;
        }
        return CastingConnectionState.NOT_CONNECTED;
    }

    @Override
    public CastingSession onWidgetPortalFragmentGetCastingSession() {
        CastReceiver receiver = mCastNetwork.getConnectedDevice();
        // A session exists only for a connected receiver; one that is still connecting yields
        // null.
        return receiver != null ? new CastingSession(receiver.getPlayState(), receiver.getMetadata()) : null;
    }

    /**
     * Connects to the device; once connected, the stream playing here moves to it when
     * playOnConnect is set.
     */
    @Override
    public void onWidgetPortalFragmentConnectToCastingDevice(String id, boolean playOnConnect) {
        // Stored before connecting, so the later onConnectionChanged reads the portal's choice for
        // this request.
        mPlayOnConnect = playOnConnect;
        mCastNetwork.connect(id);
    }

    @Override
    public void onWidgetPortalFragmentDisconnectFromCastingDevice() {
        mCastNetwork.disconnect();
    }

    @Override
    public void onWidgetPortalSetMetadata(String metadata) {
        CastReceiver receiver = mCastNetwork.getConnectedDevice();
        if (receiver != null) {
            // Metadata sent while no receiver is connected is dropped.
            receiver.setMetadata(metadata);
        }
    }

    @Override
    public void onDeviceListChanged(List<CastReceiver> devices) {
        mWidgetPortalFragment.onCastDeviceListChanged(toCastingDevices(devices));
        // Each list change also re-sends the connection state, because NO_DEVICES_AVAILABLE
        // depends on the list.
        notifyCastStateChanged();
    }

    @Override
    public void onConnectionChanged() {
        CastReceiver receiver = mCastNetwork.getConnectedDevice();
        // Moves playback once per connect request: the flag is cleared before load, so later
        // connection changes do not reload the stream on the receiver.
        if (receiver != null && mPlayOnConnect && mCurrentUrl != null) {
            mPlayOnConnect = false;
            // A negative position from the player becomes 0: -1 gives 0 and 12000 stays 12000. The
            // local player is then stopped directly, not through onWidgetPortalFragmentStop, so
            // mCurrentUrl keeps the stream.
            receiver.load(mCurrentUrl, Math.max(mFoMediaPlayer.getPosition(), 0));
            mFoMediaPlayer.stop();
        }
        notifyCastStateChanged();
    }

    @Override
    public void onMetadataRequested() {
        mWidgetPortalFragment.onMetaDataRequested();
    }

    private void notifyCastStateChanged() {
        // Sends state, device and session together, each computed at this moment by the same
        // getters the portal itself can call.
        mWidgetPortalFragment.onCastStateChanged(onWidgetPortalFragmentGetCastingConnectionState(),
                onWidgetPortalFragmentGetCastingDevice(), onWidgetPortalFragmentGetCastingSession());
    }

    private static List<CastingDevice> toCastingDevices(List<CastReceiver> receivers) {
        List<CastingDevice> devices = new ArrayList<>();
        for (CastReceiver receiver : receivers) {
            devices.add(new CastingDevice(receiver.getId(), receiver.getName()));
        }
        return devices;
    }

    // Application controller listeners

    @Override
    public void onApplicationServiceNetworkChange(boolean online, ConnectionType type) {
        mWidgetPortalFragment.onNetworkChangedEvent(online, type);
    }

    @Override
    public void onApplicationServiceAccessChanged(ApplicationServiceAccess access) {
        String title;
        String text;
        // Any other access value, including null, gets the mobile-network warning texts.
        if (access == ApplicationServiceAccess.OKKO_WARNING) {
            title = getString(R.string.service_status_okko_warning_title);
            text = getString(R.string.service_status_okko_warning_text);
        } else {
            title = getString(R.string.service_status_mobile_network_warning_title);
            text = getString(R.string.service_status_mobile_network_warning_text);
        }
        DialogService.getAlertDialog(title, text, DIALOG_ID_SERVICE_STATUS).show(getFragmentManager(), TAG_SERVICE_STATUS_DIALOG);
    }

    @Override
    public void onApplicationServiceProgramCacheInvalidated() {
        // The portal keeps its own program data
        Log.d(TAG, "Program cache invalidated");
    }

    // Player callbacks

    private void postPlayerState(int state) {
        // Every state report carries the player's current duration and position, so the portal can
        // update its time display along with the state.
        mWidgetPortalFragment.onStateChanged(state, mFoMediaPlayer.getDuration(), mFoMediaPlayer.getPosition());
    }

    @Override
    public void onPlayerInitialized() {
        Log.d(TAG, "Player initialized");
    }

    @Override
    public void onPlayerBuffering(int percent) {
        // Each buffering update is reported as the same state, whatever the percentage.
        postPlayerState(PLAYER_STATE_BUFFERING);
    }

    @Override
    public void onPlayerBufferingEnded() {
        // PLAYING is reported only if the player is playing; otherwise nothing is sent when
        // buffering ends.
        if (mFoMediaPlayer.isPlaying()) {
            postPlayerState(PLAYER_STATE_PLAYING);
        }
    }

    @Override
    public void onPlayerError(FoMediaPlayerError foMediaPlayerError, String internalDescription) {
        Log.e(TAG, "Player error " + foMediaPlayerError + ": " + internalDescription);
        postPlayerState(PLAYER_STATE_ERROR);
    }

    @Override
    public void onCompletion() {
        postPlayerState(PLAYER_STATE_FINISHED);
    }

    @Override
    public void onStreamOpened() {
        Log.d(TAG, "Stream opened");
    }

    @Override
    public void onDebug(String info) {
        // Debug text from the player is shown as a short toast.
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitles, int selectedSubtitleIndex) {
        // Only the list is forwarded to the portal; the selected index is not passed on.
        mWidgetPortalFragment.onSubtitlesUpdatedEvent(subtitles);
    }

    @Override
    public void onPlaybackStarted() {
        mAnalytics.onPlaybackStarted();
        // Analytics is told first, then the portal gets the numeric state.
        postPlayerState(PLAYER_STATE_PLAYING);
    }

    @Override
    public void onPlaybackPaused() {
        mAnalytics.onPlaybackPaused();
        postPlayerState(PLAYER_STATE_PAUSED);
    }

    @Override
    public void onPlaybackStopped() {
        mAnalytics.onPlaybackStopped();
        postPlayerState(PLAYER_STATE_STOPPED);
    }

    @Override
    public void requestMetaData() {
        // Sends the same portal event as onMetadataRequested from the cast network, so player and
        // receiver requests share one path.
        mWidgetPortalFragment.onMetaDataRequested();
    }
}
