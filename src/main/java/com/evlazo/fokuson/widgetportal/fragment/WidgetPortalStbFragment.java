/*
 * Hosts a web portal in a WebView and bridges it to the hosting activity, which must implement
 * OnWidgetPortalStbListener. Native-to-page calls go out as javascript: URLs through loadUrl,
 * which posts each load onto the WebView's queue. Page-to-native calls arrive through the
 * JavaScriptAPI object: command methods queue the listener call on the UI thread and return at
 * once, while getters call the listener directly. Requests such as deleteApp, launchApp and
 * getAppList are answered later through responseAsync, using the id the page sent. The WebView is
 * set up in onCreateView, then paused, resumed and destroyed along with the fragment.
 */
package com.evlazo.fokuson.widgetportal.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evlazo.android.fokusonlibrary.api.AppController;
import com.evlazo.android.fokusonlibrary.model.AppEntry;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.android.fokusonlibrary.util.NetworkUtils;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalStbListener;
import com.evlazo.fokuson.widgetportal.view.FokusOnWebview;
import com.evlazo.fokusonlibrary.android.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetPortalStbFragment extends Fragment {

	private static final String TAG = WidgetPortalStbFragment.class.getSimpleName();
	/**
	 * Fixed factor used by convertWithScale to map portal coordinates to screen pixels, so 100
	 * becomes 150.
	 */
	public static final float DENSITY_XHDPI = 1.5f;

	/**
	 * Bundle keys written by newInstance and read back in onCreateView.
	 */
	private static final String INTENT_KEY_WIDGET_PORTALURL = "INTENT_KEY_WIDGET_PORTALURL";
	private static final String INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE = "INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE";
	private static final String INTENT_KEY_PORTAL_CALLBACK_AVAILABLE = "INTENT_KEY_PORTAL_CALLBACK_AVAILABLE";

	private WebView mWidgetPortalWebView;
	private WidgetPortalWebViewClient mWebViewClient;
	private WidgetPortalChromeClient mChromeClient;
	private String mWidgetPortalUrl;
	private OnWidgetPortalStbListener mOnWidgetPortalStbListener;
	/**
	 * Id of the page's pending deleteApp request. It is set only when the listener reports the app
	 * was found, and deleteAppOnActivityResult answers it and resets it to "". It holds a single
	 * id, so a second deleteApp before that result replaces the first.
	 */
	private String mDeleteAppAsyncId;
	/**
	 * setWidgetPortalProperties replaces the whole object. If the page's JSON fails to parse, the
	 * previous value stays.
	 */
	private WidgetPortalProperties mWidgetPortalProperties;
	/**
	 * These defaults hold only until onCreateView reads the arguments. getBoolean returns false
	 * for a missing key, so a bundle without these keys turns both flags off.
	 */
	private boolean mSuspendWebViewOnPause = true;
	/**
	 * When false, getModel fires onWpOnPortalLoaded itself and uses the page's model query as the
	 * loaded signal.
	 */
	private boolean mIsPortalLoadedCallbackAvailable = true;


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param widgetPortalUrl
	 * @param suspendOnPause
	 * @param isPortalLoadedCallbackAvailable
	 * @return A new instance of fragment WidgetPortalStbFragment.
	 */
	public static WidgetPortalStbFragment newInstance(final String widgetPortalUrl, final boolean suspendOnPause, final boolean isPortalLoadedCallbackAvailable) {
		// The values travel in the arguments Bundle rather than in fields, so they survive the
		// fragment being recreated.
		WidgetPortalStbFragment widgetPortalFragment = new WidgetPortalStbFragment();
		final Bundle args = new Bundle();
		args.putString(INTENT_KEY_WIDGET_PORTALURL, widgetPortalUrl);
		args.putBoolean(INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE, suspendOnPause);
		args.putBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE, isPortalLoadedCallbackAvailable);
		widgetPortalFragment.setArguments(args);
		return widgetPortalFragment;
	}

	/**
	 * <p>Deprecated in API level 23</p>
	 * <i>
	 * Override {@link #onAttach(android.content.Context)} instead.
	 * </i>
	 *
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only handled here below API 23; newer versions go through onAttach(Context).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// On API 23 and above, super.onAttach(context) also reaches onAttach(Activity). The
		// version check there keeps the cast from running twice.
		onAttachToContext(context);
	}

	/**
	 * <p>
	 * Will throw an exception if the activity or fragment does not implement the correct
	 * OnWidgetPortalStbListener interface.
	 * </p>
	 *
	 * @param context
	 */
	private void onAttachToContext(final Context context) {
		try {
			// A failed cast becomes IllegalArgumentException, so a host without the listener fails
			// when it attaches, not at the first bridge call.
			mOnWidgetPortalStbListener = (OnWidgetPortalStbListener)context;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(context.toString() + " does not implement the OnWidgetPortalStbListener interface");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWidgetPortalWebView != null) {
			// Timers and the WebView's own onResume are restarted only when onPause suspended
			// them, keeping the two methods paired. pauseTimers acts on every WebView in the
			// process, not just this one.
			if (mSuspendWebViewOnPause) {
				mWidgetPortalWebView.resumeTimers();
				mWidgetPortalWebView.onResume();
			}
			// Gives input focus back to the portal page after the fragment returns to the
			// foreground.
			mWidgetPortalWebView.requestFocus();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mWidgetPortalWebView != null && mSuspendWebViewOnPause) {
			mWidgetPortalWebView.pauseTimers();
			mWidgetPortalWebView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWidgetPortalWebView != null) {
			// The blank page is loaded before destroy so the portal page is unloaded first.
			mWidgetPortalWebView.loadUrl("about:blank");
			mWidgetPortalWebView.destroy();
		}

		Log.d(TAG, "onDestroy");
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(
				R.layout.fragment_widget_portal_stb, container, false);

		// The fragment expects arguments from newInstance. Without them, bundle is null and the
		// getString call below throws NullPointerException.
		Bundle bundle = this.getArguments();

		// Starts with native back-event support and HLS type detail off. These hold until the page
		// sends its own properties through setWidgetPortalProperties.
		mWidgetPortalProperties = new WidgetPortalProperties();
		mWidgetPortalProperties.setNativeBackEventSupport(false);
		mWidgetPortalProperties.setTypeDetailHlsPlayer(false);

		mWidgetPortalWebView = rootView
				.findViewById(R.id.widgetPortalWebView);
		mWidgetPortalWebView.requestFocus();


		mWidgetPortalUrl = bundle.getString(INTENT_KEY_WIDGET_PORTALURL);
		mSuspendWebViewOnPause = bundle.getBoolean(INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE);
		mIsPortalLoadedCallbackAvailable = bundle.getBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE);

		mWebViewClient = new WidgetPortalWebViewClient();
		mChromeClient = new WidgetPortalChromeClient();
		mWidgetPortalWebView.setWebViewClient(mWebViewClient);
		mWidgetPortalWebView.setWebChromeClient(mChromeClient);
		mWidgetPortalWebView.getSettings().setJavaScriptEnabled(true);
		mWidgetPortalWebView.getSettings().setSupportZoom(false);
		mWidgetPortalWebView.getSettings().setLoadsImagesAutomatically(true);

		// Don't cache the start file
		mWidgetPortalWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWidgetPortalWebView.getSettings().setAppCacheEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets a secure portal page still load some insecure sub-resources,
			// such as images, under WebSettings' mixed-content rules.
			mWidgetPortalWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// Insert the Javascript Interface.
		mWidgetPortalWebView.addJavascriptInterface(new JavaScriptAPI(), "androidstb");

		// loadUrl only posts the load. It runs after onCreateView returns, so the settings applied
		// below are in place by then.
		loadUrl(mWidgetPortalUrl);

		if (mOnWidgetPortalStbListener != null) {
			// Tells the host that loading has begun. Completion is reported separately, by
			// onPageFinished through onWpWidgetPageFinishedLoaded and by the page's own
			// onPortalLoaded call.
			mOnWidgetPortalStbListener.onWpOnPortalLoading();
		}


		mWidgetPortalWebView.getSettings().setUseWideViewPort(true); //For using the viewport meta-tag

		// Transparent Background
		mWidgetPortalWebView.setBackgroundColor(Color.TRANSPARENT);

		// WebContentsDebugging for KitKat and newer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& mOnWidgetPortalStbListener != null
				&& mOnWidgetPortalStbListener.onWpIsDebug()) {
			// The debugging switch is static and applies to every WebView in the app.
			FokusOnWebview.setWebContentsDebuggingEnabled(true);
		}

		mWidgetPortalWebView.requestFocus();

		return rootView;
	}

	/**
	 * Pushes player state into the page. For example, newState 3 and newPosition 12000 run
	 * javascript:nativeAndroid.onPlayerStateChanged(3,12000);.
	 */
	public void onStateChanged(int newState, long newPosition)
	{
		Log.d(TAG, "onStateChanged! " + newState );
		loadUrl("javascript:nativeAndroid.onPlayerStateChanged(" + newState + "," + newPosition + ");");
	}

	/**
	 * id and data are pasted into the script without quotes, so id must be a JavaScript literal
	 * such as a number and data must be JSON text. success becomes 1 or -1. For example, ("7",
	 * true, "{}") runs fokusEnv.device.responseAsync(7, 1, {}). The guard skips the call when the
	 * page has no responseAsync handler.
	 */
	public void responseAsync(String id, boolean success, String data) {
		loadUrl("javascript:if(fokusEnv&&fokusEnv.device&&fokusEnv.device.responseAsync){fokusEnv.device.responseAsync(" + id + ", " + (success ? 1 : -1) + ", " + data + ")}");
	}

	/**
	 * Posting to the WebView lets callers on any thread use this, including bridge threads and
	 * listener callbacks, and posted loads run in call order. Calls made before onCreateView are
	 * dropped because the field is still null.
	 */
	public void loadUrl(final String url) {
		Log.d(TAG, "loadUrl: " + url);
		if (mWidgetPortalWebView != null) {
			mWidgetPortalWebView.post(new Runnable() {
				@Override
				public void run() {
					if (mWidgetPortalWebView != null) {
						mWidgetPortalWebView.loadUrl(url);
					}
				}
			});
		}
	}

	/**
	 * object names a property of fokusEnv, and properties goes inside [] as a comma-separated list
	 * of JS values. For example, ("x", "1,2", 1, "device") runs fokusEnv.device.fireEvent("x",
	 * [1,2], 1) if that handler exists. name is wrapped in double quotes, so it must not contain
	 * one.
	 */
	public void fireJsEventOnDevice(String name, String properties, int version, String object) {
		this.loadUrl("javascript:if(fokusEnv&&fokusEnv." + object + "&&fokusEnv." + object + ".fireEvent){fokusEnv." + object + ".fireEvent(\"" + name + "\", [" + properties + "], " + version + ");}");
	}

	public String getUrl() {
		return mWidgetPortalUrl;
	}

	/**
	 * The three loads are posted and run in this order, ending on the portal URL. onPageFinished
	 * therefore fires for it again, and the host gets onWpWidgetPageFinishedLoaded.
	 * onWpOnPortalLoading is called at once, before any of the posted loads run.
	 */
	public void reloadPortal() {

		if (mWidgetPortalWebView != null) {

			loadUrl("about:blank");
			loadUrl("");
			loadUrl(mWidgetPortalUrl);
			mOnWidgetPortalStbListener.onWpOnPortalLoading();

		}

	}

	/**
	 * The cast truncates toward zero. For example, 101 * 1.5 = 151.5 becomes 151.
	 */
	private int convertWithScale(final int position) {

		return (int)(position * DENSITY_XHDPI);
	}

	/**
	 * Turns page completion and main-frame load errors into listener callbacks on the UI thread.
	 */
	private class WidgetPortalWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Log.d(TAG, "onPageFinished: " + url + " " + view.getOriginalUrl());

			// getOriginalUrl is the URL before redirects, so a portal URL that redirects still
			// counts. The about:blank loads from reloadPortal and onDestroy do not match and send
			// no callback.
			if (view.getOriginalUrl() != null &&
				view.getOriginalUrl().equals(mWidgetPortalUrl)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mOnWidgetPortalStbListener != null)
							mOnWidgetPortalStbListener.onWpWidgetPageFinishedLoaded();
					}
				});
			}

		}

		@Override
		public void onReceivedError(final WebView view, final int errorcode, String description, String failingurl) {
			super.onReceivedError(view, errorcode, description, failingurl);

			Log.d(TAG, "onReceivedError (Errorcode: " + errorcode + ", description: " + description + ", failingurl: " + failingurl + ")");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpError(errorcode);
					}
				}
			});
		}

		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			Log.d(TAG, "onReceivedError");
			// Only the page itself failing is the portal's error, not one of its images or scripts.
			if (request.isForMainFrame()) {
				// Turns the newer error objects into the older code, description and URL form, so
				// both API paths report through one place.
				onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
		}
	}

	/**
	 * Exposed to page script as androidstb. Its methods run on a WebView background thread, not
	 * the UI thread, so commands queue the listener call with runOnUiThread, and their 0 or true
	 * result means only "queued". Getters call the listener directly on the bridge thread and fall
	 * back to "", 0, false, -1 or a Build value when no listener is set.
	 */
	final class JavaScriptAPI {

		@JavascriptInterface
		public void onPortalLoaded() {
			Log.e(TAG, "MVA onPortalLoaded");

			if (mOnWidgetPortalStbListener != null) {
				// Called directly on the bridge thread, unlike the queued commands, so the
				// listener must accept being called off the UI thread here.
				mOnWidgetPortalStbListener.onWpOnPortalLoaded();
			}
		}

		@JavascriptInterface
		public int stop() {
			Log.d(TAG, "Stop");

			// The 0 is returned before the listener has run, so it carries no outcome.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpStop();
					}
				}
			});
			return 0;
		}

		@JavascriptInterface
		public int pause() {
			Log.d(TAG, "Pause");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpPause();
					}
				}
			});
			return 0;
		}

		@JavascriptInterface
		public int play(final String url) {

			Log.d(TAG, "play url: " + url);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpPlay(url);
					}
				}
			});

			return 0;
		}

		@JavascriptInterface
		public boolean resume(final long position) {
			Log.d(TAG, "resume: " + position);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpResume(position);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public void setVideoPosition(final int x,final int y, final int width, final int height) {

			Log.d(TAG, "SetVideo: " + y + ", " + x + ", " + width + ", " + height + ", " + getActivity().getResources().getDisplayMetrics().density);

			// Each value is scaled separately. For example, (100, 50, 640, 360) becomes (150, 75,
			// 960, 540). The log line above prints y before x.
			final int convertedX = convertWithScale(x);
			final int convertedY = convertWithScale(y);
			final int convertedWidth = convertWithScale(width);
			final int convertedHeight = convertWithScale(height);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetVideo(convertedX, convertedY, convertedWidth, convertedHeight);
					}
				}
			});
		}

		@JavascriptInterface
		public void setVideoFullScreen() {

			Log.d(TAG, "fullscreen");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpVideoFullScreen();
					}
				}
			});

		}

		@JavascriptInterface
		public String getMacAddress() {
			String mac = "";

			if (mOnWidgetPortalStbListener != null) {
				mac = mOnWidgetPortalStbListener.onWpGetMacAddress();
				Log.d(TAG, "GetMacAddress: " + mac);
			}

			return mac;
		}

		@JavascriptInterface
		public String getIpAddress() {
			String address = NetworkUtils.getIpAddress();
			Log.d(TAG, "GetIpAddress: " + address);
			return address;
		}

		@JavascriptInterface
		public String getDisplay() {

			Log.d(TAG, "GetDisplay: " + Build.DISPLAY);

			return Build.DISPLAY;
		}

		@JavascriptInterface
		public String getDevice() {

			Log.d(TAG, "GetDevice: " + Build.DEVICE);

			return Build.DEVICE;
		}

		@JavascriptInterface
		public String getModel() {

			String model = "";
			if (mOnWidgetPortalStbListener != null) {
				// With the flag false, every getModel call fires onWpOnPortalLoaded, not just the
				// first. onWpGetModel is also called twice, once for the log and once for the
				// result, so it should return the same value each time.
				if (!mIsPortalLoadedCallbackAvailable) {
					mOnWidgetPortalStbListener.onWpOnPortalLoaded();
				}
				Log.d(TAG, "GetModel: " + mOnWidgetPortalStbListener.onWpGetModel());
				model = mOnWidgetPortalStbListener.onWpGetModel();
			} else {
				model = Build.MODEL;
			}

			return model;
		}

		@JavascriptInterface
		public String getManufacturer() {

			Log.d(TAG, "GetManufaturer: " + Build.MANUFACTURER);

			return Build.MANUFACTURER;
		}

		@JavascriptInterface
		public String getBuildVersion() {

			String version = "";

			if (mOnWidgetPortalStbListener != null) {
				version = mOnWidgetPortalStbListener.onWpGetVersionName();
			}

			return version;
		}

		@JavascriptInterface
		public String getSerialNumber() {

			String serial =  mOnWidgetPortalStbListener.onWpGetSerial();
			Log.d(TAG, "GetSerialNumber: " + serial);
			if (mOnWidgetPortalStbListener == null) {
				serial = "";
			}

			return serial;
		}

		@JavascriptInterface
		public String getFirmwareVersion() {

			Log.d(TAG, "GetFirmwareVersion: " + Build.VERSION.RELEASE);

			return Build.VERSION.RELEASE;
		}

		@JavascriptInterface
		public void setWidgetPortalProperties(String properties) {

			Log.d(TAG, "setWidgetPortalProperties");

			Gson gson = new Gson();

			try {
				// Gson builds a new object from the JSON, so the false values set in onCreateView
				// are not kept unless the JSON carries them.
				mWidgetPortalProperties = gson.fromJson(properties, WidgetPortalProperties.class);
			} catch(JsonSyntaxException e) {
				Log.d(TAG, "The properties was syntactically incorrect", e);
			}

		}

		@JavascriptInterface
		public String getBuildDate() {

			String buildDate = "";
			if (mOnWidgetPortalStbListener != null) {
				buildDate = mOnWidgetPortalStbListener.onWpGetBuildTime();
			}

			return buildDate;
		}

		@JavascriptInterface
		public long getDuration() {
			long duration = 0;
			if (mOnWidgetPortalStbListener != null) {
				Log.d(TAG, "onWidgetPortalFragmentGetDuration: "
						+ mOnWidgetPortalStbListener.onWpGetDuration());
				// onWpGetDuration is called twice, once for the log and once for the result. The
				// same holds for onWpGetPosition and onWpGetTypeDetail below.
				duration = mOnWidgetPortalStbListener.onWpGetDuration();
			}
			return duration;
		}

		@JavascriptInterface
		public long getPosition() {
			long position = 0;
			if (mOnWidgetPortalStbListener != null) {
				Log.d(TAG,
						"Get position: " + mOnWidgetPortalStbListener.onWpGetPosition());
				position = mOnWidgetPortalStbListener.onWpGetPosition();
			}
			return position;
		}

		@JavascriptInterface
		public void gotoPosition(int pos) {
			Log.d(TAG, "gotoPosition: " + pos);
		}

		@JavascriptInterface
		public void fastForward() {
			Log.d(TAG, "FastForward");
		}

		@JavascriptInterface
		public void rewind() {
			Log.d(TAG, "Rewind");
		}

		@JavascriptInterface
		public void log(String msg, int i){
			Log.d(TAG, "(JavaScript Console) " + msg);
		}

		@JavascriptInterface
		public String getTypeDetail() {
			String typeDetail = "";
			if (mOnWidgetPortalStbListener != null) {
				Log.d(TAG, "Get Type Detail: " + mOnWidgetPortalStbListener.onWpGetTypeDetail());
				typeDetail = mOnWidgetPortalStbListener.onWpGetTypeDetail();
			}
			return typeDetail;
		}

		@JavascriptInterface
		public void setValue(final String key, final String value) {
			Log.d(TAG, "Storing key:" + key + " value:" + value);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetValue(key, value);
					}
				}
			});
		}

		/**
		 * <p>getValue Called when a value should be returned</p>
		 *
		 * @param key
		 * @return
		 */
		@JavascriptInterface
		public String getValue(String key) {
			String value = "";
			if (mOnWidgetPortalStbListener != null) {
				// The "" passed here is the default the listener returns for a missing key, so the
				// page cannot tell a missing key from an empty value.
				value = mOnWidgetPortalStbListener.onWpGetValue(key, "");
			}

			Log.d(TAG, "Get value. Key: " + key + ", value: " + value);
			return value;
		}

		@JavascriptInterface
		public boolean supportsTimeshift() {

			boolean supportTimeShift = false;
			if (mOnWidgetPortalStbListener != null) {
				Log.d(TAG, "supportsTimeshift: "
						+ mOnWidgetPortalStbListener.onWpIsTimeshiftSupported());
				supportTimeShift = mOnWidgetPortalStbListener.onWpIsTimeshiftSupported();
			}

			return supportTimeShift;
		}

		@JavascriptInterface
		public String getOTTNetworkID() {
			String ottNetworkId = "";

			if (mOnWidgetPortalStbListener != null) {
				Log.d(TAG, "onWidgetPortalFragmentGetOTTNetworkID");
				ottNetworkId = mOnWidgetPortalStbListener.onWpGetOTTNetworkID();
			}

			return ottNetworkId;
		}

		@JavascriptInterface
		public boolean openDebugSettings() {

			Log.d(TAG, "openDebugSettings");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpOpenDebugSettings();
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean setCloseCaption(final String id) {

			Log.d(TAG, "setCloseCaption " + id);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetClosedCaption(id);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean setSubtitleLanguage(final String longIso, final String shortIso) {

			Log.e(TAG, "setSubtitleLanguage: " + longIso + ", " + shortIso);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetSubtitleLanguage(longIso, shortIso);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean setSubtitleLanguage(final String language) {

			Log.e(TAG, "setSubtitleLanguage: " + language);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetSubtitleLanguage(language, "");
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean setAudioLanguage(final String longIso, final String shortIso) {
			Log.e(TAG, "setAudioLanguage: " + longIso + ", " + shortIso);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetAudioLanguage(longIso, shortIso);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean enableSubtitles() {

			Log.d(TAG, "enableSubtitles");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSubtitleEnabled(true);
					}
				}
			});

			return true;
		}

		@JavascriptInterface
		public boolean disableSubtitles() {

			Log.d(TAG, "disableSubtitles");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSubtitleEnabled(false);
					}
				}
			});

			return true;
		}

		@JavascriptInterface
		public void setAspectFormat(final int aspectFormat) {

			Log.d(TAG, "setAspectFormat: " + aspectFormat);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpSetTvFormat(aspectFormat);
					}

				}
			});
		}

		@JavascriptInterface
		public void exitApp() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalStbListener != null) {
						mOnWidgetPortalStbListener.onWpOnExitApp();
					}

				}
			});
		}

		@JavascriptInterface
		public void loadExternalUri(final String uri, final String type, final String options)
		{
			// Unlike the other commands, this calls the listener directly on the bridge thread,
			// not through runOnUiThread.
			if (mOnWidgetPortalStbListener != null)
			{
				mOnWidgetPortalStbListener.onWpLoadExternalUri(uri, type, options);
			}
		}

		@JavascriptInterface
		public String getName()
		{
			// Falls back to the device model when no host listener is attached.
			if (mOnWidgetPortalStbListener != null)
			{
				return mOnWidgetPortalStbListener.onWpGetName();
			}
			else
			{
				return Build.MODEL;
			}
		}

		/**
		 * A missing appId is passed on as "". If the app is not found, the page gets an answer at
		 * once. If it is found, the answer waits for deleteAppOnActivityResult. With no listener,
		 * no answer is sent. Bad JSON is answered with a parse-failure reason.
		 */
		@JavascriptInterface
		public void deleteApp(final String id, final String jsonData) {

			try {
				JSONObject jsonObject = new JSONObject(jsonData);

				String appId = "";

				if (jsonObject.has("appId")) {
					appId = jsonObject.getString("appId");
				}

				if (mOnWidgetPortalStbListener != null) {
					boolean appFound = mOnWidgetPortalStbListener.onWpDeleteApp(appId);

					if (!appFound) {
						responseAsync(id, false, "{\"success\": false, \"reason\":\"uninstall_app_not_found\"}");
					} else {
						mDeleteAppAsyncId = id;
					}
				}

			} catch(JSONException e) {
				Log.e(TAG, "JSONException", e);
				responseAsync(id, false, "{\"success\": false, \"reason\":\"uninstall_could_not_parse_command\"}");
			}
		}

		@JavascriptInterface
		public void launchApp(final String id, final String jsonData) {

			try {
				JSONObject jsonObject = new JSONObject(jsonData);

				String appId = "";

				if (jsonObject.has("appId")) {
					appId = jsonObject.getString("appId");
				}

				if (mOnWidgetPortalStbListener != null) {
					boolean appLaunched = mOnWidgetPortalStbListener.onWpLaunchApp(appId);

					if (appLaunched) {
						responseAsync(id, true, "{\"success\": true}");
					} else {
						responseAsync(id, false, "{\"success\": false}");
					}
				}

			} catch(JSONException e) {
				Log.e(TAG, "JSONException with id: " + id + " data: " + jsonData, e);
				responseAsync(id, false, "{\"success\": false}");
			}
		}

		@JavascriptInterface
		public void getAppList(final String id, final String options) {

			if (mOnWidgetPortalStbListener != null) {
				mOnWidgetPortalStbListener.onWpGetAppList(new AppController.OnAppControllerAppListCallback() {
					@Override
					public void onAppListLoaded(List<AppEntry> appEntryList) {
						// Only fields marked with Gson's @Expose are serialized. The callback's
						// thread does not matter, because responseAsync posts its load.
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
						String jsonData = gson.toJson(appEntryList);

						responseAsync(id, true, jsonData);
					}
				});
			} else {
				responseAsync(id, false, "{}");
			}

		}

		@JavascriptInterface
		public int appSupportVersion() {
			// Returns -1 to the page when no listener is attached.
			return (mOnWidgetPortalStbListener != null) ?
					mOnWidgetPortalStbListener.onWpAppSupportVersion() : -1;
		}

		@JavascriptInterface
		public String getSubtitles(boolean getAsObject) {

			String subtitlesJson = "[]";

			if (mOnWidgetPortalStbListener != null) {
				List<FoMediaPlayerSubtitle> subtitles = mOnWidgetPortalStbListener.onWpGetSubtitles();
				// true returns the full objects with their @Expose fields. false returns a JSON
				// array of names only, for example ["English","German"]. Without a listener the
				// page gets "[]". getAudioTracks below follows the same rules.
				if (getAsObject) {
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					Log.e(TAG, "MVA getSubtitles object: " + gson.toJson(subtitles));
					subtitlesJson = gson.toJson(subtitles);
				} else {
					JSONArray subtitlesJsonArray = new JSONArray();
					for (FoMediaPlayerSubtitle subtitle : subtitles) {
						subtitlesJsonArray.put(subtitle.getName());
					}
					Log.e(TAG, "MVA getSubtitles string: " + subtitlesJsonArray.toString());
					subtitlesJson = subtitlesJsonArray.toString();
				}
			}
			return subtitlesJson;
		}

		@JavascriptInterface
		public String getAudioTracks(boolean getAsObject) {

			String audiotracksJson = "[]";

			if (mOnWidgetPortalStbListener != null) {
				List<FoMediaPlayerAudioTrack> audioTracks = mOnWidgetPortalStbListener.onWpGetAudioTracks();
				if (getAsObject) {
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					Log.e(TAG, "MVA getAudioTracks object: " + gson.toJson(audioTracks));
					audiotracksJson = gson.toJson(audioTracks);
				} else {
					JSONArray audioTracksJsonArray = new JSONArray();
					for (FoMediaPlayerAudioTrack audiotrack : audioTracks) {
						audioTracksJsonArray.put(audiotrack.getName());
					}
					Log.e(TAG, "MVA getAudioTracks string: " + audioTracksJsonArray.toString());
					audiotracksJson = audioTracksJsonArray.toString();
				}
			}
			return audiotracksJson;
		}
	}

	/**
	 * Fires onAppListChanged with the list as its single argument and event version 1. It checks
	 * only fokusEnv.device, not fireEvent as fireJsEventOnDevice does.
	 */
	public void onAppListChanged(List<AppEntry> appList) {

		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String jsonData = gson.toJson(appList);

		loadUrl("javascript:if(fokusEnv&&fokusEnv.device){fokusEnv.device.fireEvent(\"onAppListChanged\", [" + jsonData + "], 1)};");

	}

	/**
	 * RESULT_OK reports success, RESULT_CANCELED reports that the user cancelled, and any other
	 * code reports an unknown failure. Each answer goes to the id saved by deleteApp, which is
	 * then cleared.
	 */
	public void deleteAppOnActivityResult(int resultCode) {

		if (resultCode == Activity.RESULT_OK) {
			responseAsync(mDeleteAppAsyncId, true, "{\"success\": true, \"reason\":\"\"}");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			responseAsync(mDeleteAppAsyncId, false, "{\"success\": false, \"reason\":\"uninstall_user_cancelled\"}");
		} else {
			responseAsync(mDeleteAppAsyncId, false, "{\"success\": false, \"reason\":\"uninstall_failed_unknown\"}");
		}

		mDeleteAppAsyncId = "";

	}

	/**
	 * Keeps page alerts and console output in the Android log instead of showing them on screen.
	 */
	private class WidgetPortalChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url,
								 String message, JsResult result) {
			Log.d(TAG, "FoLog: OnJsAlert: " + message + " url: " + url);

			// Confirming at once shows no dialog and lets the page's script continue past alert().
			// Returning true tells the WebView the alert was handled.
			result.confirm();

			return true;
		}

		@Override
		public boolean onConsoleMessage (ConsoleMessage consoleMessage) {

			Log.d(TAG, "FoLog: onConsoleMessage " + consoleMessage.message() + " From line "
					+ consoleMessage.lineNumber() + " of "
					+ consoleMessage.sourceId() + ", sourceId: "
					+ consoleMessage.sourceId() );
			// Returning true marks the message as handled, so the WebView does not log it a second
			// time.
			return true;
		}

	}

}
