package com.evlazo.fokuson.mediaplayer;

/**
 * One subtitle of the playing stream.
 */
public class FoMediaPlayerSubtitle extends FoMediaPlayerTrack {

    public FoMediaPlayerSubtitle(String name, boolean selected, String id, String language) {
        super(name, selected, id, language);
    }
}
