package com.evlazo.fokuson.mediaplayer;

import com.google.gson.annotations.Expose;

/**
 * One track (audio or subtitle) of the playing stream. The id is the player's asset index as a
 * string. Two tracks of the same kind are equal when id, name and language are; whether one is
 * selected is left out.
 */
public abstract class FoMediaPlayerTrack {

    @Expose
    private String name;
    @Expose
    private boolean selected;
    @Expose
    private String id;
    @Expose
    private String language;

    protected FoMediaPlayerTrack(String name, boolean selected, String id, String language) {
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
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FoMediaPlayerTrack other = (FoMediaPlayerTrack) o;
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
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", language=" + language + ", selected=" + selected + "}";
    }
}
