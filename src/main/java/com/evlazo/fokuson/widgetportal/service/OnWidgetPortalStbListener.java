package com.evlazo.fokuson.widgetportal.service;

import com.evlazo.android.fokusonlibrary.api.AppController;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;

import java.util.List;

/**
 * Implemented by the activity that hosts a WidgetPortalStbFragment: every call the set-top-box
 * portal makes through the "androidstb" JavaScript interface is handed to the host here.
 */
public interface OnWidgetPortalStbListener {

	void onWpOnPortalLoading();

	void onWpOnPortalLoaded();

	void onWpWidgetPageFinishedLoaded();

	void onWpError(int errorCode);

	boolean onWpIsDebug();

	void onWpPlay(String url);

	void onWpPause();

	void onWpResume(long position);

	void onWpStop();

	void onWpSetVideo(int x, int y, int width, int height);

	void onWpVideoFullScreen();

	long onWpGetDuration();

	long onWpGetPosition();

	boolean onWpIsTimeshiftSupported();

	String onWpGetMacAddress();

	String onWpGetModel();

	String onWpGetName();

	String onWpGetSerial();

	String onWpGetVersionName();

	String onWpGetBuildTime();

	String onWpGetTypeDetail();

	String onWpGetOTTNetworkID();

	void onWpSetValue(String key, String value);

	String onWpGetValue(String key, String defaultValue);

	void onWpOpenDebugSettings();

	void onWpSetClosedCaption(String id);

	void onWpSetSubtitleLanguage(String longIso, String shortIso);

	void onWpSetAudioLanguage(String longIso, String shortIso);

	void onWpSubtitleEnabled(boolean enabled);

	List<FoMediaPlayerSubtitle> onWpGetSubtitles();

	List<FoMediaPlayerAudioTrack> onWpGetAudioTracks();

	void onWpSetTvFormat(int aspectFormat);

	void onWpOnExitApp();

	void onWpLoadExternalUri(String uri, String type, String options);

	/**
	 * @return false when no app with this id is installed; otherwise the uninstall is started and
	 * its result is handed back through WidgetPortalStbFragment.deleteAppOnActivityResult
	 */
	boolean onWpDeleteApp(String appId);

	/** @return true when the app was launched */
	boolean onWpLaunchApp(String appId);

	void onWpGetAppList(AppController.OnAppControllerAppListCallback callback);

	int onWpAppSupportVersion();
}
