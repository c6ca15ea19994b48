package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.access.model.HttpAuthRequest;
import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.model.FavoriteList;
import com.evlazo.android.fokusonlibrary.model.Program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>EpgController</code>
 * FokusOn EpgController API: channels, favourite lists, the now/next program cache per channel
 * and the parental locks of the channels.
 *
 */
public class EpgController extends BaseController {

	/**
	 * <p>interface <code>OnEpgLoaderListener</code>
	 * Told when the channels or the programs of a channel have been loaded.</p>
	 *
	 */
	public interface OnEpgLoaderListener {
		void onEpgChannelsLoaded(NetworkStatus networkStatus);

		void onEpgChannelProgramsLoaded(NetworkStatus networkStatus, Channel channel);
	}

	private static final String TAG = EpgController.class.getSimpleName();

	private static EpgController sInstance = null;
	private final List<OnEpgLoaderListener> mOnEpgLoaderListeners = new ArrayList<OnEpgLoaderListener>();
	private List<Channel> mChannels = new ArrayList<Channel>();
	private List<FavoriteList> mFavoriteLists = new ArrayList<FavoriteList>();
	private final Map<Long, List<Program>> mProgramCache = new HashMap<Long, List<Program>>();
	private Set<Long> mLockedChannelIds = new HashSet<Long>();
	private long mParentalControlHeartbeatTimestamp = 0;

	/**
	 * <p>EpgController getInstance
	 * @param context
	 * @return Instance of the <code>EpgController</code>.
	 *
	 */
	public static EpgController getInstance(Context context) {
		setContext(context);
		if (sInstance == null) {
			sInstance = new EpgController();
		}
		return sInstance;
	}

	public void registerEpgLoaderListener(OnEpgLoaderListener listener) {
		if (!mOnEpgLoaderListeners.contains(listener)) {
			mOnEpgLoaderListeners.add(listener);
		}
	}

	public void unRegisterEpgLoaderListener(OnEpgLoaderListener listener) {
		mOnEpgLoaderListeners.remove(listener);
	}

	public List<Channel> getChannels() {
		return mChannels;
	}

	public List<FavoriteList> getFavoriteLists() {
		return mFavoriteLists;
	}

	/**
	 * @return the cached programs of the channel (now and next), empty when none are cached.
	 */
	public List<Program> getPrograms(Channel channel) {
		List<Program> programs = mProgramCache.get(channel.getId());
		return programs != null ? programs : Collections.<Program>emptyList();
	}

	public long getParentalControlHeartbeatTimestamp() {
		return mParentalControlHeartbeatTimestamp;
	}

	/**
	 * <p>void loadChannels
	 * <p>Loads the channels and tells every OnEpgLoaderListener. Unless forced, channels that
	 * are already loaded are kept.</p>
	 * @param playerVersion
	 * @param force load again even when channels are loaded
	 *
	 */
	public void loadChannels(String playerVersion, boolean force) {
		if (!force && !mChannels.isEmpty()) {
			notifyChannelsLoaded(NetworkStatus.SUCCESS);
			return;
		}
		getAuthorized("/auth/rs/channels", playerVersionParam(playerVersion), Channel[].class,
				new GsonRequest.SuccessListener<Channel[], HttpAuthRequest>() {

					@Override
					public void onResponse(Channel[] channels, HttpAuthRequest request) {
						mChannels = new ArrayList<Channel>(Arrays.asList(channels));
						applyParentalLocks();
						notifyChannelsLoaded(NetworkStatus.SUCCESS);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						notifyChannelsLoaded(NetworkStatus.fromVolleyError(error));
					}
				});
	}

