package com.evlazo.android.fokusonlibrary.service;

import android.app.Activity;
import android.content.Context;

import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;

/**
 * Analytics hooks: the host activity calls them from its life cycle, from the player and when
 * media info is sent.
 */
public interface Analytics {

    void onActivityCreate(Activity activity, String analyticsKey, String portalUrl);

    void onActivityStart(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityRestart(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);

    void onPlayerCreate(Context context, FoMediaPlayer player);

    void onPlayerDestroy();

    void onSendMediaInfo(Context context, String mediaId);

    void onSendMediaInfo(Context context, Channel channel);

    void onPlaybackStopped();

    void onPlaybackStarted();

    void onPlaybackPaused();
}
