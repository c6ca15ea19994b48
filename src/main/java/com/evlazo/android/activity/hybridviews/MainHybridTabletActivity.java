package com.evlazo.android.activity.hybridviews;

/**
 * The hybrid main screen for tablets (rendering methods AUTOMATIC and HYBRID). It loads the
 * Setting's portal URL like its parent; for these rendering methods PortalWidgetService builds it
 * without the full-hybrid reload parameter.
 */
public class MainHybridTabletActivity extends MainHybridMultiscreenActivity {
}
