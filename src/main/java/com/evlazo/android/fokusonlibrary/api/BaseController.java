package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpAuthRequest;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.UserService;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>BaseController</code>
 * The context that the controllers of the library share.
 *
 */
public abstract class BaseController {

	private static Context sContext;

	/**
	 * <p>void setContext
	 * <p>Sets the shared context. The application context is kept, so that receivers and
	 * requests outlive the activity that handed it in.</p>
	 * @param context
	 *
	 */
	protected static void setContext(Context context) {
		Context applicationContext = context.getApplicationContext();
		sContext = applicationContext != null ? applicationContext : context;
	}

	/**
	 * <p>Context getContext
	 * @return the shared context.
	 *
	 */
	protected static Context getContext() {
		return sContext;
	}

	/**
	 * <p>String getPortalClientUrl
	 * @return the setting's portal client URL, under which the controllers' paths lie.
	 *
	 */
	protected static String getPortalClientUrl() {
		return new SettingService(getContext()).getSetting().getPortalClientUrl();
	}

	/**
	 * <p>void getAuthorized
	 * <p>Sends a GET for a path under the setting's portal client URL with the active user's
	 * credentials.</p>
	 *
	 */
	protected static <T> void getAuthorized(String path, Map<String, String> params, Class<T> clazz,
			GsonRequest.SuccessListener<T, HttpAuthRequest> listener, Response.ErrorListener errorListener) {
		HttpAuthRequest httpAuthRequest = new HttpAuthRequest();
		httpAuthRequest.setUrl(getPortalClientUrl() + path);
		GsonRequest<T, HttpAuthRequest> request = new GsonRequest<T, HttpAuthRequest>(Request.Method.GET, httpAuthRequest,
				clazz, listener, errorListener, params, new UserService(getContext()).getActiveUser());
		VolleyQueueSingleton.getInstance(getContext()).getRequestQueue().add(request);
	}

	/**
	 * <p>Map playerVersionParam
	 * @return the request parameters that carry the player version.
	 *
	 */
	protected static Map<String, String> playerVersionParam(String playerVersion) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("playerVersion", playerVersion);
		return params;
	}

	/**
	 * <p>Response.ErrorListener createLogErrorListener
	 * @return an error listener that only logs the error under the tag.
	 *
	 */
	protected static Response.ErrorListener createLogErrorListener(final String tag) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(tag, "Error: " + error);
			}
		};
	}
}
