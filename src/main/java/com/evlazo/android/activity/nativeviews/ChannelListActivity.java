/*
 * Lists channels and plays the tapped one in a player fragment that is added on the first tap.
 * Startup takes one of two paths, chosen by an intent extra: either a login with the stored
 * credentials, whose success callback then loads channels, or a direct channel load. Both paths
 * end in onEpgChannelsLoaded, which fills the adapter from the controller's channel list. A tap
 * stores the stream URL as pending and onPlayerInitialized plays and clears it, so the first tap
 * waits for the new fragment while later taps can play at once.
 */
package com.evlazo.android.activity.nativeviews;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.fokusonlibrary.api.EpgController;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.api.UserController;
import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.service.Utils;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The native main screen: the channels the portal offers; a tap plays the channel in the player
 * above the list. With KEY_VALIDATE_LOGIN true the stored user is logged in again first.
 */
public class ChannelListActivity extends AppCompatActivity implements EpgController.OnEpgLoaderListener,
        UserController.OnUserLoginListener, FoMediaPlayerCallback, AdapterView.OnItemClickListener {
    private static final String TAG = ChannelListActivity.class.getSimpleName();
    /**
     * Intent extra read in onCreate; when it is false or absent, the login step is skipped.
     */
    public static final String KEY_VALIDATE_LOGIN = "KEY_VALIDATE_LOGIN";
    private static final String FRAGMENT_TAG_MEDIAPLAYER = "FRAGMENT_TAG_MEDIAPLAYER";

    private EpgController mEpgController;
    private UserController mUserController;
    /**
     * Kept in step with the adapter rows: row i shows mChannels.get(i), which onItemClick relies
     * on to map a tapped position to a stream.
     */
    private List<Channel> mChannels = new ArrayList<>();
    private ArrayAdapter<String> mChannelAdapter;
    private TextView mMessageTextView;
    private View mProgressView;
    private FoMediaPlayerFragment mFoMediaPlayerFragment;
    /**
     * Stream waiting for the player to be initialized; null once it has been handed to play.
     */
    private String mPendingStreamUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        mMessageTextView = (TextView) findViewById(R.id.channel_list_message);
        mProgressView = findViewById(R.id.channel_list_progress);
        mChannelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.channel_list);
        listView.setAdapter(mChannelAdapter);
        listView.setOnItemClickListener(this);

        mEpgController = EpgController.getInstance(this);
        mUserController = UserController.getInstance(this);
        // Listeners are registered before login or loading starts, so no callback is missed;
        // onDestroy removes both.
        mEpgController.registerEpgLoaderListener(this);
        mUserController.registerUserLoginListener(this);

        if (getIntent().getBooleanExtra(KEY_VALIDATE_LOGIN, false)) {
            User user = mUserController.getActiveUser();
            // The fragment given to login is a fresh one that is never added to the screen;
            // playback uses the one created in onItemClick.
            mUserController.login(user.getUsername(), user.getPassword(),
                    SettingController.getInstance(this).getSetting().isAutomaticLogin(), new FoMediaPlayerFragment());
        } else {
            mEpgController.loadChannels(Utils.getPlayerVersion(), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEpgController.unRegisterEpgLoaderListener(this);
        mUserController.unRegisterUserLoginListener();
    }

    @Override
    public void onUserLogin(NetworkStatus networkStatus, User user) {
        // Only SUCCESS goes on to load channels; any other status is shown by name and the screen
        // stops there.
        if (networkStatus == NetworkStatus.SUCCESS) {
            mEpgController.loadChannels(Utils.getPlayerVersion(), true);
        } else {
            showMessage(getString(R.string.channel_list_login_error, networkStatus.name()));
        }
    }

    @Override
    public void onEpgChannelsLoaded(NetworkStatus networkStatus) {
        if (networkStatus == NetworkStatus.SUCCESS) {
            mChannels = mEpgController.getChannels();
            // The adapter is cleared and refilled from the new list, so rows and mChannels stay
            // aligned after a reload.
            mChannelAdapter.clear();
            for (Channel channel : mChannels) {
                mChannelAdapter.add(getString(R.string.channel_list_item, channel.getNumber(), channel.getName()));
            }
            mProgressView.setVisibility(View.GONE);
            // An empty list shows the empty-list text instead of rows; when there are channels,
            // the message view is hidden and the text set next is not seen.
            mMessageTextView.setVisibility(mChannels.isEmpty() ? View.VISIBLE : View.GONE);
            mMessageTextView.setText(R.string.channel_list_empty);
        } else {
            showMessage(getString(R.string.channel_list_load_error, networkStatus.name()));
        }
    }

    @Override
    public void onEpgChannelProgramsLoaded(NetworkStatus networkStatus, Channel channel) {
    }

    private void showMessage(String message) {
        mProgressView.setVisibility(View.GONE);
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setText(message);
    }

    /**
     * Plays the tapped channel; the player is placed in the screen on the first tap and plays
     * once it is initialized.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPendingStreamUrl = mChannels.get(position).getStreamUrl();
        // First tap: the fragment is created and added, and its initialization later calls
        // onPlayerInitialized. A later tap plays at once if the player is ready; otherwise its URL
        // waits for that same callback, and only the last tapped URL is kept.
        if (mFoMediaPlayerFragment == null) {
            mFoMediaPlayerFragment = FoMediaPlayerFragment.newInstance(ApplicationController.getInstance(this).getFoMediaPlayerProperties());
            mFoMediaPlayerFragment.registerFoMediaPlayerCallbackListener(this);
            mFoMediaPlayerFragment.debug(SettingController.getInstance(this).getSetting().isShowMediaPlayerStreamingInfo());
            getFragmentManager().beginTransaction()
                    .replace(R.id.channel_list_player_container, mFoMediaPlayerFragment, FRAGMENT_TAG_MEDIAPLAYER)
                    .commit();
        } else if (mFoMediaPlayerFragment.isPlayerInitialized()) {
            onPlayerInitialized();
        }
    }

    @Override
    public void onPlayerInitialized() {
        // Null when initialization arrives with no tap waiting; clearing it after play keeps the
        // same URL from being played twice.
        if (mPendingStreamUrl != null) {
            mFoMediaPlayerFragment.play(mPendingStreamUrl);
            mPendingStreamUrl = null;
        }
    }

    @Override
    public void onPlayerError(FoMediaPlayerError foMediaPlayerError, String internalDescription) {
        // A player error replaces the message area with the error's string form and hides the
        // progress view.
        showMessage(getString(R.string.channel_list_player_error, String.valueOf(foMediaPlayerError)));
    }

    @Override
    public void onPlayerBuffering(int percent) {
    }

    @Override
    public void onPlayerBufferingEnded() {
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onStreamOpened() {
    }

    @Override
    public void onDebug(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitles, int selectedSubtitleIndex) {
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackPaused() {
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void requestMetaData() {
    }
}
