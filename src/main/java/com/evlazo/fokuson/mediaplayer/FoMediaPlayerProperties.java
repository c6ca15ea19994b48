/*
 * Serializable set of player settings with preset defaults: DRM CAS address, port and id,
 * streaming profile, video and audio decoder choices, player version and Chromecast application
 * id. MainActivity passes a new instance with these defaults to FoMediaPlayerFragment.newInstance.
 */
package com.evlazo.fokuson.mediaplayer;

import java.io.Serializable;

public class FoMediaPlayerProperties implements Serializable {

    /**
     * Fixed so that serialized instances keep deserializing after the class is rebuilt, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -5495774685226315807L;

    private String drmCasUrl = "";
    /**
     * The CAS url and id default to empty strings and the port to 80; nothing here checks the port
     * range.
     */
    private int drmCasPort = 80;
    private String drmCasId = "";
    /**
     * The profile starts as AUTOMATIC and is only read through its getter here.
     */
    private FoMediaPlayerStreamingProfile foMediaPlayerStreamingProfile = FoMediaPlayerStreamingProfile.AUTOMATIC;

    private int foMediaPlayerVideoDecoder = 1;
    private int foMediaPlayerAudioDecoder = 1;

    /**
     * Unlike the other Strings this starts as null, so getFoPlayerVersion returns null until it is
     * set.
     */
    private String foPlayerVersion = null;

    private String chromecastApplicationId = "";

    public String getDrmCasUrl() {
        return drmCasUrl;
    }

    public void setDrmCasUrl(String drmCasUrl) {
        this.drmCasUrl = drmCasUrl;
    }

    public int getDrmCasPort() {
        return drmCasPort;
    }

    public void setDrmCasPort(int drmCasPort) {
        this.drmCasPort = drmCasPort;
    }

    public String getDrmCasId() {
        return drmCasId;
    }

    public void setDrmCasId(String drmCasId) {
        this.drmCasId = drmCasId;
    }

    public FoMediaPlayerStreamingProfile getFoMediaPlayerStreamingProfile() {
        return foMediaPlayerStreamingProfile;
    }

    public int getFoMediaPlayerVideoDecoder() {
        return foMediaPlayerVideoDecoder;
    }

    public void setFoMediaPlayerVideoDecoder(int foMediaPlayerVideoDecoder) {
        this.foMediaPlayerVideoDecoder = foMediaPlayerVideoDecoder;
    }

    public int getFoMediaPlayerAudioDecoder() {
        return foMediaPlayerAudioDecoder;
    }

    public void setFoMediaPlayerAudioDecoder(int foMediaPlayerAudioDecoder) {
        this.foMediaPlayerAudioDecoder = foMediaPlayerAudioDecoder;
    }

    public String getChromecastApplicationId() {
        return chromecastApplicationId;
    }

    public void setChromecastApplicationId(String chromecastApplicationId) {
        this.chromecastApplicationId = chromecastApplicationId;
    }

    public String getFoPlayerVersion() {
        return foPlayerVersion;
    }

    public void setFoPlayerVersion(String foPlayerVersion) {
        this.foPlayerVersion = foPlayerVersion;
    }
}