	/**
	 * <p>void loadFavoriteLists
	 * <p>Loads the customer's favourite lists.</p>
	 * @param playerVersion
	 *
	 */
	public void loadFavoriteLists(String playerVersion) {
		getAuthorized("/auth/rs/favouriteLists", playerVersionParam(playerVersion), FavoriteList[].class,
				new GsonRequest.SuccessListener<FavoriteList[], HttpAuthRequest>() {

					@Override
					public void onResponse(FavoriteList[] favoriteLists, HttpAuthRequest request) {
						mFavoriteLists = new ArrayList<FavoriteList>(Arrays.asList(favoriteLists));
					}
				}, createLogErrorListener(TAG));
	}

	/**
	 * <p>void updateNowNextPrograms
	 * <p>Loads the current and the next program of each channel into the program cache.</p>
	 *
	 */
	public void updateNowNextPrograms() {
		for (final Channel channel : mChannels) {
			getAuthorized("/auth/rs/channels/" + channel.getId() + "/nownext", null, Program[].class,
					new GsonRequest.SuccessListener<Program[], HttpAuthRequest>() {

						@Override
						public void onResponse(Program[] programs, HttpAuthRequest request) {
							mProgramCache.put(channel.getId(), new ArrayList<Program>(Arrays.asList(programs)));
							notifyChannelProgramsLoaded(NetworkStatus.SUCCESS, channel);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							notifyChannelProgramsLoaded(NetworkStatus.fromVolleyError(error), channel);
						}
					});
		}
	}

	/**
	 * <p>void removeProgramsPassedEndtime
	 * <p>Drops the cached programs that have ended.</p>
	 * @param notify tell the listeners about each channel whose programs changed
	 *
	 */
	public void removeProgramsPassedEndtime(boolean notify) {
		long now = System.currentTimeMillis();
		for (Channel channel : mChannels) {
			List<Program> programs = mProgramCache.get(channel.getId());
			boolean removed = false;
			if (programs != null) {
				for (Iterator<Program> iterator = programs.iterator(); iterator.hasNext();) {
					if (iterator.next().getEnd() <= now) {
						iterator.remove();
						removed = true;
					}
				}
			}
			if (removed && notify) {
				notifyChannelProgramsLoaded(NetworkStatus.SUCCESS, channel);
			}
		}
	}

	/**
	 * <p>void invalidateProgramCache
	 * <p>Empties the program cache.</p>
	 *
	 */
	public void invalidateProgramCache() {
		mProgramCache.clear();
	}

	/**
	 * <p>void syncParentalLocks
	 * <p>Takes the portal's locked channels of the active profile onto the channels.</p>
	 *
	 */
	public void syncParentalLocks() {
		getAuthorized("/auth/rs/parental/lockedChannels", null, Long[].class,
				new GsonRequest.SuccessListener<Long[], HttpAuthRequest>() {

					@Override
					public void onResponse(Long[] lockedChannelIds, HttpAuthRequest request) {
						mLockedChannelIds = new HashSet<Long>(Arrays.asList(lockedChannelIds));
						applyParentalLocks();
					}
				}, createLogErrorListener(TAG));
	}

	/**
	 * <p>void updateParentalControlHeartbeatTimestamp
	 * <p>Records when the parental control was last brought up to date.</p>
	 *
	 */
	public void updateParentalControlHeartbeatTimestamp() {
		mParentalControlHeartbeatTimestamp = System.currentTimeMillis();
	}

	private void applyParentalLocks() {
		for (Channel channel : mChannels) {
			channel.setLocked(mLockedChannelIds.contains(channel.getId()));
		}
	}

	private void notifyChannelsLoaded(NetworkStatus networkStatus) {
		// a copy: listeners may unregister themselves while they are told
		for (OnEpgLoaderListener listener : new ArrayList<OnEpgLoaderListener>(mOnEpgLoaderListeners)) {
			listener.onEpgChannelsLoaded(networkStatus);
		}
	}

	private void notifyChannelProgramsLoaded(NetworkStatus networkStatus, Channel channel) {
		for (OnEpgLoaderListener listener : new ArrayList<OnEpgLoaderListener>(mOnEpgLoaderListeners)) {
			listener.onEpgChannelProgramsLoaded(networkStatus, channel);
		}
	}
}
