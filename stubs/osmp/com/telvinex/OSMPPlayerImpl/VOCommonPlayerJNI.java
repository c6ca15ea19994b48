/*
 * Stand-in for the player SDK (a renderer that can't be had here): the player's native side as
 * VOOSAnalytics sees it. It keeps the last analytics report of each subtype. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VOCommonPlayerJNI {

    /** Subtype -> {param1, param2, param3} of its last report (VOOSAnalytics reports from its timer thread). */
    final Map<VOOSAnalytics.VOAC_EVENT_SUBTYPE, Object[]> mReports = new ConcurrentHashMap<VOOSAnalytics.VOAC_EVENT_SUBTYPE, Object[]>();

    public int reportAnalyticsData(VOOSAnalytics.VOAC_EVENT_SUBTYPE subType, Object param1, Object param2, Object param3) {
        mReports.put(subType, new Object[]{param1, param2, param3});
        return 0;
    }
}
