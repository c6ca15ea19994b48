/*
 * Hosts a set-top-box portal page over a media player and serves as the go-between for both.
 * onCreate places or recovers the two fragments and registers for player events. Each
 * OnWidgetPortalStbListener call from the portal turns into a player call, a device or build fact,
 * a stored value or an app action such as launching or uninstalling a package. Each
 * FoMediaPlayerCallback event is turned into a numeric play state and pushed back to the portal
 * with the current position. mFoMediaPlayer and mWidgetPortalStbFragment must be set in onCreate
 * before any of these calls arrive.
 */
package com.evlazo.fokuson.widgetportal.example;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.evlazo.android.BuildConfig;
import com.evlazo.android.activity.nativeviews.DebugSettingActivity;
import com.evlazo.android.fokusonlibrary.api.AppController;
import com.evlazo.android.fokusonlibrary.model.AppEntry;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.PortalWidgetService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerTVFormat;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.fokuson.widgetportal.fragment.WidgetPortalStbFragment;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalStbListener;
import com.evlazo.fokusonlibrary.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Example host of the set-top-box portal: shows WidgetPortalStbFragment for the portal URL of the
 * Setting over a FoMediaPlayerFragment and does the host's part of every portal call.
 * <p>Player states handed to the portal: 0 stopped, 1 playing, 2 paused, 4 buffering, 5 finished,
 * 6 error (the play states of a set-top-box A/V control).</p>
 */
public class WidgetPortalStbExampleActivity extends Activity implements OnWidgetPortalStbListener, FoMediaPlayerCallback {

	private static final String TAG = WidgetPortalStbExampleActivity.class.getSimpleName();

	private static final String FRAGMENT_TAG_MEDIAPLAYER = "FRAGMENT_TAG_MEDIAPLAYER";
	private static final String FRAGMENT_TAG_WIDGETPORTAL = "FRAGMENT_TAG_WIDGETPORTAL";
	/**
	 * Matches the uninstall started in onWpDeleteApp with its result in onActivityResult.
	 */
	private static final int REQUEST_CODE_DELETE_APP = 1;
	/**
	 * Returned by onWpAppSupportVersion.
	 */
	private static final int APP_SUPPORT_VERSION = 1;

	/**
	 * There is no state 3; these values go to the portal as they stand, so changing one changes
	 * what the portal sees.
	 */
	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_BUFFERING = 4;
	private static final int STATE_FINISHED = 5;
	private static final int STATE_ERROR = 6;

