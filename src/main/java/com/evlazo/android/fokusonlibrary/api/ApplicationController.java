/*
 * Runs the library's application-level background work from one shared instance: a repeating
 * update loop, a heartbeat loop, and connectivity tracking. The update loop runs about every 60 s;
 * it invalidates and refreshes program data and syncs parental locks through EpgController and
 * NpvrController. The heartbeat loop first fetches its interval from the portal, then polls the
 * device heartbeat URL and reloads channels, recordings, favorites or the profile for each event
 * type returned. Two CONNECTIVITY_ACTION receivers feed separate paths: a portal service status
 * check reported as an ApplicationServiceAccess warning, and the cached online flag and
 * ConnectionType, polled every 2 s while offline. getInstance must run first because it creates
 * the services every path uses.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.CustomErrorListener;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpHeartBeatIntervalRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpHeartBeatIntervalResponse;
import com.evlazo.android.fokusonlibrary.access.model.HttpHeartBeatRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpHeartBeatResponse;
import com.evlazo.android.fokusonlibrary.access.model.HttpServiceStatusRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpServiceStatusResponse;
import com.evlazo.android.fokusonlibrary.model.ApplicationServiceAccess;
import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.UpdateServiceConfiguration;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.SystemPropertyService;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <code>ApplicationController</code> 
 * FokusOn ApplicationController API
 *
 */
public class ApplicationController extends BaseController {

	/**
	 * <p>interface <code>OnApplicationServiceStatusListener</code>
	 * OnApplicationServiceStatusListener interface, 
	 * @see ApplicationController#registerOnApplicationServiceStatusListener(OnApplicationServiceStatusListener)</p>
	 *
	 */
	public interface OnApplicationServiceStatusListener {
		/**
		 * <p>ApplicationServiceAccess onApplicationServiceAccessChanged
		 * Method called when the service status check reports a warning for the current connection.</p>
		 *
		 */
		void onApplicationServiceAccessChanged(ApplicationServiceAccess access);
	}
	
	/**
	 * Callback for the update loop; it fires right after EpgController.invalidateProgramCache, and
	 * only on runs that start more than INVALIDATE_CACHE_DELAY after the previous run.
	 */
	public interface OnApplicationServiceCacheListener {
		/**
		 * <p>void onApplicationProgramCacheInvalidated
		 * Method called when the program cache is being invalidated. 
		 * {@link EpgController#invalidateProgramCache()} </p>
		 *
		 */
		void onApplicationServiceProgramCacheInvalidated();
	}
	
	/**
	 * Callback fed by updateNetworkState, which calls it only when the online flag or the
	 * ConnectionType differs from the cached values.
	 */
	public interface OnApplicationNetworkListener {
		/**
		 * type is ConnectionType.NONE when no active network exists; otherwise it comes from
		 * getType, even when online is false.
		 */
		void onApplicationServiceNetworkChange(boolean online, ConnectionType type);
	}

	private static final String TAG = ApplicationController.class.getSimpleName();
	/**
	 * With runs every 60000 ms this gap is never exceeded in steady running, so invalidation
	 * happens on the first run (mLastRun is 0) or after the loop was stopped long enough, e.g. a
	 * restart 3 minutes later.
	 */
	private static final long INVALIDATE_CACHE_DELAY = 110000; //1min50s
	/**
	 * Delay between polls of the offline loop, which keeps reposting itself until
	 * updateNetworkState sees a connected network.
	 */
	private static final long NETWORK_CHECK_PERIOD = 2000; //2s
	
	
	/**
	 * Services are created once, in the first getInstance call, and shared by every callback
	 * below.
	 */
	private static ApplicationService sApplicationService = null;
	private static SystemPropertyService sSystemPropertyService = null;
	private static UserService sUserService = null;
	private static ApplicationController sInstance = null;
	/**
	 * -1 means the interval has not been loaded yet, so startHeartBeat fetches it from the portal
	 * before the first heartbeat.
	 */
	private long mHeartbeatInterval = -1;
	/**
	 * Time the next heartbeat is due; a restart within the interval waits only the remaining time
	 * instead of sending at once.
	 */
	private long mHeartbeatTimestampWithInterval = 0;
	/**
	 * Time the next update run is due, used the same way when startUpdateService is called again.
	 */
	private long mUpdateTimestampWithInterval = 0;
	private Handler mHeartBeatHandler;
	private Handler mUpdateHandler;
	private Handler mNetworkOfflineHandler;
	private Runnable mHeartBeatRunnable;
	private Runnable mUpdateRunnable;
	private Runnable mNetworkOfflineRunnable;
	private ConnectivityManager mConnectivityManager;
	
