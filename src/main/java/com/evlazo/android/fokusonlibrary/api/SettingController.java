package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.CustomErrorListener;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpRequestRoutingRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpRequestRoutingResponse;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.SettingService;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>SettingController</code>
 * FokusOn SettingController API: the setting and the request routing to the portal.
 *
 */
public class SettingController extends BaseController {

	/**
	 * <p>interface <code>OnSettingRequestServiceCallback</code>
	 * Told when the request routing is done: its status, an error text, and whether the setting
	 * now holds a portal client URL.</p>
	 *
	 */
	public interface OnSettingRequestServiceCallback {
		void onSettingRequestServiceResponse(NetworkStatus networkStatus, String error, boolean availableClientPortalRequestResponseUrl);
	}

	private static final String TAG = SettingController.class.getSimpleName();

	private static SettingController sInstance = null;

	/**
	 * <p>SettingController getInstance
	 * @param context
	 * @return Instance of the <code>SettingController</code>.
	 *
	 */
	public static SettingController getInstance(Context context) {
		setContext(context);
		if (sInstance == null) {
			sInstance = new SettingController();
		}
		return sInstance;
	}

	public Setting getSetting() {
		return new SettingService(getContext()).getSetting();
	}

	/**
	 * <p>void loadRequestRoutingData
	 * <p>With a redirect router URL in the setting, asks the router for this device's portal
	 * client URL and saves it into the setting. Without one, the setting's own portal client URL
	 * is used.</p>
	 * @param callback OnSettingRequestServiceCallback
	 *
	 */
	public void loadRequestRoutingData(final OnSettingRequestServiceCallback callback) {
		final SettingService settingService = new SettingService(getContext());
		Setting setting = settingService.getSetting();
		String redirectRouterUrl = setting.getRedirectRouterUrl();

		if (redirectRouterUrl == null || redirectRouterUrl.isEmpty()) {
			callback.onSettingRequestServiceResponse(NetworkStatus.SUCCESS, null, isAvailable(setting.getPortalClientUrl()));
			return;
		}

		HttpRequestRoutingRequest httpRequestRoutingRequest = new HttpRequestRoutingRequest();
		httpRequestRoutingRequest.setUrl(redirectRouterUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mac", String.valueOf(new ApplicationService(getContext()).getDeviceMacAddress()));

		GsonRequest<HttpRequestRoutingResponse, HttpRequestRoutingRequest> request = new GsonRequest<HttpRequestRoutingResponse, HttpRequestRoutingRequest>(
				Request.Method.GET, httpRequestRoutingRequest, HttpRequestRoutingResponse.class,
				new GsonRequest.SuccessListener<HttpRequestRoutingResponse, HttpRequestRoutingRequest>() {

					@Override
					public void onResponse(HttpRequestRoutingResponse response, HttpRequestRoutingRequest request) {
						boolean available = isAvailable(response.getPortalClientUrl());
						if (available) {
							Setting setting = settingService.getSetting();
							setting.setPortalClientUrl(response.getPortalClientUrl());
							settingService.updateSetting(setting);
						}
						callback.onSettingRequestServiceResponse(NetworkStatus.SUCCESS, response.getError(), available);
					}
				},
				new CustomErrorListener<HttpRequestRoutingRequest>(new CustomErrorListener.OnCustomErrorListener<HttpRequestRoutingRequest>() {

					@Override
					public void onError(VolleyError error, HttpRequestRoutingRequest request) {
						callback.onSettingRequestServiceResponse(NetworkStatus.fromVolleyError(error), error.getMessage(), false);
					}
				}, httpRequestRoutingRequest), params, null);
		VolleyQueueSingleton.getInstance(getContext()).getRequestQueue().add(request);
	}

	private static boolean isAvailable(String url) {
		return url != null && !url.isEmpty();
	}
}
