/*
 * Holds the customer's recordings and the set of locked channel ids, each fetched by its own
 * authorized request, and marks each recording locked when its channel id is in that set. Both
 * responses re-apply the locks, so the two loads may finish in either order and the recordings
 * still end up marked by the last synced set.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;

import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpAuthRequest;
import com.evlazo.android.fokusonlibrary.model.Recording;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>NpvrController</code>
 * FokusOn NpvrController API: the customer's network recordings and their parental locks.
 *
 */
public class NpvrController extends BaseController {

	private static final String TAG = NpvrController.class.getSimpleName();

	/**
	 * Created by the first getInstance call and shared after that.
	 */
	private static NpvrController sInstance = null;
	/**
	 * Replaced as a whole by each successful load and empty until the first one, so callers
	 * holding the old list do not see the new recordings.
	 */
	private List<Recording> mRecordings = new ArrayList<Recording>();
	/**
	 * Empty until syncParentalLocks succeeds, so until then every recording is marked unlocked.
	 */
	private Set<Long> mLockedChannelIds = new HashSet<Long>();

	/**
	 * <p>NpvrController getInstance
	 * @param context
	 * @return Instance of the <code>NpvrController</code>.
	 *
	 */
	public static NpvrController getInstance(Context context) {
		// setContext runs on every call, even when the instance already exists.
		setContext(context);
		if (sInstance == null) {
			sInstance = new NpvrController();
		}
		return sInstance;
	}

	public List<Recording> getRecordings() {
		return mRecordings;
	}

	/**
	 * <p>void loadRecordings
	 * <p>Loads the customer's recordings.</p>
	 * @param playerVersion
	 *
	 */
	public void loadRecordings(String playerVersion) {
		getAuthorized("/auth/rs/recordings", playerVersionParam(playerVersion), Recording[].class,
				new GsonRequest.SuccessListener<Recording[], HttpAuthRequest>() {

					@Override
					public void onResponse(Recording[] recordings, HttpAuthRequest request) {
						// Copied into an ArrayList because the Arrays.asList view has a fixed
						// size.
						mRecordings = new ArrayList<Recording>(Arrays.asList(recordings));
						// The new recording objects get the locks of the last sync, whatever lock
						// state the response carried.
						applyParentalLocks();
					}
				}, createLogErrorListener(TAG));
	}

	/**
	 * <p>void syncParentalLocks
	 * <p>Marks the recordings of the channels that the active profile locks.</p>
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

	private void applyParentalLocks() {
		for (Recording recording : mRecordings) {
			// With locked ids {5}, a recording on channel 5 becomes locked and one on channel 7
			// unlocked.
			recording.setLocked(mLockedChannelIds.contains(recording.getChannelId()));
		}
	}
}
