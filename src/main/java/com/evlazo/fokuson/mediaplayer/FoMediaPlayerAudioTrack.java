package com.evlazo.fokuson.mediaplayer;

import com.google.gson.annotations.Expose;

/**
 * One audio track of the playing stream. The id is the player's asset index as a string. Two
 * audio tracks are equal when id, name and language are; whether one is selected is left out.
 */
public class FoMediaPlayerAudioTrack {

    @Expose
    private String name;
    @Expose
    private boolean selected;
    @Expose
    private String id;
    @Expose
    private String language;

    public FoMediaPlayerAudioTrack(String name, boolean selected, String id, String language) {
        this.name = name;
        this.selected = selected;
        this.id = id;
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FoMediaPlayerAudioTrack)) {
            return false;
        }
        FoMediaPlayerAudioTrack other = (FoMediaPlayerAudioTrack) o;
        return equal(id, other.id) && equal(name, other.name) && equal(language, other.language);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{id, name, language});
    }

    @Override
    public String toString() {
        return "FoMediaPlayerAudioTrack{id=" + id + ", name=" + name + ", language=" + language + ", selected=" + selected + "}";
    }
}
