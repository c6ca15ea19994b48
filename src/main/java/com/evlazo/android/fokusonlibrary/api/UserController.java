/*
 * Logs this device in by posting a device registration that carries the MAC address, the player's
 * DRM identifier and the device model, with the user object attached to the request. On success
 * the response's device id, fair warning flag and web login password are copied onto that user,
 * the user is saved as active, the automatic login choice is written to the setting, and the login
 * listener is told. The active profile is fetched by an authorized request and kept in memory,
 * while password resend reports to a listener passed per call. The login and profile listeners are
 * single slots, so registering one replaces the previous one.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.CustomErrorListener;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpAuthRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpDeviceRegistrationRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpDeviceRegistrationResponse;
import com.evlazo.android.fokusonlibrary.access.model.HttpPasswordResendRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpPasswordResendResponse;
import com.evlazo.android.fokusonlibrary.model.Profile;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;

/**
 * <code>UserController</code>
 * FokusOn UserController API: login of this device, the active user and profile, password resend.
 *
 */
public class UserController extends BaseController {

	/**
	 * <p>interface <code>OnUserLoginListener</code>
	 * Told when a login has ended: its status and, on success, the logged in user.</p>
	 *
	 */
	public interface OnUserLoginListener {
		/**
		 * The user is null when the status is a failure.
		 */
		void onUserLogin(NetworkStatus networkStatus, User user);
	}

	/**
	 * Carries no data; the listener reads the new profile through getActiveProfile.
	 */
	public interface OnUserProfileListener {
		void onUserActiveProfileLoaded();
	}

	/**
	 * On failure the message is the VolleyError message, which may be null.
	 */
	public interface OnPasswordResendListener {
		void onPasswordResend(NetworkStatus status, String message);
	}

	private static final String TAG = UserController.class.getSimpleName();

	private static UserController sInstance = null;
	/**
	 * The callbacks check this for null, so a login that finishes after unregistering is reported
	 * to no one.
	 */
	private OnUserLoginListener mOnUserLoginListener;
	private OnUserProfileListener mOnUserProfileListener;
	/**
	 * Null until loadActiveProfile succeeds; login does not clear it.
	 */
	private Profile mActiveProfile;

	/**
	 * <p>UserController getInstance
	 * @param context
	 * @return Instance of the <code>UserController</code>.
	 *
	 */
	public static UserController getInstance(Context context) {
		// setContext runs on every call, even when the instance already exists.
		setContext(context);
		if (sInstance == null) {
			sInstance = new UserController();
		}
		return sInstance;
	}

	public void registerUserLoginListener(OnUserLoginListener listener) {
		// Replaces any listener registered before; only one is told.
		mOnUserLoginListener = listener;
	}

	public void unRegisterUserLoginListener() {
		mOnUserLoginListener = null;
	}

	public void registerOnUserProfileListener(OnUserProfileListener listener) {
		mOnUserProfileListener = listener;
	}

	public void unRegisterOnUserProfileListener() {
		mOnUserProfileListener = null;
	}

	public User getActiveUser() {
		// Read through UserService on each call rather than kept in this controller.
		return new UserService(getContext()).getActiveUser();
	}

	/**
	 * @return the profile last loaded by {@link #loadActiveProfile()}, or null.
	 */
	public Profile getActiveProfile() {
		return mActiveProfile;
	}

