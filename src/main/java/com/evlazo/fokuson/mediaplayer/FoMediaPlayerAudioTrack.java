package com.evlazo.fokuson.mediaplayer;

/**
 * One audio track of the playing stream.
 */
public class FoMediaPlayerAudioTrack extends FoMediaPlayerTrack {

    public FoMediaPlayerAudioTrack(String name, boolean selected, String id, String language) {
        super(name, selected, id, language);
    }
}