	private FoMediaPlayerFragment mFoMediaPlayerFragment;
	private FoMediaPlayer mFoMediaPlayer;
	private WidgetPortalStbFragment mWidgetPortalStbFragment;
	private PortalWidgetService mPortalWidgetService;
	private TextView mStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_portal_stb_example);
		mStatusView = (TextView)findViewById(R.id.stbExampleStatus);
		mPortalWidgetService = new PortalWidgetService(this);

		// After a recreation the fragment manager has already restored both fragments, so they are
		// only looked up by tag; creating new ones here would add a second player and portal.
		if (savedInstanceState == null) {
			mFoMediaPlayerFragment = FoMediaPlayerFragment.newInstance(new FoMediaPlayerProperties());
			mWidgetPortalStbFragment = WidgetPortalStbFragment.newInstance(mPortalWidgetService.getPortalWidgetUrl(), true, true);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.stbExamplePlayerContainer, mFoMediaPlayerFragment, FRAGMENT_TAG_MEDIAPLAYER);
			ft.replace(R.id.stbExamplePortalContainer, mWidgetPortalStbFragment, FRAGMENT_TAG_WIDGETPORTAL);
			ft.commit();
		} else {
			mFoMediaPlayerFragment = (FoMediaPlayerFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG_MEDIAPLAYER);
			mWidgetPortalStbFragment = (WidgetPortalStbFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG_WIDGETPORTAL);
		}
		// The player fragment itself is the FoMediaPlayer, so player calls and callbacks go
		// through the same object.
		mFoMediaPlayer = mFoMediaPlayerFragment;
		// A recreated activity is a new listener, so it registers again on every onCreate.
		mFoMediaPlayer.registerFoMediaPlayerCallbackListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_DELETE_APP) {
			// The uninstall result goes to the portal fragment, which answers the portal's delete
			// request.
			mWidgetPortalStbFragment.deleteAppOnActivityResult(resultCode);
		}
	}

	private void onStateChanged(int state) {
		// The position is read at the moment of the state change and sent along with it.
		mWidgetPortalStbFragment.onStateChanged(state, mFoMediaPlayer.getPosition());
	}

	private void showStatus(final String status) {
		// Setting the text goes through runOnUiThread, so showStatus can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusView.setText(status);
			}
		});
	}

	/*
	 * OnWidgetPortalStbListener: the portal's calls
	 */

	@Override
	public void onWpOnPortalLoading() {
		showStatus(getString(R.string.stb_example_status_loading, mWidgetPortalStbFragment.getUrl()));
	}

	@Override
	public void onWpWidgetPageFinishedLoaded() {
		showStatus(getString(R.string.stb_example_status_page_finished));
	}

	@Override
	public void onWpOnPortalLoaded() {
		showStatus(getString(R.string.stb_example_status_portal_loaded));
	}

	@Override
	public void onWpError(int errorCode) {
		showStatus(getString(R.string.stb_example_status_error, errorCode));
	}

	@Override
	public boolean onWpIsDebug() {
		return BuildConfig.DEBUG;
	}

	@Override
	public void onWpPlay(String url) {
		mFoMediaPlayer.play(url);
	}

	@Override
	public void onWpPause() {
		mFoMediaPlayer.pause();
	}

	@Override
	public void onWpResume(long position) {
		// The position is set before resume, so playback continues from the portal's position and
		// not from where it paused.
		mFoMediaPlayer.setPosition(position);
		mFoMediaPlayer.resume();
	}

	@Override
	public void onWpStop() {
		mFoMediaPlayer.stop();
	}

	@Override
	public void onWpSetVideo(int x, int y, int width, int height) {
		mFoMediaPlayer.setVideo(x, y, width, height);
	}

	@Override
	public void onWpVideoFullScreen() {
		mFoMediaPlayer.fullscreen();
	}

	@Override
	public long onWpGetDuration() {
		return mFoMediaPlayer.getDuration();
	}

	@Override
	public long onWpGetPosition() {
		return mFoMediaPlayer.getPosition();
	}

	@Override
	public boolean onWpIsTimeshiftSupported() {
		return mFoMediaPlayer.isTimeshiftSupported();
	}

	@Override
	public String onWpGetMacAddress() {
		return new ApplicationService(this).getDeviceMacAddress();
	}

	@Override
	public String onWpGetModel() {
		return Build.MODEL;
	}

	@Override
	public String onWpGetName() {
		// Name and model are both the device model.
		return Build.MODEL;
	}

	@SuppressWarnings("deprecation")
	@Override
	public String onWpGetSerial() {
		return Build.SERIAL;
	}

	@Override
	public String onWpGetVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	@Override
	public String onWpGetBuildTime() {
		return BuildConfig.BUILD_TIME;
	}

	@Override
	public String onWpGetTypeDetail() {
		return mFoMediaPlayer.getFoPlayerVersion();
	}

	@Override
	public String onWpGetOTTNetworkID() {
		return getString(R.string.ott_network_id);
	}

	@Override
	public void onWpSetValue(String key, String value) {
		mPortalWidgetService.setSharedPreferenceValue(key, value);
	}

	@Override
	public String onWpGetValue(String key, String defaultValue) {
		return mPortalWidgetService.getSharedPreferenceValue(key, defaultValue);
	}

	@Override
	public void onWpOpenDebugSettings() {
		startActivity(new Intent(this, DebugSettingActivity.class));
	}

	@Override
	public void onWpSetClosedCaption(String id) {
		// Subtitles are matched by id; getId must not be null. Every match is applied, so with
		// duplicate ids the last one in the list ends up selected.
		for (FoMediaPlayerSubtitle subtitle : mFoMediaPlayer.getSubtitles()) {
			if (subtitle.getId().equals(id)) {
				mFoMediaPlayer.setSubtitles(subtitle);
			}
		}
	}

	@Override
	public void onWpSetSubtitleLanguage(String longIso, String shortIso) {
		for (FoMediaPlayerSubtitle subtitle : mFoMediaPlayer.getSubtitles()) {
			// The track name is compared case-insensitively with either code; e.g. with shortIso
			// "de", a subtitle named "DE" is selected. Every match is applied, so the last match
			// wins.
			if (subtitle.getName().equalsIgnoreCase(longIso) || subtitle.getName().equalsIgnoreCase(shortIso)) {
				mFoMediaPlayer.setSubtitles(subtitle);
			}
		}
	}

	@Override
	public void onWpSetAudioLanguage(String longIso, String shortIso) {
		for (FoMediaPlayerAudioTrack audioTrack : mFoMediaPlayer.getAudioTracks()) {
			// Same matching as for subtitles, on the audio track names.
			if (audioTrack.getName().equalsIgnoreCase(longIso) || audioTrack.getName().equalsIgnoreCase(shortIso)) {
				mFoMediaPlayer.setAudioTrack(audioTrack);
			}
		}
	}

	@Override
	public void onWpSubtitleEnabled(boolean enabled) {
		mFoMediaPlayer.enableSubtitles(enabled);
	}

	@Override
	public List<FoMediaPlayerSubtitle> onWpGetSubtitles() {
		return mFoMediaPlayer.getSubtitles();
	}

	@Override
	public List<FoMediaPlayerAudioTrack> onWpGetAudioTracks() {
		return mFoMediaPlayer.getAudioTracks();
	}

	/**
	 * @param aspectFormat 0 letterbox, 1 center cut out, 2 stretched; others fall back to letterbox
	 */
	@Override
	public void onWpSetTvFormat(int aspectFormat) {
		// Example: 2 gives STRETCHED, while 3 or -1 fall to default and give LETTERBOX.
		switch (aspectFormat) {
			case 1:
				mFoMediaPlayer.setTvFormat(FoMediaPlayerTVFormat.CENTER_CUT_OUT);
				break;
			case 2:
				mFoMediaPlayer.setTvFormat(FoMediaPlayerTVFormat.STRETCHED);
				break;
			default:
				mFoMediaPlayer.setTvFormat(FoMediaPlayerTVFormat.LETTERBOX);
				break;
		}
	}

	@Override
	public void onWpOnExitApp() {
		finish();
	}

	@Override
	public void onWpLoadExternalUri(String uri, String type, String options) {
		// type and options only go to the log; the URI is opened by whatever activity handles
		// ACTION_VIEW for it.
		Log.d(TAG, "loadExternalUri " + uri + " type: " + type + " options: " + options);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	@Override
	public boolean onWpDeleteApp(String appId) {
		try {
			// getPackageInfo throws when no package has this id; then false is returned and no
			// uninstall starts.
			getPackageManager().getPackageInfo(appId, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + appId));
		// EXTRA_RETURN_RESULT makes the uninstaller report back, so onActivityResult receives the
		// outcome under REQUEST_CODE_DELETE_APP. True here only means the uninstall screen was
		// started.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		startActivityForResult(intent, REQUEST_CODE_DELETE_APP);
		return true;
	}

	@Override
	public boolean onWpLaunchApp(String appId) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(appId);
		// A null intent means the package is not installed or has no launch activity.
		if (intent == null) {
			return false;
		}
		startActivity(intent);
		return true;
	}

	/**
	 * Answers with the installed apps that have a launcher activity.
	 */
	@Override
	public void onWpGetAppList(AppController.OnAppControllerAppListCallback callback) {
		PackageManager packageManager = getPackageManager();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<AppEntry> appEntryList = new ArrayList<AppEntry>();
		// One entry is added per launcher activity, so a package with two launcher activities
		// appears twice. The list is built and handed over synchronously on the calling thread.
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcherIntent, 0)) {
			appEntryList.add(new AppEntry(resolveInfo.activityInfo.packageName,
					resolveInfo.loadLabel(packageManager).toString()));
		}
		callback.onAppListLoaded(appEntryList);
	}

	@Override
	public int onWpAppSupportVersion() {
		return APP_SUPPORT_VERSION;
	}

	/*
	 * FoMediaPlayerCallback: the player's state, handed to the portal
	 */

	@Override
	public void onPlayerInitialized() {
	}

	@Override
	public void onPlaybackStarted() {
		onStateChanged(STATE_PLAYING);
	}

	@Override
	public void onPlaybackPaused() {
		onStateChanged(STATE_PAUSED);
	}

	@Override
	public void onPlaybackStopped() {
		onStateChanged(STATE_STOPPED);
	}

	@Override
	public void onPlayerBuffering(int percent) {
		onStateChanged(STATE_BUFFERING);
	}

	@Override
	public void onPlayerBufferingEnded() {
		// Only a player that is playing reports STATE_PLAYING here; otherwise the portal keeps the
		// buffering state until the next player event.
		if (mFoMediaPlayer.isPlaying()) {
			onStateChanged(STATE_PLAYING);
		}
	}

	@Override
	public void onCompletion() {
		onStateChanged(STATE_FINISHED);
	}

	@Override
	public void onPlayerError(FoMediaPlayerError foMediaPlayerError, String internalDescription) {
		Log.e(TAG, "onPlayerError: " + foMediaPlayerError + " " + internalDescription);
		// Every error kind maps to the same state 6; the kind and description only reach the log.
		onStateChanged(STATE_ERROR);
	}

	@Override
	public void onStreamOpened() {
	}

	@Override
	public void onDebug(String info) {
		// Player debug text is only logged and never reaches the portal.
		Log.d(TAG, "onDebug: " + info);
	}

	@Override
	public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitles, int selectedSubtitleIndex) {
	}

	@Override
	public void requestMetaData() {
	}
}
