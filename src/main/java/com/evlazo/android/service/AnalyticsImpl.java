/*
 * Reports app sessions to Splunk Mint by tying its session calls to activity lifecycle hooks:
 * create starts a session with the given key, resume starts one again, and stop closes it and
 * flushes. Every player, media-info and playback hook has an empty body, so nothing about playback
 * reaches Mint from here.
 */
package com.evlazo.android.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.service.Analytics;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.splunk.mint.Mint;

public class AnalyticsImpl implements Analytics {
    private static final String TAG = AnalyticsImpl.class.getSimpleName();

    @Override
    public void onActivityCreate(Activity activity, String analyticsKey, String portalUrl) {
        Log.d(TAG, "onCreate");
        Mint.initAndStartSession(activity.getApplication(), analyticsKey);
    }

    @Override
    public void onActivityStart(Activity activity) {

    }

    @Override
    public void onActivityResume(Activity activity) {
        // Resume starts a session again because onActivityStop closes it, so a return from the
        // background opens a new one.
        Mint.startSession(activity.getApplication());
    }

    @Override
    public void onActivityRestart(Activity activity) {

    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityStop(Activity activity) {
        // The session is closed before flush is called, so the flush runs after the session has
        // ended.
        Mint.closeSession(activity.getApplication());
        Mint.flush();
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onPlayerCreate(Context context, FoMediaPlayer player) {

    }

    @Override
    public void onPlayerDestroy() {

    }

    @Override
    public void onSendMediaInfo(Context context, String mediaId) {

    }

    @Override
    public void onSendMediaInfo(Context context, Channel channel) {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackPaused() {

    }

}
