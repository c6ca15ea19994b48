/*
 * Carries every value of the settings row as a mutable Serializable bean with a getter and setter
 * per field. SettingService fills it from the content provider, builds its defaults from resources
 * when no row exists, and writes it back through updateSetting. updateSetting picks the row by
 * this object's id, so a Setting should come from getSetting before it is changed and saved. The
 * fair warning field is overwritten on every getSetting, so setting it here does not outlast the
 * next read.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * The app's one settings row. The fair warning flag is not stored; SettingService sets it from a
 * custom property each time the row is read.
 */
public class Setting implements Serializable {

    private static final long serialVersionUID = 4211793381519650162L;

    /**
     * Row key that updateSetting matches against "_id"; a Setting built by hand keeps id 0 and
     * changes no row unless a row with that id exists.
     */
    private long id;
    private String version;
    /**
     * Set to true in the defaults that SettingService inserts when the table has no row.
     */
    private boolean firstRun;
    /**
     * UserService reads this to find the active user and sets it in saveActiveUser;
     * createDefaultSetting leaves it at 0.
     */
    private long activeUserId;
    /**
     * SystemPropertyService prefixes its property paths with this URL, so it must be set before a
     * property sync; the default comes from a string resource.
     */
    private String portalClientUrl;
    private String portalClientSubPage;
    private boolean automaticLogin;
    private String drmCasId;
    private String drmCasUrl;
    /**
     * Port used together with drmCasUrl; the default comes from an integer resource.
     */
    private int drmCasPort;
    private String foMediaPlayerVersion;
    private String macAddress;
    /**
     * The default is parsed with RenderingMethod.valueOf from a string resource, so that string
     * must exactly match a constant name or the first getSetting throws.
     */
    private RenderingMethod renderingMethod;
    private boolean showMediaPlayerStreamingInfo;
    /**
     * The default is read as an int resource and widened to long here.
     */
    private long fokusOnVersion;
    /**
     * Decoder choices kept as int codes; both defaults come from integer resources.
     */
    private int foMediaPlayerVideoDecoder;
    private int foMediaPlayerAudioDecoder;
    private String redirectRouterUrl;
    private boolean portalClientUrlModified;
    private boolean settingsModified;
    private String chromecastId;
    /**
     * getSetting sets this to true only when the custom property equals "true" in any letter case,
     * so a missing property reads as false.
     */
    private boolean showFairWarningEnabledInApp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public long getActiveUserId() {
        return activeUserId;
    }

    public void setActiveUserId(long activeUserId) {
        this.activeUserId = activeUserId;
    }

    public String getPortalClientUrl() {
        return portalClientUrl;
    }

    public void setPortalClientUrl(String portalClientUrl) {
        this.portalClientUrl = portalClientUrl;
    }

    public String getPortalClientSubPage() {
        return portalClientSubPage;
    }

    public void setPortalClientSubPage(String portalClientSubPage) {
        this.portalClientSubPage = portalClientSubPage;
    }

    public boolean isAutomaticLogin() {
        return automaticLogin;
    }

    public void setAutomaticLogin(boolean automaticLogin) {
        this.automaticLogin = automaticLogin;
    }

    public String getDrmCasId() {
        return drmCasId;
    }

    public void setDrmCasId(String drmCasId) {
        this.drmCasId = drmCasId;
    }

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

    public String getFoMediaPlayerVersion() {
        return foMediaPlayerVersion;
    }

    public void setFoMediaPlayerVersion(String foMediaPlayerVersion) {
        this.foMediaPlayerVersion = foMediaPlayerVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public RenderingMethod getRenderingMethod() {
        return renderingMethod;
    }

    public void setRenderingMethod(RenderingMethod renderingMethod) {
        this.renderingMethod = renderingMethod;
    }

    public boolean isShowMediaPlayerStreamingInfo() {
        return showMediaPlayerStreamingInfo;
    }

    public void setShowMediaPlayerStreamingInfo(boolean showMediaPlayerStreamingInfo) {
        this.showMediaPlayerStreamingInfo = showMediaPlayerStreamingInfo;
    }

    public long getFokusOnVersion() {
        return fokusOnVersion;
    }

    public void setFokusOnVersion(long fokusOnVersion) {
        this.fokusOnVersion = fokusOnVersion;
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

    public String getRedirectRouterUrl() {
        return redirectRouterUrl;
    }

    public void setRedirectRouterUrl(String redirectRouterUrl) {
        this.redirectRouterUrl = redirectRouterUrl;
    }

    public boolean isPortalClientUrlModified() {
        return portalClientUrlModified;
    }

    public void setPortalClientUrlModified(boolean portalClientUrlModified) {
        this.portalClientUrlModified = portalClientUrlModified;
    }

    public boolean isSettingsModified() {
        return settingsModified;
    }

    public void setSettingsModified(boolean settingsModified) {
        this.settingsModified = settingsModified;
    }

    public String getChromecastId() {
        return chromecastId;
    }

    public void setChromecastId(String chromecastId) {
        this.chromecastId = chromecastId;
    }

    public boolean isShowFairWarningEnabledInApp() {
        return showFairWarningEnabledInApp;
    }

    public void setShowFairWarningEnabledInApp(boolean showFairWarningEnabledInApp) {
        this.showFairWarningEnabledInApp = showFairWarningEnabledInApp;
    }
}