	private OnApplicationServiceStatusListener mOnApplicationServiceStatusListener;
	private OnApplicationServiceCacheListener mOnApplicationServiceCacheListener;
	private OnApplicationNetworkListener mOnApplicationNetworkListener;
	/**
	 * Time of the last service status result or of unregistering; another check on the same
	 * network type waits until 30 s after it.
	 */
	private long mServiceCheckTimestamp = 0;
	/**
	 * Starts at 0, which equals ConnectivityManager.TYPE_MOBILE, so a first mobile event checks
	 * only because the 0 timestamp is already more than 30 s old.
	 */
	private int mServiceStatusPreviousNetworkType;
	private boolean mFairWarningEnabled = true;
	/**
	 * Stays true until a service status response reports a status other than ok; errors leave it
	 * unchanged.
	 */
	private boolean mOkkoAccessGranted = true;

	/**
	 * Start time of the previous update run, compared with INVALIDATE_CACHE_DELAY to decide on
	 * cache invalidation.
	 */
	private long mLastRun = 0;

	/**
	 * Null until the first network state read, so the first offline read in updateNetworkState
	 * still counts as a change and notifies.
	 */
	private ConnectionType mCurrentConnectionType;
	private boolean mCurrentOnline = false;
	/**
	 * Player version from startHeartBeat, passed to each reload that a heartbeat event triggers.
	 */
	private String mPlayerVersion;
	
	
	
	
	/**
	 * <p>ApplicationController getInstance
	 * <p>Creates an instance of the <code>ApplicationController</code>.</p>
	 * @param context
	 * @return Instance of the <code>ApplicationController</code>.
	 *
	 */
	public static ApplicationController getInstance(Context context) {
		// The context is replaced on every call, while the services keep whichever context was
		// current when the instance was first created.
		setContext(context);
		if (sInstance == null) {
			sInstance = new ApplicationController();
			sApplicationService = new ApplicationService(getContext());
			sUserService = new UserService(getContext());
			sSystemPropertyService = new SystemPropertyService(getContext());
			// Both property syncs start only when the instance is first created and pass null, so
			// no completion callback is given.
			sSystemPropertyService.syncPropertyCustomFromServer(null);
			sSystemPropertyService.syncPropertySystemFromServer(null);
		}
		return sInstance;
	}
	
