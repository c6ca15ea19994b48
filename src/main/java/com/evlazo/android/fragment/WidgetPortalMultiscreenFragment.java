/*
 * Hosts a web portal in a FokusOnWebview and connects it in both directions to the host activity,
 * which must implement OnWidgetPortalFragmentListener. onCreateView reads the fragment arguments
 * and calls initWebview, which builds the webview, registers JavaScriptAPI under the name
 * "Android" and loads the portal URL. Page scripts call JavaScriptAPI methods, which forward to
 * the listener, mostly through runOnUiThread, and answer request/response calls through
 * responseAsync. Native code reaches the page by handing javascript: URLs to loadUrl, which posts
 * them to the webview. The shared flag mWidgetPortalBootstrapped gates native-to-portal events and
 * back handling; it is cleared on every (re)load and set once the portal reports it has loaded.
 */
package com.evlazo.android.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.evlazo.android.BuildConfig;
import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.android.fokusonlibrary.transformer.DownloadTransformer;
import com.evlazo.android.fokusonlibrary.util.NetworkUtils;
import com.evlazo.android.service.OnWidgetPortalFragmentListener;
import com.evlazo.fokuson.widgetportal.view.FokusOnWebview;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives touches from the webview (forwarded to the listener) and webview callbacks for
 * file choosers and load errors, which are relayed only while resumed, because onPause removes
 * this listener.
 */
public class WidgetPortalMultiscreenFragment extends BaseFragment implements FokusOnWebview.OnFokusOnWebViewListener, View.OnTouchListener {
    private static final String TAG = WidgetPortalMultiscreenFragment.class.getSimpleName();
	/**
	 * Argument key for the portal URL; newInstance writes it and onCreateView reads it before the
	 * webview is built.
	 */
	private static final String INTENT_KEY_WIDGET_PORTALURL = "INTENT_KEY_WIDGET_PORTALURL";
    /**
     * Argument key for the loaded-callback mode; it decides whether onPortalLoaded or
     * getBuildVersion marks the portal as bootstrapped.
     */
    private static final String INTENT_KEY_PORTAL_CALLBACK_AVAILABLE = "INTENT_KEY_PORTAL_CALLBACK_AVAILABLE";

	/**
	 * An empty value means initWebview builds the webview without loading anything.
	 */
	private String mWidgetPortalUrl = "";
    /**
     * Container that holds exactly the current webview; initWebview clears it before adding a new
     * one.
     */
    private ViewGroup mWidgetPortalRoot;
	private FokusOnWebview mWidgetPortalWebView;

    /**
     * Host activity captured at attach and cleared at detach. Every bridge path checks it for
     * null, so calls after detach become no-ops or return defaults such as "", 0, false or -1.
     */
    private OnWidgetPortalFragmentListener mOnWidgetPortalFragmentListener;
	/**
	 * volatile because the JavaScript bridge writes it from the WebView's background thread while
	 * backPressed and the event methods read it on the UI thread. While false, state, network and
	 * subtitle events are not sent to the page.
	 */
	private volatile boolean mWidgetPortalBootstrapped = false;


	/**
	 * Options sent by the portal through setWidgetPortalProperties. onCreateView resets them with
	 * native back support off, so the back key finishes the activity until the portal opts in.
	 */
	private WidgetPortalProperties mWidgetPortalProperties;

	// When false, the portal counts as loaded as soon as it asks for the build version
	// instead of waiting for its onPortalLoaded callback.
	private boolean mIsPortalLoadedCallbackAvailable = true;

	/**
	 * Both values go into the argument bundle so they survive fragment recreation; onCreateView
	 * applies them.
	 */
	public static WidgetPortalMultiscreenFragment newInstance(String widgetPortalUrl, boolean isPortalLoadedCallbackAvailable) {

		WidgetPortalMultiscreenFragment widgetPortalFragment = new WidgetPortalMultiscreenFragment();
		Bundle args = new Bundle();
		args.putString(INTENT_KEY_WIDGET_PORTALURL, widgetPortalUrl);
        args.putBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE, isPortalLoadedCallbackAvailable);
        widgetPortalFragment.setArguments(args);

