package com.evlazo.android.activity.hybridviews;

import com.evlazo.android.fokusonlibrary.service.PortalWidgetService;

/**
 * The hybrid main screen on the portal's minimal test page.
 */
public class MainHybridMultiscreenTestActivity extends MainHybridMultiscreenActivity {

    @Override
    protected String getPortalUrl() {
        return new PortalWidgetService(this).getMinimalPortalWidgetUrl();
    }
}
