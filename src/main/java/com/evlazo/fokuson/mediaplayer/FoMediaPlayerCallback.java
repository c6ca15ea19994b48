package com.evlazo.fokuson.mediaplayer;

import java.util.List;

/**
 * Events the player reports back to its registered listener: initialization, buffering progress,
 * errors, stream and playback state, debug text, subtitle updates and metadata requests.
 * MainActivity uses onPlayerInitialized as the moment to call play.
 */
public interface FoMediaPlayerCallback {
    public void onPlayerInitialized();

    public void onPlayerBuffering(int percent);

    public void onPlayerBufferingEnded();

    public void onPlayerError(FoMediaPlayerError foMediaPlayerError, String internalDescription);

    public void onCompletion();

    public void onStreamOpened();

    public void onDebug(final String info);

    public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitles, int selectedSubtitleIndex);

    public void onPlaybackStarted();

    public void onPlaybackPaused();

    public void onPlaybackStopped();

    public void requestMetaData();
}