		return widgetPortalFragment;
	}

	/**
	 * On API level M and later this variant binds the listener. The Activity variant below skips
	 * binding there, so the listener is bound once on every API level.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Below M only the Activity variant binds, which keeps the Context variant from binding a
		// second time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	/**
	 * The host must implement the listener interface. A failed cast is rethrown with the context's
	 * name, so a wrong host fails at attach instead of at the first portal callback.
	 */
	private void onAttachToContext(Context context) {
		try {
			mOnWidgetPortalFragmentListener = (OnWidgetPortalFragmentListener) context;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(context.toString() + " does not implement the OnWidgetPortalFragmentListener interface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference makes the null checks in the bridge and in queued runnables skip
		// the host once the fragment has left it.
		mOnWidgetPortalFragmentListener = null;
	}

	/**
	 * Ordering matters here: the flag and properties are reset and the arguments are read before
	 * initWebview, because initWebview loads mWidgetPortalUrl at once and the page may start
	 * calling the bridge immediately.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_widget_portal, container, false);
		Bundle bundle = getArguments();

		// A freshly created view has a page that has not yet reported loaded, so pushed events and
		// native back stay off until it does.
		mWidgetPortalBootstrapped = false;
		mWidgetPortalProperties = new WidgetPortalProperties();
		mWidgetPortalProperties.setNativeBackEventSupport(false);
		mWidgetPortalProperties.setTypeDetailHlsPlayer(false);
		// Without arguments the URL stays "" (nothing is loaded) and the loaded-callback mode
		// stays true.
		if (bundle != null) {
			mWidgetPortalUrl = bundle.getString(INTENT_KEY_WIDGET_PORTALURL);
            mIsPortalLoadedCallbackAvailable = bundle.getBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE);
        }

        mWidgetPortalRoot = rootView.findViewById(R.id.fragment_widgetportal_container);

        // Needs mWidgetPortalRoot and mWidgetPortalUrl, which are set just above.
        initWebview();

        // We always turn off subtitles when creating the fragment
        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(false);
        }

        overrideFonts(getActivity(), rootView);

		return rootView;
	}



    /**
     * A file chooser started by fokusOnWebViewOpenFileChooser returns here. The result is passed
     * on to the webview, which matches it by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	Log.d(TAG, "onActivityResult " + requestCode);
    	mWidgetPortalWebView.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Resumes the webview and makes it the focus target. The listener is set again here because
	 * onPause removes it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mWidgetPortalWebView.onResume();
		mWidgetPortalWebView.requestFocus();
		mWidgetPortalWebView.setOnFokusWebViewListener(this);
	}

	/**
	 * Removing the listener while paused stops file chooser and error callbacks from reaching a
	 * fragment that is not in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mWidgetPortalWebView.onPause();
		mWidgetPortalWebView.removeOnFokusWebViewListener();
	}

	/**
	 * Tear-down order: drop the clients and the "Android" interface, detach the webview from its
	 * parent, then destroy it. Android requires a WebView to leave the view hierarchy before
	 * destroy is called.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		mWidgetPortalWebView.setWebChromeClient(null);
		mWidgetPortalWebView.removeJavascriptInterface("Android");
		mWidgetPortalWebView.setWebViewClient(null);
		mWidgetPortalRoot.removeAllViews();
		mWidgetPortalWebView.destroy();
	}

    /**
     * Tells the portal the new orientation, mapped to 1 or 3 by postRotationEvent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Notify the portal about the new orientation
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        postRotationEvent(getResources().getConfiguration().orientation);
    }

	/**
	 * Replaces any existing webview with a newly configured one and, when the URL is non-empty,
	 * starts loading it. It is called from onCreateView and from loadUrl when backgroundFixHack is
	 * set. A rebuild discards the page state, and the container is emptied before the old view is
	 * destroyed.
	 */
	private void initWebview() {
		// Prepare webview
        mWidgetPortalRoot.removeAllViews();
        if (mWidgetPortalWebView != null) {
            mWidgetPortalWebView.destroy();
        }

        mWidgetPortalWebView = new FokusOnWebview(getActivity());
        mWidgetPortalWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWidgetPortalWebView.setOnTouchListener(this);

		// On KitKat the chooser offers images only; other versions accept images or videos, using
		// the "|" separated form FokusOnWebview expects.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			mWidgetPortalWebView.setUploadableFileTypes("image/*");
		} else {
			mWidgetPortalWebView.setUploadableFileTypes("image/*|video/*");

		}
        // Compatibility mode, available from Lollipop, lets an https page load some http resources
        // such as images instead of blocking all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWidgetPortalWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		mWidgetPortalWebView.getSettings().setJavaScriptEnabled(true);
        mWidgetPortalWebView.getSettings().setSupportZoom(false);
        mWidgetPortalWebView.getSettings().setLoadsImagesAutomatically(true);

		// The app cache lives in the activity's cache directory, so it needs an attached activity;
		// DOM storage lets the portal keep its localStorage.
		String appCachePath = getActivity().getCacheDir().getAbsolutePath();
		mWidgetPortalWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWidgetPortalWebView.getSettings().setAllowFileAccess(true);
		mWidgetPortalWebView.getSettings().setAppCachePath(appCachePath);
		mWidgetPortalWebView.getSettings().setAppCacheEnabled(true);
		mWidgetPortalWebView.getSettings().setDomStorageEnabled(true);

		// The name "Android" is the global object page scripts call. onDestroy removes the
		// interface by the same name, so both must change together.
		mWidgetPortalWebView.addJavascriptInterface(new JavaScriptAPI(), "Android");
		// An empty URL skips loading; the caller can load later through loadUrl or reloadPortal.
		if(!mWidgetPortalUrl.equals("")) {
			Log.d(TAG, "Loading url 1: " + mWidgetPortalUrl);
			mWidgetPortalWebView.loadUrl(mWidgetPortalUrl);
		}

		// Make the webview transparent
		mWidgetPortalWebView.setBackgroundColor(Color.TRANSPARENT);

		mWidgetPortalRoot.addView(mWidgetPortalWebView);
		mWidgetPortalWebView.setOnFokusWebViewListener(this);
	}

	/**
	 * Reloads the portal from its initial url
	 */
	public void reloadPortal() {
		// Clearing the flag holds back pushed events and native back until the reloaded page
		// reports loaded again. Unlike the loadUrl methods, this loads synchronously rather than
		// posting.
		mWidgetPortalBootstrapped = false;
		if(mWidgetPortalWebView != null) {
			mWidgetPortalWebView.loadUrl(mWidgetPortalUrl);
			// We always turn off subtitles when reloading the portal
            if(mOnWidgetPortalFragmentListener != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(false);
            }
		}
	}

	/**
	 * Re-fetches the current page (which may not be the initial URL) and leaves
	 * mWidgetPortalBootstrapped as it was.
	 */
	public void reload() {
		if(mWidgetPortalWebView != null) {
			mWidgetPortalWebView.reload();
		}
	}

	/**
	 * When backgroundFixHack is true the webview is rebuilt first, which also reloads the stored
	 * initial URL if set before the posted url runs. The new callback mode takes effect for the
	 * next getBuildVersion or onPortalLoaded call.
	 */
	public void loadUrl(final String url, final boolean isPortalLoadedCallbackAvailable, final boolean backgroundFixHack) {
		if (backgroundFixHack) {
			initWebview();
		}
        mIsPortalLoadedCallbackAvailable = isPortalLoadedCallbackAvailable;
        if(mWidgetPortalWebView != null) {
            // Posting runs the load on the UI thread after any loads already queued; the null
            // check is repeated because the view can change before the runnable runs.
            mWidgetPortalWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (mWidgetPortalWebView != null) {
                        Log.d(TAG, "Loading url 2: " + url);
                        mWidgetPortalWebView.loadUrl(url);
                    }
                }
            });
        }
	}

	/**
	 * Every javascript: injection in this class goes through here. Posting makes it callable from
	 * the bridge's background thread, and injections run in the order they were posted.
	 */
	public void loadUrl(final String url) {
		if(mWidgetPortalWebView != null) {
			mWidgetPortalWebView.post(new Runnable() {
				@Override
				public void run() {
					if (mWidgetPortalWebView != null) {
						Log.d(TAG, "Loading url 3: " + url);
						mWidgetPortalWebView.loadUrl(url);
					}
				}
			});

		}
	}

	/**
	 * WebView timers are global, so pausing them affects every webview in the process, not only
	 * this one.
	 */
	public void pauseWebviewTimers() {
		if(mWidgetPortalWebView != null){
			mWidgetPortalWebView.pauseTimers();
		}
	}

	public void resumeWebviewTimers() {
		if(mWidgetPortalWebView != null){
            Log.d(TAG, "Resume js timers");
            mWidgetPortalWebView.resumeTimers();
		}
	}

	/**
	 * Converts page CSS pixels to device pixels with the display density, truncating toward zero;
	 * at density 1.5, 101 becomes 151.5 and then 151.
	 */
	private int convertWithScale(int pixel) {
		float scale = this.getActivity().getResources().getDisplayMetrics().density;
		return (int) ((pixel) * scale);
	}

	/**
	 * When the portal is loaded and has enabled native back support, the back key is passed to the
	 * page as a JavaScript back event; the page can answer through onBackEvent(true) to close. In
	 * any other case the activity is finished directly.
	 */
	public void backPressed() {
		if (mWidgetPortalBootstrapped && mWidgetPortalProperties.isNativeBackEventSupport()) {
			loadUrl("javascript:if(fokusEnv&&fokusEnv.widgetManager){fokusEnv.widgetManager.fireBackEvent();}else{console.log('From Android native code: fokusEnv or widgetmanager not initialized!')}");
		} else if (mOnWidgetPortalFragmentListener != null) {
			mOnWidgetPortalFragmentListener.onWidgetPortalFragmentFinishActivity();
		}
	}

	/**
	 * Object exposed to page scripts as "Android". Its methods run on a WebView background thread,
	 * so the ones that act on the host post to the UI thread and repeat the listener null check
	 * inside the runnable. Getters query the listener directly and return synchronously. Methods
	 * taking (id, data) reply later through responseAsync using the same id.
	 */
	final class JavaScriptAPI {

		JavaScriptAPI() {
		}

		@JavascriptInterface
		public void stop() {
			Log.d(TAG, "Stop");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentStop();
					}
				}
			});

		}

		@JavascriptInterface
		public void pause() {
			Log.d(TAG, "Pause");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentPause();
					}
				}
			});
		}

        /**
         * The URL from the page is passed to the host unchanged.
         */
        @JavascriptInterface
        public void play(final String url) {
            Log.d(TAG, "play: "+url);
            WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnWidgetPortalFragmentListener != null) {
                        mOnWidgetPortalFragmentListener.onWidgetPortalFragmentPlay(url);
                    }
                }
            });
        }

        /**
         * The position comes from the page as a long and is handed to the host as-is.
         */
        @JavascriptInterface
        public void resume(final long position) {
			Log.d(TAG, "Resume:" + position);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentResume(position);
					}
				}
			});
        }

		/**
		 * The rectangle is scaled from CSS to device pixels before the UI-thread hop. At density
		 * 3, x 10, y 20, width 320 and height 180 become 30, 60, 960 and 540.
		 */
		@JavascriptInterface
		public void setVideo(int x, int y, int width, int height, int duration) {
			Log.d(TAG, "SetVideo: " + y + ", " + x + ", " + width + ", " + height);

				final int convertedX = convertWithScale(x);
				final int convertedY = convertWithScale(y);
				final int convertedWidth = convertWithScale(width);
				final int convertedHeight = convertWithScale(height);

				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetVideo(convertedX, convertedY, convertedWidth, convertedHeight);
						}
					}
				});
		}

		@JavascriptInterface
		public void fullscreen(final int duration) {
			Log.d(TAG, "fullscreen");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentFullScreen();
					}
				}
			});
		}

		/**
		 * Returns "" when no host is attached.
		 */
		@JavascriptInterface
		public String getMacAddress() {
			Log.d(TAG, "GetMacAddress");
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetMacAddress() : "";
		}

		/**
		 * Answered by NetworkUtils, so this works even without a host.
		 */
		@JavascriptInterface
		public String getIpAddress() {
			Log.d(TAG, "GetIpAddress");
			return NetworkUtils.getIpAddress();
		}

		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public String getDisplay() {
			Log.d(TAG, "GetDisplay");
			return Build.DISPLAY;
		}

		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public String getDevice() {
			Log.d(TAG, "GetDevice");
			return Build.DEVICE;
		}

		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public String getModel() {
			Log.d(TAG, "GetModel: " + Build.MODEL);
			return Build.MODEL;
		}

		@JavascriptInterface
		public String getManufacturer() {
			Log.d(TAG, "GetManufaturer");
			return Build.MANUFACTURER;
		}

		/**
		 * This getter also does work beyond returning a value. It queues a rotation event so the
		 * page learns its orientation. When the page has no onPortalLoaded callback, this call
		 * counts as the load signal: it sets the bootstrapped flag and notifies the host. The
		 * version name is cut to 32 characters, so a 40-character name returns only its first 32.
		 */
		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public String getBuildVersion() {
			Log.d(TAG, "GetBuildVersion");
			postRotationEvent(getResources().getConfiguration().orientation);
            if (!mIsPortalLoadedCallbackAvailable) {
                mWidgetPortalBootstrapped = true;
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOnPortalLoaded();
                }
            }
			String buildVersion = BuildConfig.VERSION_NAME;
			if (buildVersion.length() > 32) {
				buildVersion = buildVersion.substring(0, 32);
			}
			return buildVersion;
		}

		@JavascriptInterface
		public String getSerialNumber() {
			String serial = mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetSerial() : "";
			Log.d(TAG, "GetSerialNumber: " + serial);
			return serial;
		}

		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public String getFirmwareVersion() {
			Log.d(TAG, "GetFirmwareVersion: " + Build.VERSION.RELEASE);
			return Build.VERSION.RELEASE;
		}

		/**
		 * Gson returns null for input such as "null" or an empty string; the previous properties
		 * are then kept. A syntax error is logged and the previous properties are also kept.
		 */
		@JavascriptInterface
		public void setWidgetPortalProperties(String json) {
			Log.d(TAG, "setWidgetPortalProperties");

			Gson gson = new Gson();
			try {
				WidgetPortalProperties properties = gson.fromJson(json, WidgetPortalProperties.class);
				// No properties at all keeps the ones before.
				if (properties != null) {
					mWidgetPortalProperties = properties;
				}
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "The properties was syntactically incorrect", e);
			}
		}

		/**
		 * Uses the same mapping as postRotationEvent: portrait gives 1, and landscape or an
		 * undefined orientation gives 3.
		 */
		@JavascriptInterface
		public int getInitialOrientation() {
			int orientation = getResources().getConfiguration().orientation;
			int initialOrientation = 1;
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				initialOrientation = 3;
			}
			Log.d(TAG, "GetInitialOrientation: " + initialOrientation);
			return initialOrientation;
		}

		@JavascriptInterface
		public String getBuildDate() {
			Log.d(TAG, "GetBuildDate: " + BuildConfig.BUILD_TIME);
			return BuildConfig.BUILD_TIME;
		}

		/**
		 * Returns 0 when no host is attached.
		 */
		@JavascriptInterface
		public long getDuration() {
			Log.d(TAG, "getDuration");
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetDuration() : 0;
		}

		/**
		 * In callback mode this is what marks the portal bootstrapped. In the other mode the flag
		 * is set by getBuildVersion, and the host is still notified here if the page calls it.
		 * Nothing happens without a host.
		 */
		@JavascriptInterface
		public void onPortalLoaded() {
			Log.d(TAG, "onPortalLoaded");

			if (mOnWidgetPortalFragmentListener != null) {
                if (mIsPortalLoadedCallbackAvailable) {
                    mWidgetPortalBootstrapped = true;
                }
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOnPortalLoaded();
            }
		}

		/**
		 * Returns 0 without a host, the same as getDuration.
		 */
		@JavascriptInterface
		public long getCurrentPosition() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetPosition() : 0;
		}

		/**
		 * Takes milliseconds as an int from the page and passes them to the host unchanged.
		 */
		@JavascriptInterface
		public void setPosition(final int msec) {
			Log.d(TAG, "gotoPosition: " + msec);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetPosition(msec);
					}
				}
			});
		}

		@JavascriptInterface
		public void fastForward() {
			Log.d(TAG, "FastForward");

		}

		@JavascriptInterface
		public void rewind() {
			Log.d(TAG, "Rewind");

		}

		/**
		 * Only the show request reaches the host; the duration appears in the log alone.
		 */
		@JavascriptInterface
		public void showMenu(int duration) {
			Log.d(TAG, "ShowMenu: " + duration);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentShowMenu();
					}
				}
			});
		}

		/**
		 * Mirrors showMenu: the duration is logged and the host is told to hide the menu.
		 */
		@JavascriptInterface
		public void hideMenu(int duration) {
			Log.d(TAG, "HideMenu: " + duration);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentHideMenu();
					}
				}
			});
		}

		/**
		 * Returns "" when no host is attached.
		 */
		@JavascriptInterface
		public String getTypeDetail() {
			Log.d(TAG, "Get Type Detail");
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetTypeDetail() : "";
		}

		/**
		 * The portal's answer to the back event fired by backPressed. True finishes the activity;
		 * false means the page handled back itself.
		 */
		@JavascriptInterface
		public void onBackEvent(boolean finishNative) {
			Log.d(TAG, "onBackEvent: " + finishNative);
			if (finishNative && mOnWidgetPortalFragmentListener != null) {
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentFinishActivity();
			}
		}

		/**
		 * Returns "" when no host is attached.
		 */
		@JavascriptInterface
		public String getWebloginPassword() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetWebloginPassword() : "";
		}

		/**
		 * Returns "" when no host is attached; otherwise the host's value.
		 */
		@JavascriptInterface
		public String getOTTNetworkID() {
			String networkId = "";
			if (mOnWidgetPortalFragmentListener != null) {
				Log.d(TAG, "getOttNetworkId: " + mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetOTTNetworkID());
				networkId = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetOTTNetworkID();
			}
			return networkId;
		}

		/**
		 * False when no host is attached.
		 */
		@JavascriptInterface
		public boolean isPlaying() {
			boolean playing = false;
			if (mOnWidgetPortalFragmentListener != null) {
				Log.d(TAG, "IsPlaying: " + mOnWidgetPortalFragmentListener.onWidgetPortalFragmentIsPlaying());
				playing = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentIsPlaying();
			}
			return playing;
		}

		@JavascriptInterface
		public void showNavigationMenu() {
			Log.d(TAG, "showNavigationMenu");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentShowNavigationMenu();
					}
				}
			});
		}

		@JavascriptInterface
		public void hideNavigationMenu() {
			Log.d(TAG, "hideNavigationMenu");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentHideNavigationMenu();
					}
				}
			});
		}

		/**
		 * The media info string is passed to the host unparsed.
		 */
		@JavascriptInterface
		public void sendMediaInfo(final String mediaInfo) {
			Log.d(TAG, "sendMediaInfo: " + mediaInfo);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSendMediaInfo(mediaInfo);
					}
				}
			});
		}

		/**
		 * Writes go to the host on the UI thread, so a getValue called right after may run before
		 * the write is applied.
		 */
		@JavascriptInterface
		public void setValue(final String key, final String value) {
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetValue(key, value);
					}
				}
			});
		}

		/**
		 * "" is passed as the fallback the host may return when the key is absent, and "" is also
		 * returned when no host is attached.
		 */
		@JavascriptInterface
		public String getValue(String key) {
			String result = "";
			if (mOnWidgetPortalFragmentListener != null) {
				result = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetValue(key, result);
			}
			return result;
		}

		/**
		 * Unlike most commands, this calls the host directly on the bridge thread without posting
		 * to the UI thread.
		 */
		@JavascriptInterface
		public void setOrientation(final String orientation, final boolean lock) {
			if (mOnWidgetPortalFragmentListener != null) {
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetOrientation(orientation, lock);
			}
		}

		/**
		 * Also called directly on the bridge thread; the host receives the URL, title and MIME
		 * type unchanged.
		 */
		@JavascriptInterface
		public void loadExternalUri(final String url, final String title, final String mimeType) {
			if (mOnWidgetPortalFragmentListener != null) {
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentLoadExternalUri(url, title, mimeType);
			}
		}

		/**
		 * Returns true as soon as the request is queued, before the host has handled it.
		 */
		@JavascriptInterface
		public boolean setCloseCaption(final String id) {
			Log.d(TAG, "setCloseCaption " + id);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetClosedCaption(id);
					}
				}
			});
			return true;
		}

		/**
		 * The one-argument overload below forwards with "" as the second language.
		 */
		@JavascriptInterface
		public boolean setSubtitleLanguage(final String langIso1, final String langIso2) {
			Log.d(TAG, "setSubtitleLanguage: " + langIso1 + ", " + langIso2);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetSubtitleLanguage(langIso1, langIso2);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean setSubtitleLanguage(final String langIso1) {
			Log.d(TAG, "setSubtitleLanguage: " + langIso1);
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetSubtitleLanguage(langIso1, "");
					}
				}
			});
			return true;
		}

		/**
		 * Like the other subtitle calls, this returns true before the host has acted.
		 */
		@JavascriptInterface
		public boolean enableSubtitles() {
			Log.d(TAG, "enableSubtitles");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(true);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public boolean disableSubtitles() {
			Log.d(TAG, "disableSubtitles");
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(false);
					}
				}
			});
			return true;
		}

		@JavascriptInterface
		public void getAvailableSubtitles(final String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							List<FoMediaPlayerSubtitle> subtitles = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetSubtitles();

							Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
							String json = gson.toJson(subtitles);

							responseAsync(id, true, json);
						}
					}
				});
			} else {
				responseAsync(id, false, "{}");
			}
		}

		/**
		 * Same pattern as getAvailableSubtitles, applied to audio tracks.
		 */
		@JavascriptInterface
		public void getAvailableAudioTracks(final String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							List<FoMediaPlayerAudioTrack> audioTracks = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetAudioTracks();

							Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
							String json = gson.toJson(audioTracks);

							responseAsync(id, true, json);
						}
					}
				});
			} else {
				responseAsync(id, false, "{}");
			}
		}

		/**
		 * Success is sent at once, before the JSON is parsed on the UI thread, so the reply does
		 * not reflect the outcome. A missing "path" key passes "", and invalid JSON is only
		 * logged.
		 */
		@JavascriptInterface
		public void setExternalSubtitlePath(final String id, final String data) {
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject(data);
						String path = "";
						if (jsonObject.has("path"))
							path = jsonObject.getString("path");
						if (mOnWidgetPortalFragmentListener != null) {
							mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetExternalSubtitlePath(path);
						}

					} catch (JSONException e) {
						Log.e(TAG, "JSONException with id: " + id + " data: " + data, e);
					}
				}
			});

			responseAsync(id, true, "{}");
		}

		/**
		 * Returns true once the change is queued for the UI thread.
		 */
		@JavascriptInterface
		public boolean setAudioLanguage(final String langIso1, final String langIso2) {
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetAudioLanguage(langIso1, langIso2);
					}
				}
			});
			return true;
		}

		/**
		 * False when no host is attached, as is isSubtitlesSupported below.
		 */
		@JavascriptInterface
		public boolean isAudioTracksSupported() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentAudioTracksSupported() : false;
		}

		@JavascriptInterface
		public boolean isSubtitlesSupported() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitlesSupported() : false;
		}

		/**
		 * Without a host the device model name is returned instead.
		 */
		@JavascriptInterface
		public String getName() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetName() : Build.MODEL;
		}

		@JavascriptInterface
		public boolean openDebugSettings() {
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOpenDebugSettings();
					}
				}
			});
			return true;
		}

		/**
		 * The reply is a JavaScript object literal with unquoted keys, such as {state: "UP", type:
		 * "<ConnectionType name>"}. That works because responseAsync inserts it as code rather
		 * than parsing it as JSON. No reply is sent without a host.
		 */
		@JavascriptInterface
		public void getConnectionState(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				String state = mOnWidgetPortalFragmentListener.onWidgetPortalIsOnline() ? "UP" : "DOWN";
				responseAsync(id, true, "{state: \"" + state + "\", type: \"" + mOnWidgetPortalFragmentListener.onWidgetPortalGetConnectionType().name() + "\"}");
			}
		}

		@JavascriptInterface
		public boolean isDownloadSupported() {
			return true;
		}

		/**
		 * Each Download is converted by DownloadTransformer and collected into a JSON array, so an
		 * empty list replies with "[]". No reply is sent without a host.
		 */
		@JavascriptInterface
		public void listDownloads(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				List<Download> updatedDownloadList = mOnWidgetPortalFragmentListener.onWidgetPortalListDownloads();
				DownloadTransformer dt = new DownloadTransformer();

				JSONArray jsonArray = new JSONArray();
				for(Download download: updatedDownloadList) {
					jsonArray.put(dt.downloadToJsonObject(download));
				}

				responseAsync(id, true, jsonArray.toString());
			}
		}

		/**
		 * A payload the transformer cannot turn into a Download gets a failure reply. Otherwise
		 * the Download returned by the host is serialized with plain Gson (all fields), which
		 * differs from the transformer format listDownloads uses.
		 */
		@JavascriptInterface
		public void startDownload(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				Gson gson = new Gson();
				DownloadTransformer dt = new DownloadTransformer();
				Download download = dt.jsonStringToDownload(data);
				if (download != null) {
					download = mOnWidgetPortalFragmentListener.onWidgetPortalStartDownload(download);
					String downloadObject = gson.toJson(download);
					responseAsync(id, true, downloadObject);
				} else {
					responseAsync(id, false, "{}");
				}
			}
		}

		/**
		 * With a host attached, the id and data are logged.
		 */
		@JavascriptInterface
		public void pauseDownload(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				Log.d(TAG, "pauseDownload id: " + id + " data: " + data);
			}
		}

		/**
		 * With a host attached, the id and data are logged.
		 */
		@JavascriptInterface
		public void resumeDownload(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				Log.d(TAG, "resumeDownload id: " + id + " data: " + data);
			}
		}

		/**
		 * Takes the same path as deleteDownload: the host's delete call, then success, or failure
		 * if the payload does not parse.
		 */
		@JavascriptInterface
		public void cancelDownload(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				DownloadTransformer dt = new DownloadTransformer();
				Download download = dt.jsonStringToDownload(data);
				if (download != null) {
					mOnWidgetPortalFragmentListener.onWidgetPortalDeleteDownload(download);
					responseAsync(id, true, "{}");
				} else {
					responseAsync(id, false, "{}");
				}
			}
		}

		/**
		 * Deletes through the host when the payload parses into a Download; otherwise replies with
		 * failure.
		 */
		@JavascriptInterface
		public void deleteDownload(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				DownloadTransformer dt = new DownloadTransformer();
				Download download = dt.jsonStringToDownload(data);
				if (download != null) {
					mOnWidgetPortalFragmentListener.onWidgetPortalDeleteDownload(download);
					responseAsync(id, true, "{}");
				} else {
					responseAsync(id, false, "{}");
				}
			}
		}

		/**
		 * Both parses must succeed. The transformer builds the Download for the host, and the
		 * reply echoes the request data after a round trip through JSONObject, which may reorder
		 * keys or change whitespace.
		 */
		@JavascriptInterface
		public void updateDownload(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				DownloadTransformer dt = new DownloadTransformer();
				Download download = dt.jsonStringToDownload(data);
				String downloadJson = null;
				try {
					downloadJson = new JSONObject(data).toString();
				} catch (JSONException e) {
					Log.e(TAG, "JSONException with id: " + id + " data: " + data, e);
				}
				if (download != null && downloadJson != null) {
					mOnWidgetPortalFragmentListener.onWidgetPortalUpdateDownload(download);
					responseAsync(id, true, downloadJson);
				} else {
					responseAsync(id, false, "{}");
				}
			}
		}

		/**
		 * The reply is sent only after the host has switched portals on the UI thread; no reply is
		 * sent without a host.
		 */
		@JavascriptInterface
		public void loadOnlinePortal(final String id, String data) {
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalLoadOnlinePortal();
						responseAsync(id, true, "{}");
					}
				}
			});
		}

		/**
		 * Same pattern as loadOnlinePortal, for the offline portal.
		 */
		@JavascriptInterface
		public void loadOfflinePortal(final String id, String data) {
			WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnWidgetPortalFragmentListener != null) {
						mOnWidgetPortalFragmentListener.onWidgetPortalLoadOfflinePortal();
						responseAsync(id, true, "{}");
					}
				}
			});
		}

		/**
		 * Returns -1 when no host is attached.
		 */
		@JavascriptInterface
		public long getDownloadManagerVersion() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalGetDownloadManagerVersion() : -1;
		}

		/**
		 * "playOnConnect" defaults to true when absent, and "deviceId" is required. A missing id
		 * or invalid JSON, including a non-boolean playOnConnect, replies with failure. No reply
		 * is sent without a host.
		 */
		@JavascriptInterface
		public void connectToCastingDevice(String id, final String data) {
			Log.d(TAG, "ConnectToCastingDevice: "+data);
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							try {
								JSONObject jsonObject = new JSONObject(data);

								boolean playOnConnect = true;
								if (jsonObject.has("playOnConnect")) {
									playOnConnect = jsonObject.getBoolean("playOnConnect");
								}

								if (jsonObject.has("deviceId")) {
									String deviceId = jsonObject.getString("deviceId");
									mOnWidgetPortalFragmentListener.onWidgetPortalFragmentConnectToCastingDevice(deviceId, playOnConnect);
									responseAsync(id, true, "{}");
								} else {
									responseAsync(id, false, "{}");
								}
							} catch (JSONException e) {
								Log.e(TAG, "JSONException with id: " + id + " data: " + data, e);
								responseAsync(id, false, "{}");
							}
						}
					}
				});
			}
		}

		/**
		 * The host disconnects on the UI thread, then success is sent; without a host there is no
		 * reply.
		 */
		@JavascriptInterface
		public void disconnectFromCastingDevice(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							Log.d(TAG, "Disconnect from casting device");
							mOnWidgetPortalFragmentListener.onWidgetPortalFragmentDisconnectFromCastingDevice();
							responseAsync(id, true, "{}");
						}
					}
				});
			}
		}

		/**
		 * The device list is serialized with plain Gson, so all fields of CastingDevice are sent.
		 */
		@JavascriptInterface
		public void getAvailableCastingDevices(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							List<CastingDevice> devices = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetAvailableCastingDevices();
							responseAsync(id, true, new Gson().toJson(devices));
						}
					}
				});
			}
		}

		/**
		 * Builds its reply with the same JSON helper as onCastStateChanged, so a pulled state and
		 * a pushed state have the same shape.
		 */
		@JavascriptInterface
		public void getCastingState(String id, final String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							CastingConnectionState castingConnectionState = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetCastingConnectionState();
							CastingDevice castingDevice = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetCastingDevice();
							CastingSession castingSession = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetCastingSession();
							responseAsync(id, true, getCastStateChangedJsonString(castingConnectionState, castingDevice, castingSession));
						}
					}
				});
			}
		}

		/**
		 * Returns -1 when no host is attached, like getDownloadManagerVersion.
		 */
		@JavascriptInterface
		public long getCastingManagerVersion() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalGetCastingManagerVersion() : -1;
		}

		/**
		 * Success is sent whether or not a host is attached, and before the host has received the
		 * metadata.
		 */
		@JavascriptInterface
		public void setMetadata(String id, final String metadata) {
			if (mOnWidgetPortalFragmentListener != null) {
				WidgetPortalMultiscreenFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOnWidgetPortalFragmentListener != null) {
							mOnWidgetPortalFragmentListener.onWidgetPortalSetMetadata(metadata);
						}
					}
				});
			}

			responseAsync(id, true, "{}");
		}

		/**
		 * Success means only that the JSON parsed to a non-null Notification. An empty string
		 * makes Gson return null, so the reply is -1. A parsed notification still reports success
		 * even without a host, in which case it is not scheduled.
		 */
		@JavascriptInterface
		public void scheduleNotification(String id, String data) {
			boolean success = false;
			Gson gson = new Gson();

			Notification notification = null;
			try {
				notification = gson.fromJson(data, Notification.class);
				success = notification != null;
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "The notification json was syntactically incorrect (2): "+data, e);
			} catch (JsonParseException e) {
				Log.e(TAG, "The notification json was syntactically incorrect (3): "+data, e);
			}

			if (mOnWidgetPortalFragmentListener != null && notification != null) {
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentScheduleNotification(notification);
			}

			responseAsync(id, success, "{}");
		}

		/**
		 * The outer id tags the reply, while the "id" inside data names the notification to
		 * cancel. A missing key, invalid JSON or no host all reply with failure.
		 */
		@JavascriptInterface
		public void cancelNotification(String id, String data) {
			boolean success = false;
			if (mOnWidgetPortalFragmentListener != null) {
				try {
					JSONObject jsonObject = new JSONObject(data);

					if (jsonObject.has("id")) {
						mOnWidgetPortalFragmentListener.onWidgetPortalFragmentCancelNotification(jsonObject.getString("id"));
						success = true;
					}
				} catch (JSONException e) {
				}
			}
			responseAsync(id, success, "{}");
		}

		@JavascriptInterface
		public void listNotifications(String id, String data) {
			if (mOnWidgetPortalFragmentListener != null) {
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				responseAsync(id, true, gson.toJson(mOnWidgetPortalFragmentListener.onWidgetPortalFragmentListNotification()));
			} else {
				responseAsync(id, true, "[]");
			}
		}

		/**
		 * The answer travels in the success flag rather than in data: 1 if the notification
		 * exists, and -1 otherwise, including for a missing id, invalid JSON or no host.
		 */
		@JavascriptInterface
		public void hasNotification(String id, String data) {
			boolean success = false;
			if (mOnWidgetPortalFragmentListener != null) {
				try {
					JSONObject jsonObject = new JSONObject(data);

					if (jsonObject.has("id")) {
						success = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentHasNotification(jsonObject.getString("id"));
					}

				} catch (JSONException e) {
				}
			}
			responseAsync(id, success, "{}");
		}

		/**
		 * False when no host is attached.
		 */
		@JavascriptInterface
		public boolean supportsNotifications() {
			return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSupportsNotifications() : false;
		}
	}

	/**
	 * Fire an event to an object attached to the device
	 *
	 * @param type
	 * 		Event type
	 * @param data
	 * 		A json encoded list of properties. Make sure that the property values are enclosed with quotes.
	 * 		E.g. '"MACADDRESS", "123456", "type", "1"'
	 * @param delay
	 * 		milliseconds in which the execution of the event will be delayed.
	 * @param object
	 * 		The object name of which the event will be fired.
	 */
	@SuppressWarnings("unused")
	public void fireJsEventOnDevice(String type, String data, int delay, String object) {
		// The generated script checks that fokusEnv, the named object and its fireEvent exist
		// before calling, so events sent before the portal is ready are dropped silently. The data
		// is placed inside [...] as the argument list. For type "t", data "\"a\", \"1\"", delay 1
		// and object "device", the call is fokusEnv.device.fireEvent("t", ["a", "1"], 1).
		loadUrl("javascript:if(fokusEnv&&fokusEnv."+object+"&&fokusEnv."+object+".fireEvent"+"){fokusEnv."+object+".fireEvent(\"" + type + "\", [" + escapePercentForJsUrl(data) + "], " + delay + ");}");
	}

	/**
	 * Fire an event on the nativeTablet object of the portal
	 *
	 * @param type
	 * 		Event type
	 * @param data
	 * 		A json encoded list of properties. Make sure that the property values are enclosed with quotes.
	 * 		E.g. '"MACADDRESS", "123456", "type", "1"'
	 * @param delay
	 * 		milliseconds in which the execution of the event will be delayed.
	 */
	@SuppressWarnings("unused")
	public void fireJsEventOnNativeTablet(String type, String data, int delay) {
		// Same as fireJsEventOnDevice, but it targets the global nativeTablet object and checks
		// only that object and its fireEvent.
		loadUrl("javascript:if(nativeTablet&&nativeTablet.fireEvent"+"){nativeTablet.fireEvent(\""+type+"\", ["  + escapePercentForJsUrl(data) + "], " + delay + ");}");
	}

	/**
	 * Answers an asynchronous portal request; success is passed as 1, failure as -1.
	 */
	@SuppressWarnings("unused")
	public void responseAsync(String id, boolean success, String data) {
		// The request id is turned into a number or a quoted string by toJsIdLiteral; success
		// becomes 1 and failure -1. The data is inserted as a raw JavaScript expression, so it
		// must be valid code such as JSON. Nothing happens if the page has no
		// nativeTablet.responseAsync.
		loadUrl("javascript:if(nativeTablet&&nativeTablet.responseAsync"+"){nativeTablet.responseAsync("+toJsIdLiteral(id)+", "+(success ? 1 : -1)+", "+escapePercentForJsUrl(data)+")}");
	}

	/**
	 * Ids that look like plain decimal numbers pass through unquoted, so "42" stays 42 and "-3.5"
	 * stays -3.5. Anything else, for example "abc" or "1e5", is quoted by JSONObject.quote and
	 * gets the same percent rewrite as the data.
	 */
	private static String toJsIdLiteral(String id) {
		if (id != null && id.matches("-?\\d+(\\.\\d+)?")) {
			return id;
		}
		return JSONObject.quote(id).replace("%", "\\u0025");
	}

	private static String escapePercentForJsUrl(String json) {
		return json == null ? "null" : json.replace("%", "\\u0025");
	}

	/**
	 * Triggers a onOrientationChanged event on the portal.
	 *
	 * @param orientation
	 * 		The Android configuration orientation. The portal receives 1 (PORTRAIT)
	 * 		for portrait and 3 (LANDSCAPE) for anything else.
	 */
	public void postRotationEvent(final int orientation) {
		// Anything other than portrait, including undefined, maps to 3.
		int orientationWidgetPortal = 3;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationWidgetPortal = 1;
		}

		final int orientationWidgetPortalFinal = orientationWidgetPortal;
		// The script runs 100 ms later and is then posted again through loadUrl. The value reaches
		// the page as a quoted string, for example '1', not as a number.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loadUrl("javascript:nativeTablet.onOrientationChanged('"+orientationWidgetPortalFinal+"');");
			}
		}, 100);
	}

	/**
	 * Sent only after the portal is bootstrapped. The JSON object becomes the single element of
	 * the fireEvent argument array, for example [{"state": "UP", "type": "<name>"}].
	 */
	public void onNetworkChangedEvent(boolean online, ConnectionType connectionType) {
		if (mWidgetPortalBootstrapped) {
			Log.d(TAG, "onNetworkChangedEvent: " + online + " " + connectionType);
			fireJsEventOnDevice("onConnectionStateChanged", "{\"state\": \"" + (online ? "UP" : "DOWN") + "\", \"type\": \"" + connectionType.name() + "\"}", 1, "device");
		}
	}

	/**
	 * Sent only after the portal is bootstrapped; the state, duration and position are inserted as
	 * plain numbers.
	 */
	public void onStateChanged(int state, long duration, long position) {
		if (mWidgetPortalBootstrapped) {
			Log.d(TAG, "onStateChanged: " + state);
			loadUrl("javascript:nativeTablet.onStateChanged("+state+","+duration+","+position+");");
		}
	}

	public void onSubtitlesUpdatedEvent(List<FoMediaPlayerSubtitle> subtitles) {
		if (mWidgetPortalBootstrapped) {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String json = gson.toJson(subtitles);

			fireJsEventOnNativeTablet("onSubtitlesUpdated", json, 200);
		}
	}

	/**
	 * Not gated by mWidgetPortalBootstrapped; if the page is not ready, the existence checks in
	 * the injected script drop the event.
	 */
	public void onCastStateChanged(CastingConnectionState castingConnectionState, CastingDevice castingDevice, CastingSession castingSession) {
		fireJsEventOnDevice("onNativeCastSenderStateChanged", getCastStateChangedJsonString(castingConnectionState, castingDevice, castingSession), 1, "device");
	}

	/**
	 * A null state becomes NO_DEVICES_AVAILABLE, and a missing device or session becomes an empty
	 * string. The session is included only when a device exists too. With everything null the
	 * result is {"connectionState":"NO_DEVICES_AVAILABLE", "castDevice": "", "castSession": ""}. A
	 * JSONException while filling the session is ignored, leaving whatever keys were already set.
	 */
	private String getCastStateChangedJsonString(CastingConnectionState castingConnectionState, CastingDevice castingDevice, CastingSession castingSession) {
		String castingConnectionStateStr = CastingConnectionState.NO_DEVICES_AVAILABLE.name();
		if (castingConnectionState != null) {
			castingConnectionStateStr = castingConnectionState.name();
		}

		String castingDeviceStr = "\"\"";
		if (castingDevice != null) {
			castingDeviceStr = new Gson().toJson(castingDevice);
		}

		String castingSessionStr = "\"\"";

		if(castingDevice != null && castingSession != null) {
			JSONObject castingSessionObject = new JSONObject();
			try {
				castingSessionObject.put("playState", castingSession.getPlayState());
				castingSessionObject.put("metadata", castingSession.getMetadata());
			} catch (JSONException e) {
			}


			castingSessionStr = castingSessionObject.toString();
		}

		return "{\"connectionState\":\""+castingConnectionStateStr+"\", \"castDevice\": "+castingDeviceStr+", \"castSession\": "+castingSessionStr+"}";
	}

	/**
	 * The empty data gives the event an empty argument array [].
	 */
	public void onMetaDataRequested() {
		fireJsEventOnDevice("onNativeCastSenderMetadataRequest", "", 1, "device");
	}

	/**
	 * The list's JSON array is placed inside the [...] of fireJsEventOnDevice, producing a nested
	 * array.
	 */
	public void onCastDeviceListChanged(List<CastingDevice> deviceList) {
		fireJsEventOnDevice("onNativeCastReceiverDeviceListChanged", new Gson().toJson(deviceList), 1, "device");
	}

	/**
	 * The webview's intent is wrapped in a chooser titled from resources and started for a result
	 * under the webview's request code. onActivityResult then hands the picked file back to the
	 * webview. Nothing starts without a host.
	 */
	@Override
	public void fokusOnWebViewOpenFileChooser(final int requestCode, final Intent fileChooserIntent) {
		Log.d(TAG, "onFokusOnWebViewFileChooser");
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mOnWidgetPortalFragmentListener != null) {
					startActivityForResult(Intent.createChooser(fileChooserIntent, getString(R.string.webview_filechooser)), requestCode);
				}
			}
		});
	}

	/**
	 * Load errors are posted to the UI thread and passed to the host with the error code and the
	 * failing URL.
	 */
	@Override
	public void fokusOnWebViewOnReceivedError(final int errorCode, final String failingUrl) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mOnWidgetPortalFragmentListener != null) {
					mOnWidgetPortalFragmentListener.onWidgetPortalFragmentError(errorCode, failingUrl);
				}
			}
		});
	}

	/**
	 * The host's return value decides whether the touch is consumed; without a host this returns
	 * false, so the webview handles the touch itself.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return mOnWidgetPortalFragmentListener != null ? mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOnTouch(view, event) : false;
	}
}