	/**
	 * <p>void login
	 * <p>The portal checks the credentials and registers this device; the user is then saved
	 * as the active user and the registered OnUserLoginListener is told.</p>
	 * @param username
	 * @param password
	 * @param automaticLogin log in on the next start without asking
	 * @param player the player whose DRM identity is registered
	 *
	 */
	public void login(String username, String password, final boolean automaticLogin, FoMediaPlayer player) {
		// The same object is passed as the request's last argument and later saved as the active
		// user.
		final User user = new User();
		user.setUsername(username);
		user.setPassword(password);

		// Registers the device by its MAC address, the player's DRM identifier and the device
		// model.
		HttpDeviceRegistrationRequest httpDeviceRegistrationRequest = new HttpDeviceRegistrationRequest(
				new ApplicationService(getContext()).getDeviceMacAddress(),
				player.getDrmUniqueIdentifier(getContext()), Build.MODEL);
		// The portal client URL is read when login is called, so a routing update after this does
		// not change this request.
		httpDeviceRegistrationRequest.setUrl(getPortalClientUrl() + "/auth/rs/device/register");

		GsonRequest<HttpDeviceRegistrationResponse, HttpDeviceRegistrationRequest> request = new GsonRequest<HttpDeviceRegistrationResponse, HttpDeviceRegistrationRequest>(
				Request.Method.POST, httpDeviceRegistrationRequest, HttpDeviceRegistrationResponse.class,
				new GsonRequest.SuccessListener<HttpDeviceRegistrationResponse, HttpDeviceRegistrationRequest>() {

					@Override
					public void onResponse(HttpDeviceRegistrationResponse response, HttpDeviceRegistrationRequest request) {
						// The response's values are copied onto the user before it is saved.
						user.setDeviceId(response.getDeviceId());
						user.setShowFairWarning(response.isShowFairWarning());
						user.setWebloginPassword(response.getWebloginPassword());
						// The listener is given what saveActiveUser returns, not the local user.
						User activeUser = new UserService(getContext()).saveActiveUser(user);

						SettingService settingService = new SettingService(getContext());
						Setting setting = settingService.getSetting();
						// Written only after a successful login; a failed login leaves the setting
						// unchanged.
						setting.setAutomaticLogin(automaticLogin);
						settingService.updateSetting(setting);

						// The listener is read when the response arrives, so whichever listener is
						// registered then is told.
						if (mOnUserLoginListener != null) {
							mOnUserLoginListener.onUserLogin(NetworkStatus.SUCCESS, activeUser);
						}
					}
				},
				new CustomErrorListener<HttpDeviceRegistrationRequest>(new CustomErrorListener.OnCustomErrorListener<HttpDeviceRegistrationRequest>() {

					@Override
					public void onError(VolleyError error, HttpDeviceRegistrationRequest request) {
						Log.d(TAG, "Login failed: " + error);
						if (mOnUserLoginListener != null) {
							// Failure passes a null user along with the status taken from the
							// VolleyError.
							mOnUserLoginListener.onUserLogin(NetworkStatus.fromVolleyError(error), null);
						}
					}
				}, httpDeviceRegistrationRequest), null, user);
		// Only enqueues the request; the listener is called later, from the callbacks above.
		VolleyQueueSingleton.getInstance(getContext()).getRequestQueue().add(request);
	}

	/**
	 * <p>void loadActiveProfile
	 * <p>Loads the active user's profile and tells the OnUserProfileListener.</p>
	 *
	 */
	public void loadActiveProfile() {
		// No query parameters are sent.
		getAuthorized("/auth/rs/customer/profile", null, Profile.class,
				new GsonRequest.SuccessListener<Profile, HttpAuthRequest>() {

					@Override
					public void onResponse(Profile profile, HttpAuthRequest request) {
						// Replaces the profile held before.
						mActiveProfile = profile;
						if (mOnUserProfileListener != null) {
							mOnUserProfileListener.onUserActiveProfileLoaded();
						}
					}
				}, createLogErrorListener(TAG));
	}

	/**
	 * <p>void resendPassword
	 * <p>Asks the portal to send the user's password to the user again.</p>
	 * @param username
	 * @param listener told with the portal's message
	 *
	 */
	public void resendPassword(String username, final OnPasswordResendListener listener) {
		HttpPasswordResendRequest httpPasswordResendRequest = new HttpPasswordResendRequest(username);
		// This path has no /auth segment, and the request below is built with a null user, unlike
		// the login request.
		httpPasswordResendRequest.setUrl(getPortalClientUrl() + "/rs/customer/resendPassword");

		GsonRequest<HttpPasswordResendResponse, HttpPasswordResendRequest> request = new GsonRequest<HttpPasswordResendResponse, HttpPasswordResendRequest>(
				Request.Method.POST, httpPasswordResendRequest, HttpPasswordResendResponse.class,
				new GsonRequest.SuccessListener<HttpPasswordResendResponse, HttpPasswordResendRequest>() {

					@Override
					public void onResponse(HttpPasswordResendResponse response, HttpPasswordResendRequest request) {
						// The listener is called without a null check, so callers must pass one.
						listener.onPasswordResend(NetworkStatus.SUCCESS, response.getMessage());
					}
				},
				new CustomErrorListener<HttpPasswordResendRequest>(new CustomErrorListener.OnCustomErrorListener<HttpPasswordResendRequest>() {

					@Override
					public void onError(VolleyError error, HttpPasswordResendRequest request) {
						// error.getMessage() can be null, and then the listener gets a null
						// message.
						listener.onPasswordResend(NetworkStatus.fromVolleyError(error), error.getMessage());
					}
				}, httpPasswordResendRequest), null, null);
		// Only enqueues the request; the listener is called later, from the callbacks above.
		VolleyQueueSingleton.getInstance(getContext()).getRequestQueue().add(request);
	}
}
