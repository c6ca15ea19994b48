package com.evlazo.android.fokusonlibrary.model;

/**
 * The warnings of the service status check: no access to the service, or a fair warning about
 * watching on a mobile network.
 */
public enum ApplicationServiceAccess {
    OKKO_WARNING,
    MOBILE_NETWORK_WARNING
}