	/**
	 * <p>void registerOnApplicationServiceStatusListener
	 * <p>Register a OnApplicationServiceStatusListener, which is notified when a 
	 * connectivity change triggers a service status check that results in a warning.
	 * @param listener OnApplicationServiceStatusListener
	 *
	 */
	public void registerOnApplicationServiceStatusListener(OnApplicationServiceStatusListener listener) {
		// The fair warning flag is read only here, so a changed setting takes effect on the next
		// registration.
		SettingService settingService = new SettingService(getContext());
		Setting setting = settingService.getSetting();
		mFairWarningEnabled = setting.isShowFairWarningEnabledInApp();
		
		// A non-null listener marks the receiver as registered; it is unregistered first so that
		// registering again does not leave a second registration.
		if (mOnApplicationServiceStatusListener != null) {
			getContext().unregisterReceiver(mServiceStatusNetworkStateReceiver);
		}
		
		IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		getContext().registerReceiver(mServiceStatusNetworkStateReceiver, networkStateFilter);
		
		mOnApplicationServiceStatusListener = listener;
		// The receiver reads this manager, so it must be set before the first broadcast is
		// handled.
		mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * <p>void unRegisterOnApplicationServiceStatusListener
	 * <p>Unregister the OnApplicationServiceStatusListener.
	 *
	 */
	public void unRegisterOnApplicationServiceStatusListener() {
		// The receiver is unregistered only when a listener marks it as registered; calling this
		// twice is harmless.
		if (mOnApplicationServiceStatusListener != null) {
			getContext().unregisterReceiver(mServiceStatusNetworkStateReceiver);
			mOnApplicationServiceStatusListener = null;
		}
		//populate the mServiceCheckTimestamp to avoid, rechecking data to fast!
		mServiceCheckTimestamp = System.currentTimeMillis();

	}
	
	/**
	 * <p>void registerOnApplicationServiceCacheListener
	 * <p>Register a listener that is notified when the program cache is invalidated.
	 * @param listener OnApplicationServiceCacheListener 
	 *
	 */
	public void registerOnApplicationServiceCacheListener(OnApplicationServiceCacheListener listener) {
		// Only one cache listener is kept; a new registration replaces the old one.
		mOnApplicationServiceCacheListener = listener;
	}
	
	/**
	 * <p>void unRegisterOnApplicationServiceCacheListener
	 * <p>Unregister the OnApplicationServiceCacheListener.
	 *
	 */
	public void unRegisterOnApplicationServiceCacheListener() {
		mOnApplicationServiceCacheListener = null;
	}
	
	/**
	 * Registers the network receiver and builds the offline polling runnable, but does not start
	 * polling; isOnline posts it when it finds the device offline.
	 */
	public void registerOnApplicationNetworkListener(OnApplicationNetworkListener listener) {
		// A previous registration is removed first so the receiver is not registered twice.
		if (mOnApplicationNetworkListener != null) {
			getContext().unregisterReceiver(mNetworkStateReceiver);
		}
		if (mNetworkOfflineHandler == null) {
			mNetworkOfflineHandler = new Handler();
		}
		// Clears any pending offline poll before the runnable may be created; removing a null
		// runnable has no effect.
		mNetworkOfflineHandler.removeCallbacks(mNetworkOfflineRunnable);
		if (mNetworkOfflineRunnable == null) {
			mNetworkOfflineRunnable = new Runnable() {
				
				@Override
				public void run() {
					//Update the network state and restart
					updateNetworkState();
					// Reposts itself unconditionally; the loop ends only when updateNetworkState
					// sees a connected network or the listener is unregistered.
					mNetworkOfflineHandler.postDelayed(mNetworkOfflineRunnable, NETWORK_CHECK_PERIOD);
				}
			};
		}
		
		
		IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		getContext().registerReceiver(mNetworkStateReceiver, networkStateFilter);
		
		mOnApplicationNetworkListener = listener;
		// updateNetworkState dereferences this manager, so it must be set before any broadcast or
		// poll arrives.
		mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
	}
	
	public void unRegisterOnApplicationNetworkListener() {
		if (mOnApplicationNetworkListener != null) {
			getContext().unregisterReceiver(mNetworkStateReceiver);
			mOnApplicationNetworkListener = null;
		}
		if (mNetworkOfflineHandler != null) {
			// Also stops the offline polling loop, which otherwise reposts every 2 s.
			mNetworkOfflineHandler.removeCallbacks(mNetworkOfflineRunnable);
		}
	}

	/**
	 * <p>String getDeviceMacAddress()
	 * <p> Get network MAC address of the device
	 * @return String with the MAC address of the device.
	 * NB. Deprecated - will be removed soon!
	 *
	 */
	@Deprecated
	public String getDeviceMacAddress() {
		Log.e(TAG, "The app uses the deprecated method getDeviceMacAddress that will be removed soon!");
		return sApplicationService.getDeviceMacAddress();

	}

	/**
	 *<p>void startUpdateService
	 *<p>Start update service of the app service
	 *
	 */
	public void startUpdateService() {
		// Uses a default UpdateServiceConfiguration, whose flags decide whether ended programs are
		// removed and now/next programs refreshed.
		startUpdateService(new UpdateServiceConfiguration());
	}

	/**
	 *<p>void startUpdateService
	 *<p>Start update service of the app service.
	 * @param updateServiceConfiguration - configure the update of the service
	 *
	 */
	private void startUpdateService(final UpdateServiceConfiguration updateServiceConfiguration) {
		if (mUpdateHandler == null) {
			mUpdateHandler = new Handler();
		}
		// Cancels a pending run of the previous runnable before it is replaced, so only one update
		// loop runs at a time.
		mUpdateHandler.removeCallbacks(mUpdateRunnable);
		
		//create Runnable
		mUpdateRunnable = new Runnable() {
			
			@Override
			public void run() {
				//Invalidate program cache if the previous run is longer ago than INVALIDATE_CACHE_DELAY
				Log.d(TAG, "Update service 60000");
				EpgController epgController = EpgController.getInstance(getContext());
				// Example: the previous run at T, this run at T+60000; T+110000 is not before
				// T+60000, so the cache is kept. A run at T+120000 invalidates it.
				if (mLastRun + INVALIDATE_CACHE_DELAY < System.currentTimeMillis()) {
					epgController.invalidateProgramCache();
					if (mOnApplicationServiceCacheListener != null) {
						mOnApplicationServiceCacheListener.onApplicationServiceProgramCacheInvalidated();
					}
				}
				// Recorded after the invalidation check, so the next run measures its gap from
				// this run's start.
				mLastRun = System.currentTimeMillis();
				
				NpvrController npvrController = NpvrController.getInstance(getContext());

				if(updateServiceConfiguration.isRemoveProgramsPassedEndtime()) {
					epgController.removeProgramsPassedEndtime(false);
				}

				if(updateServiceConfiguration.isUpdateChannelNowNext()) {
					epgController.updateNowNextPrograms();
				}
				
				// Lock sync for EPG and recordings runs on every update, whatever the
				// configuration flags.
				epgController.syncParentalLocks();
				npvrController.syncParentalLocks();
				
				
				
				epgController.updateParentalControlHeartbeatTimestamp();
				// The due time is stored before posting so that startUpdateService can resume the
				// 60000 ms schedule.
				mUpdateTimestampWithInterval = System.currentTimeMillis() + 60000;
				mUpdateHandler.postDelayed(mUpdateRunnable, 60000);

				
			}
		};
		// Example: the next run was due at T+60000 and the loop restarts at T+20000, so the new
		// runnable waits 40000 ms; a past due time runs it at once.
		long intervalDiff = mUpdateTimestampWithInterval - System.currentTimeMillis();
		if (intervalDiff > 0) {
			mUpdateHandler.postDelayed(mUpdateRunnable, intervalDiff);
		} else {
			mUpdateHandler.post(mUpdateRunnable);
		}
	}

	/**
	 *<p>void stopUpdateService
	 *<p>Stop the update service of the app.
	 *
	 */
	public void stopUpdateService() {
		// Cancels only the pending run; mUpdateTimestampWithInterval is kept, so a later start
		// honors the remaining delay.
		if (mUpdateHandler != null) {
			mUpdateHandler.removeCallbacks(mUpdateRunnable);
		}
	}

	/**
	 * Refreshes the cached online state on each connectivity broadcast; registered by
	 * registerOnApplicationNetworkListener.
	 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkState();
		}
	};
		
	/**
	 * Starts a portal service status check when the device is connected and the network type
	 * changed or the last check is more than 30 s old.
	 */
	private BroadcastReceiver mServiceStatusNetworkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts may still arrive around unregistering, so nothing happens without a
			// listener.
			if (mOnApplicationServiceStatusListener != null) {
				boolean connected = false;
				NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo(); 
				if (networkInfo != null && networkInfo.isConnected()) {
					connected = true;
				}
				if (connected) {
					int type = networkInfo.getType();
					if ((mServiceStatusPreviousNetworkType != type || mServiceCheckTimestamp + 30000 < System.currentTimeMillis())) {
						// The type is stored before the switch, so an unlisted type still counts
						// as the previous type for the next broadcast.
						mServiceStatusPreviousNetworkType = type;
						// Only the listed transport types lead to a check; any other connected
						// type is ignored.
						switch (type) {
						case ConnectivityManager.TYPE_MOBILE:
						case ConnectivityManager.TYPE_WIFI:
						case ConnectivityManager.TYPE_MOBILE_DUN:
						case ConnectivityManager.TYPE_WIMAX:
						case ConnectivityManager.TYPE_BLUETOOTH:
						case ConnectivityManager.TYPE_ETHERNET:
						case ConnectivityManager.TYPE_VPN:
							loadServiceStatus(type);
							break;

						default:
							break;
						}
					}
				}
			}
		}
	};

	/**
	 * Sends a GET to the portal serviceStatus endpoint for the active user; the network type
	 * travels on the request object so the callbacks can tell whether it was sent over mobile.
	 */
	private void loadServiceStatus(int networkInfoType) {
		HttpServiceStatusRequest httpServiceStatusRequest = new HttpServiceStatusRequest();
		httpServiceStatusRequest.setNetworkInfoType(networkInfoType);
		
		SettingService settingService = new SettingService(getContext());
		String url = settingService.getSetting().getPortalClientUrl();
		// The portal URL setting is assumed to have no trailing slash, since the path is appended
		// directly.
		url += "/auth/rs/customer/serviceStatus"; 
		httpServiceStatusRequest.setUrl(url);
		
		RequestQueue rq = VolleyQueueSingleton.getInstance(getContext()).getRequestQueue();

		User user = sUserService.getActiveUser();

		GsonRequest<HttpServiceStatusResponse, HttpServiceStatusRequest> serviceStatusRequest = new GsonRequest<HttpServiceStatusResponse, HttpServiceStatusRequest>(
				Request.Method.GET, httpServiceStatusRequest, HttpServiceStatusResponse.class,
				createServiceStatusSuccessListener(), createServiceStatusErrorListener(httpServiceStatusRequest), null, user);
		
		rq.add(serviceStatusRequest);
	}

	/**
	 * Builds the success callback of the service status request; the result reaches the listener
	 * only if one is still registered.
	 */
	private GsonRequest.SuccessListener<HttpServiceStatusResponse, HttpServiceStatusRequest> createServiceStatusSuccessListener() {
		return new GsonRequest.SuccessListener<HttpServiceStatusResponse, HttpServiceStatusRequest>() {

			@Override
			public void onResponse(HttpServiceStatusResponse httpServiceStatusResponse, HttpServiceStatusRequest httpServiceStatusRequest) {
				if (mOnApplicationServiceStatusListener != null) {
					User user = sUserService.getActiveUser();
					// Marks the check time, so further broadcasts on the same network type are
					// ignored for 30 s.
					mServiceCheckTimestamp = System.currentTimeMillis(); 
					// Any status other than ok, compared without case, clears access and reports
					// OKKO_WARNING instead of the mobile warning.
					mOkkoAccessGranted = httpServiceStatusResponse.getStatus().equalsIgnoreCase("ok");
					
					if (!mOkkoAccessGranted) {
						//No access!
						mOnApplicationServiceStatusListener.onApplicationServiceAccessChanged(ApplicationServiceAccess.OKKO_WARNING);
					} else {
						
						// The mobile warning needs all four: the app setting, a check sent over
						// TYPE_MOBILE, an active user, and that user's flag; otherwise nothing is
						// reported.
						if (mFairWarningEnabled 
								&& httpServiceStatusRequest.getNetworkInfoType() == ConnectivityManager.TYPE_MOBILE
								&& user != null
								&& user.isShowFairWarning()) {
							//Denied access due to mobile connection - show fair warning
																
							mOnApplicationServiceStatusListener.onApplicationServiceAccessChanged(ApplicationServiceAccess.MOBILE_NETWORK_WARNING);
						} 
					}
					
				}				
			}
		};
	}

	/**
	 * Builds the failure path of the service status request, which wraps the request so the
	 * callback can read its network type.
	 */
	private CustomErrorListener<HttpServiceStatusRequest> createServiceStatusErrorListener(final HttpServiceStatusRequest httpServiceStatusRequest) {
		return new CustomErrorListener<HttpServiceStatusRequest>(new CustomErrorListener.OnCustomErrorListener<HttpServiceStatusRequest>() {

			@Override
			public void onError(VolleyError error, HttpServiceStatusRequest request) {
				if (mOnApplicationServiceStatusListener != null) {
					User user = sUserService.getActiveUser();
					// A failed check also resets the 30 s window, so failures do not cause a retry
					// on every broadcast.
					mServiceCheckTimestamp = System.currentTimeMillis();
					
					// A failure never reports OKKO_WARNING and leaves mOkkoAccessGranted
					// unchanged; only the mobile warning can follow, under the same four
					// conditions as on success.
					if (mFairWarningEnabled 
							&& request.getNetworkInfoType() == ConnectivityManager.TYPE_MOBILE
							&& user != null
							&& user.isShowFairWarning()) {
						//Denied access due to mobile connection - show fair warning
							
						mOnApplicationServiceStatusListener.onApplicationServiceAccessChanged(ApplicationServiceAccess.MOBILE_NETWORK_WARNING);
					} 
				}				
			}
		}, httpServiceStatusRequest);
	}
	
	/**
	 * Reads the active network, updates mCurrentOnline and mCurrentConnectionType, and notifies
	 * the network listener only on a change.
	 */
	private void updateNetworkState() {
		boolean online = false;
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			online = true;
		}
		// A network that exists but is not connected keeps its mapped type with online false, e.g.
		// (false, CELLULAR).
		if (networkInfo != null) {
			ConnectionType ct = getType(networkInfo);
			if (online != mCurrentOnline || mCurrentConnectionType != ct) {
				mCurrentOnline = online;
				mCurrentConnectionType = ct;
				if (mOnApplicationNetworkListener != null) {
					mOnApplicationNetworkListener.onApplicationServiceNetworkChange(mCurrentOnline, mCurrentConnectionType);
				}
				
			}
			// Once online, the offline polling loop is cancelled, which ends the 2 s reposting.
			if (mNetworkOfflineHandler != null && mCurrentOnline) {
				mNetworkOfflineHandler.removeCallbacks(mNetworkOfflineRunnable);
			}
		} else {
			// With no active network the state becomes (false, NONE); the null type before the
			// first read also counts as a change.
			if (mCurrentOnline || mCurrentConnectionType != ConnectionType.NONE) {
				mCurrentOnline = false;
				mCurrentConnectionType = ConnectionType.NONE;
				if (mOnApplicationNetworkListener != null) {
					mOnApplicationNetworkListener.onApplicationServiceNetworkChange(mCurrentOnline, mCurrentConnectionType);
				}
			}
		}
	}
	
	/**
	 * Refreshes the cached state without notifying anyone; used by the getters when no network
	 * listener keeps the state current.
	 */
	private void setNetworkType() {
		// The manager is otherwise set only by the register methods, so it is fetched here when
		// neither has run.
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		mCurrentOnline = (networkInfo != null && networkInfo.isConnected());
		if (mCurrentOnline) {
			ConnectionType ct = getType(networkInfo);
			// Unlike updateNetworkState, a non-connected network is stored as NONE rather than by
			// its type.
			if (mCurrentConnectionType != ct) {
				mCurrentConnectionType = ct;
			}
		} else {
			mCurrentConnectionType = ConnectionType.NONE;
		}
	}

	/**
	 * Maps the platform network type to ConnectionType: mobile types become CELLULAR, TYPE_DUMMY
	 * becomes UNKNOWN, Ethernet stays ETHERNET, and every other type, listed or not, becomes WIFI.
	 */
	private ConnectionType getType(NetworkInfo networkInfo) {
		ConnectionType connectionType;
		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
			connectionType = ConnectionType.CELLULAR;
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			connectionType = ConnectionType.ETHERNET;
			break;
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
		case ConnectivityManager.TYPE_BLUETOOTH:
		case ConnectivityManager.TYPE_VPN:
			connectionType = ConnectionType.WIFI;
			break;

		case ConnectivityManager.TYPE_DUMMY:
			connectionType = ConnectionType.UNKNOWN;
			break;
		default:
			//Default to wi-fi
			connectionType = ConnectionType.WIFI;
		}
		return connectionType;
	}
	

	/**
	 * Last result of the service status check; true before any check succeeds.
	 */
	public boolean isOkkoAccessGranted() {
		return mOkkoAccessGranted;
	}
	
	/**
	 * Besides returning the cached flag, starts the 2 s offline polling loop when offline; the
	 * loop exists only after registerOnApplicationNetworkListener.
	 */
	public boolean isOnline() {
		if (mOnApplicationNetworkListener == null) {
			//Update / refresh network state if this has not been registered to update the runnable
			setNetworkType();
		}
		
		// Both branches first remove a pending poll, so repeated calls keep at most one poll
		// queued.
		if (mCurrentOnline) {
			if (mNetworkOfflineHandler != null) {
				mNetworkOfflineHandler.removeCallbacks(mNetworkOfflineRunnable);
			}
		} else {
			if (mNetworkOfflineHandler != null) {
				mNetworkOfflineHandler.removeCallbacks(mNetworkOfflineRunnable);
			}
			if (mNetworkOfflineRunnable != null) {
				mNetworkOfflineHandler.postDelayed(mNetworkOfflineRunnable, NETWORK_CHECK_PERIOD);
			}
		}
		return mCurrentOnline;
	}
	
	/**
	 * Without a registered network listener the cached type is refreshed on each call; with one,
	 * the receiver and polling keep it current.
	 */
	public ConnectionType getConnectionType() {
		if (mOnApplicationNetworkListener == null) {
			//Update / refresh network state if this has not been registered to update the runnable
			setNetworkType();
		}
		return mCurrentConnectionType;
	}
	
	/**
	 * The player version is stored before the interval request, so heartbeat events handled later
	 * use it.
	 */
	public void startHeartBeat(String playerVersion) {
		mPlayerVersion = playerVersion;
		// The first call loads the interval and starts the loop from that response; later calls
		// reuse the stored interval.
		if (mHeartbeatInterval == -1) {
			loadHeartBeatInterval();
		} else {
			createAndStartHeartBeatRunnable();
		}
	}
	
	/**
	 * Cancels only the pending heartbeat; the due timestamp is kept, so a restart waits out the
	 * rest of the interval.
	 */
	public void stopHeartBeat() {
		if (mHeartBeatHandler != null) {
			mHeartBeatHandler.removeCallbacks(mHeartBeatRunnable);
		}
	}

	private void createAndStartHeartBeatRunnable() {
		if (mHeartBeatHandler == null) {
			mHeartBeatHandler = new Handler();
		}
		// Removes a pending run of the old runnable before it is replaced, so at most one
		// heartbeat loop runs.
		mHeartBeatHandler.removeCallbacks(mHeartBeatRunnable);
		
		//create Runnable
		mHeartBeatRunnable = new Runnable() {
			
			@Override
			public void run() {
				HttpHeartBeatRequest httpHeartBeatRequest = new HttpHeartBeatRequest();
				RequestQueue rq = VolleyQueueSingleton.getInstance(getContext()).getRequestQueue();
				
				SettingService settingService = new SettingService(getContext());
				Setting setting = settingService.getSetting();

				User user = sUserService.getActiveUser();
				
				// With no active user nothing is sent and no next run is posted, so the cycle
				// stops until createAndStartHeartBeatRunnable runs again.
				if(user != null) {

					String url = setting.getPortalClientUrl() + String.format("/auth/rs/device/%s/heartbeat", user.getDeviceId());
					httpHeartBeatRequest.setUrl(url);


					if (user != null) {

						GsonRequest<HttpHeartBeatResponse[], HttpHeartBeatRequest> heartBeatRequest = new GsonRequest<HttpHeartBeatResponse[], HttpHeartBeatRequest>(
								Request.Method.GET, httpHeartBeatRequest, HttpHeartBeatResponse[].class,
								createHeartbeatSuccessListener(), createHeartBeatErrorListener(), null, user);

						rq.add(heartBeatRequest);
						// The due time is stored before posting, so a restart within the interval
						// uses the remaining time.
						mHeartbeatTimestampWithInterval = System.currentTimeMillis() + mHeartbeatInterval;
						mHeartBeatHandler.postDelayed(mHeartBeatRunnable, mHeartbeatInterval);
						Log.d(TAG, "Heartbeat requested - waiting for next heartbeat");
					}
				}
			}
		};
		// Example: interval 30000 ms, last heartbeat due at T+30000, restart at T+10000, so the
		// first run waits 20000 ms.
		final long intervalDiff = mHeartbeatTimestampWithInterval - System.currentTimeMillis();
		if (intervalDiff > 0) {
			mHeartBeatHandler.postDelayed(mHeartBeatRunnable, intervalDiff);
		} else {
			mHeartBeatHandler.post(mHeartBeatRunnable);
		}
	}
	
	/**
	 * Builds the heartbeat success callback; each returned event with a non-null type triggers its
	 * own reload, so two events in one response reload twice.
	 */
	private GsonRequest.SuccessListener<HttpHeartBeatResponse[], HttpHeartBeatRequest> createHeartbeatSuccessListener() {
		return new GsonRequest.SuccessListener<HttpHeartBeatResponse[], HttpHeartBeatRequest>() {

			@Override
			public void onResponse(HttpHeartBeatResponse[] httpHeartBeatResponseArray,
					HttpHeartBeatRequest httpHeartBeatRequest) {
				Log.d(TAG, "createHeartbeatSuccessListener " + mHeartbeatInterval);
				
				for(HttpHeartBeatResponse httpHeartBeatResponse: httpHeartBeatResponseArray) {

					if (httpHeartBeatResponse.getEventType() != null) {
						
						final EpgController epgController = EpgController.getInstance(getContext());
						final NpvrController npvrController = NpvrController.getInstance(getContext());
						
						switch (httpHeartBeatResponse.getEventType()) {
						case ON_CHANNEL_DATA_CHANGED:
							Log.e(TAG, "onChannelDataChanged");
							epgController.loadChannels(mPlayerVersion, true);
							break;
						case ON_RECORDING_CHANGED:
							Log.e(TAG, "onRecording changed heartbeat");
							npvrController.loadRecordings(mPlayerVersion);
							break;
						case ON_FAVOURITE_LIST_CHANGED:
							Log.e(TAG, "onFavouriteListChanged heartbeat");
							epgController.loadFavoriteLists(mPlayerVersion);
							break;
						case ON_PROFILE_CHANGED:
									Log.e(TAG, "onProfileChanged");
									final SettingService settingService = new SettingService(getContext());
									Setting setting = settingService.getSetting();
									
									final UserController userController = UserController.getInstance(getContext());
									
									// The profile reload and lock sync happen only when the stored
									// version value is at least 31400; below that the event is
									// only logged.
									if (setting.getFokusOnVersion() >= 31400) {
										userController.loadActiveProfile();
										// The listener is registered after the load starts and
										// removes itself on its first callback, so one profile
										// event syncs EPG and recording locks once.
										userController.registerOnUserProfileListener(new UserController.OnUserProfileListener() {
											
											@Override
											public void onUserActiveProfileLoaded() {
												Log.e(TAG, "Sync parental locks (profile change)");
												userController.unRegisterOnUserProfileListener();
												epgController.syncParentalLocks();
												npvrController.syncParentalLocks();
												
											}
										});
										

									}
									
									break;
								case ON_CHANNEL_LOCKS_CHANGED:
									epgController.loadChannels(mPlayerVersion, true);
									// The one-shot loader listener removes itself when the
									// channels load and then syncs only the EPG locks.
									epgController.registerEpgLoaderListener(new EpgController.OnEpgLoaderListener() {

										@Override
										public void onEpgChannelsLoaded(NetworkStatus networkStatus) {
											Log.e(TAG, "Sync parental locks (channel lock change)");
											epgController.unRegisterEpgLoaderListener(this);
											epgController.syncParentalLocks();
										}
										
										@Override
										public void onEpgChannelProgramsLoaded(NetworkStatus networkStatus,
												Channel channel) {
										}
									});
									break;
								default:
									break;
								}

					}
				}
			}
		};
	}
	
	/**
	 * Heartbeat failures are only logged; the next run is already posted, so the loop continues.
	 */
	private Response.ErrorListener createHeartBeatErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "Error: " + error.getMessage());
			}
		};
	}
	
	/**
	 * Fetches the heartbeat interval as a number property; the JSON parameter names the property
	 * key to read.
	 */
	private void loadHeartBeatInterval() {
		HttpHeartBeatIntervalRequest httpHeartBeatIntervalRequest = new HttpHeartBeatIntervalRequest();		
		RequestQueue rq = VolleyQueueSingleton.getInstance(getContext()).getRequestQueue();

		SettingService settingService = new SettingService(getContext());
		Setting setting = settingService.getSetting();

		User user = sUserService.getActiveUser();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("json", "{\"key\":\"heartbeat.pull.interval.millis\"}");
		
		String url = setting.getPortalClientUrl() + "/json-facade/CommonPropertyFacade.getNumberProperty";
		httpHeartBeatIntervalRequest.setUrl(url);
		
		GsonRequest<HttpHeartBeatIntervalResponse, HttpHeartBeatIntervalRequest> heartBeatIntervalRequest = new GsonRequest<HttpHeartBeatIntervalResponse, HttpHeartBeatIntervalRequest>(
				Request.Method.GET, httpHeartBeatIntervalRequest,
				HttpHeartBeatIntervalResponse.class,
				createHeartbeatIntervalSuccessListener(),
				createHeartBeatIntervalErrorListener(),
				params,
				user);

		rq.add(heartBeatIntervalRequest);
	}
	
	/**
	 * Stores the returned interval and starts the heartbeat loop; this response is what starts the
	 * first heartbeat.
	 */
	private GsonRequest.SuccessListener<HttpHeartBeatIntervalResponse, HttpHeartBeatIntervalRequest> createHeartbeatIntervalSuccessListener() {
		return new GsonRequest.SuccessListener<HttpHeartBeatIntervalResponse, HttpHeartBeatIntervalRequest>() {

			@Override
			public void onResponse(HttpHeartBeatIntervalResponse httpHeartBeatIntervalResponse,
					HttpHeartBeatIntervalRequest httpHeartBeatIntervalRequest) {
				
				mHeartbeatInterval = httpHeartBeatIntervalResponse.getValue();
				
				createAndStartHeartBeatRunnable();
			}
		};
	}
	
	/**
	 * On failure the interval stays -1, so no heartbeat is scheduled until startHeartBeat is
	 * called again.
	 */
	private Response.ErrorListener createHeartBeatIntervalErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "Error: " + error.getMessage());
			}
		};
	}
	
	/**
	 * Builds a new properties object from the current settings on every call: DRM CAS id, port and
	 * URL, decoder choices and the Chromecast id.
	 */
	public FoMediaPlayerProperties getFoMediaPlayerProperties() {
		SettingService settingService = new SettingService(getContext());
		Setting setting = settingService.getSetting();
		
		FoMediaPlayerProperties foMediaPlayerProperties = new FoMediaPlayerProperties();
		foMediaPlayerProperties.setDrmCasId(setting.getDrmCasId());
		foMediaPlayerProperties.setDrmCasPort(setting.getDrmCasPort());
		foMediaPlayerProperties.setDrmCasUrl(setting.getDrmCasUrl());
		foMediaPlayerProperties.setFoMediaPlayerVideoDecoder(setting.getFoMediaPlayerVideoDecoder());
		foMediaPlayerProperties.setFoMediaPlayerAudioDecoder(setting.getFoMediaPlayerAudioDecoder());
		foMediaPlayerProperties.setChromecastApplicationId(setting.getChromecastId());
		
		return foMediaPlayerProperties;
	}
}
