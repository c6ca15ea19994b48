/*
 * Copies a StatisticEvent's type, time, device type and player version into fields that Gson sends
 * as the JSON body.
 */
package com.evlazo.android.fokusonlibrary.access.model;

import com.evlazo.android.fokusonlibrary.model.StatisticEvent;

/**
 * Records a statistic event on the portal.
 */
public class HttpStatisticEventRequest extends HttpRequest {
    private String type;
    private long time;
    private String deviceType;
    private String playerVersion;

    /**
     * Values are copied once, so later changes to the event do not reach this bean.
     */
    public HttpStatisticEventRequest(StatisticEvent event) {
        this.type = event.getType();
        this.time = event.getTime();
        this.deviceType = event.getDeviceType();
        this.playerVersion = event.getPlayerVersion();
    }
}
