/*
 * Defines the player: loading and transport control, position and duration, video placement, audio
 * tracks, subtitles, metadata, TV format, streaming profile and a callback listener. In this
 * document MainActivity builds a player fragment from FoMediaPlayerProperties, registers itself
 * through registerFoMediaPlayerCallbackListener, and starts play only in onPlayerInitialized.
 */
package com.evlazo.fokuson.mediaplayer;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

public interface FoMediaPlayer {

    public String getPlayerVersion();

    public String getFoPlayerVersion();

    public void play(String URI);

    public void play(int delay);

    public boolean pause();

    public void resume() ;

    public void stop();

    public void setPosition(long milliseconds);

    public long getPosition();

    public long getDuration();

    public boolean isPlaying();

    public boolean isPaused();

    public boolean isTimeshiftSupported();

    public void fullscreen();

    public void setVideo(int x, int y, int w, int h);

    /**
     * MainActivity calls this both when it creates the fragment and when the system restores it,
     * so the current activity receives the callbacks in either case.
     */
    public void registerFoMediaPlayerCallbackListener(FoMediaPlayerCallback foMediaPlayerCallback);

    public void unregisterFoMediaPlayerCallbackListener();

    public void debug(boolean enable);

    public boolean isPlayerInitialized();

    public String getDrmUniqueIdentifier(Context context);

    public Rect getVideoViewSize();

    public boolean isAudioTracksSupported();

    public boolean isSubtitlesSupported();

    public List<FoMediaPlayerAudioTrack> getAudioTracks();

    public List<FoMediaPlayerSubtitle> getSubtitles();

    public boolean setAudioTrack(FoMediaPlayerAudioTrack track);

    public boolean setSubtitles(FoMediaPlayerSubtitle subtitle);

    public void enableSubtitles(boolean enableSubtitles);

    /**
     * Metadata is set one value at a time, keyed by a FoMediaPlayerMetadata value.
     */
    public void setMetadata(FoMediaPlayerMetadata metadata, String value);

    public void setTvFormat(FoMediaPlayerTVFormat mpgTVFormat);

    public void setExternalSubtitlePath(String path);

    public FoMediaPlayerStreamingProfile getStreamingProfile();

    public void setStreamingProfile(FoMediaPlayerStreamingProfile streamingProfile);
}
