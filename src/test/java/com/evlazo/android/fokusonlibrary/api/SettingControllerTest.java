/*
 * Checks SettingController.loadRequestRoutingData. Without a router URL in the setting, it answers
 * from the portal client URL held there; with one, it asks the router and saves the URL returned
 * for this device. The callback records status and availability as text, so the list shows each
 * answer in order.
 */
package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evlazo.android.TestSupport;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.portalstub.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingControllerTest {

    @Test
    public void requestRoutingAsksTheRouterOnlyWhenTheSettingHasOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PortalStub portal = TestSupport.startPortal(app);
        SettingController settings = SettingController.getInstance(app);
        final List<String> heard = new ArrayList<>();
        SettingController.OnSettingRequestServiceCallback callback = (status, error, available) -> heard.add(status + " " + available);

        // no router: the portal client URL the setting holds
        settings.loadRequestRoutingData(callback);
        SettingService settingService = new SettingService(app);
        Setting setting = settingService.getSetting();
        setting.setPortalClientUrl("");
        settingService.updateSetting(setting);
        settings.loadRequestRoutingData(callback);
        assertEquals("[SUCCESS true, SUCCESS false]", heard.toString());

        // a router: its portal client URL for this device is saved
        portal.admin("POST", "routes", "{'" + new ApplicationService(app).getDeviceMacAddress() + "':'http://127.0.0.1:9/p'}");
        setting.setRedirectRouterUrl(portal.getUrl() + "/router");
        settingService.updateSetting(setting);
        settings.loadRequestRoutingData(callback);
        // The router answers asynchronously, so this waits for the third callback.
        TestSupport.idleUntil(() -> heard.size() == 3, 20000);
        assertEquals("SUCCESS true", heard.get(2));
        assertEquals("http://127.0.0.1:9/p", settings.getSetting().getPortalClientUrl());

        portal.stop();
        // With the stub stopped, the router cannot be reached, so the answer is NETWORK_ERROR with
        // nothing available.
        settings.loadRequestRoutingData(callback);
        TestSupport.idleUntil(() -> heard.size() == 4, 20000);
        assertEquals("NETWORK_ERROR false", heard.get(3));
    }
}
