package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpStatisticEventRequest;
import com.evlazo.android.fokusonlibrary.model.StatisticEvent;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;

/**
 * <code>StatisticsController</code>
 * FokusOn StatisticsController API: usage events recorded on the portal.
 *
 */
public class StatisticsController extends BaseController {

	private static final String TAG = StatisticsController.class.getSimpleName();
	private static final String EVENT_TYPE_LOGIN = "LOGIN";

	private static StatisticsController sInstance = null;
	private FoMediaPlayer mFoMediaPlayer;
	private String mDeviceType;

	/**
	 * <p>StatisticsController getInstance
	 * @param context
	 * @param player the player whose version the events carry
	 * @param deviceType the device type the events carry
	 * @return Instance of the <code>StatisticsController</code>.
	 *
	 */
	public static StatisticsController getInstance(Context context, FoMediaPlayer player, String deviceType) {
		setContext(context);
		if (sInstance == null) {
			sInstance = new StatisticsController();
		}
		sInstance.mFoMediaPlayer = player;
		sInstance.mDeviceType = deviceType;
		return sInstance;
	}

	/**
	 * @return the login event: now, this device type and player version.
	 */
	public StatisticEvent getLoginEvent() {
		return new StatisticEvent(EVENT_TYPE_LOGIN, System.currentTimeMillis(), mDeviceType, mFoMediaPlayer.getPlayerVersion());
	}

	/**
	 * <p>void recordEvent
	 * <p>Posts the event to the portal for the active user.</p>
	 * @param event
	 *
	 */
	public void recordEvent(StatisticEvent event) {
		HttpStatisticEventRequest httpStatisticEventRequest = new HttpStatisticEventRequest(event);
		httpStatisticEventRequest.setUrl(getPortalClientUrl() + "/auth/rs/statistics/event");

		GsonRequest<Object, HttpStatisticEventRequest> request = new GsonRequest<Object, HttpStatisticEventRequest>(
				Request.Method.POST, httpStatisticEventRequest, Object.class,
				new GsonRequest.SuccessListener<Object, HttpStatisticEventRequest>() {

					@Override
					public void onResponse(Object response, HttpStatisticEventRequest request) {
						Log.d(TAG, "Statistic event recorded");
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Statistic event not recorded: " + error);
					}
				}, null, new UserService(getContext()).getActiveUser());
		VolleyQueueSingleton.getInstance(getContext()).getRequestQueue().add(request);
	}
}
