/*
 * Checks that settings and users written through one service instance are read back by new
 * instances over the same application context. It also checks that PortalWidgetService derives its
 * portal URL from the stored setting: HYBRID_FULL appends a stream-on-reload flag, and the minimal
 * URL leaves it out.
 */
package com.evlazo.android.fokusonlibrary.service;

import static org.junit.Assert.*;

import android.content.Context;

import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void changedSettingIsKeptAndPortalUrlFollowsRenderingMethod() {
        PortalWidgetService portal = new PortalWidgetService(mContext);
        assertEquals("http://127.0.0.1:8080/phones25/?device=android", portal.getPortalWidgetUrl());

        Setting setting = new SettingService(mContext).getSetting();
        setting.setRenderingMethod(RenderingMethod.HYBRID_FULL);
        setting.setPortalClientUrl("http://127.0.0.1:9");
        // The setting is read and saved through separate SettingService instances, so the change
        // has to be persisted. updateSetting returns the updated row count, 1.
        assertEquals(1, new SettingService(mContext).updateSetting(setting));
        assertEquals("http://127.0.0.1:9/phones25/?device=android&stb.start.stream.on.reload=false",
                portal.getPortalWidgetUrl());
        assertEquals("http://127.0.0.1:9/phones25/?device=android", portal.getMinimalPortalWidgetUrl());

        portal.setSharedPreferenceValue("k", "v");
        // A new PortalWidgetService instance sees the value, so it is stored in shared
        // preferences. After deleteAllSharedPreferences the supplied default comes back instead.
        assertEquals("v", new PortalWidgetService(mContext).getSharedPreferenceValue("k", null));
        portal.deleteAllSharedPreferences();
        assertEquals("d", portal.getSharedPreferenceValue("k", "d"));
    }

    @Test
    public void savedUserBecomesActiveAndIsUpdatedByName() {
        UserService users = new UserService(mContext);
        assertNull(users.getActiveUser());
        User user = new User();
        user.setUsername("demo");
        user.setPassword("one");
        // Saving the same username a second time updates that user in place. The id stays the
        // same, the new password is kept, and the setting records that id as the active user.
        long id = users.saveActiveUser(user).getId();
        user.setPassword("two");
        assertEquals(id, users.saveActiveUser(user).getId());
        User active = new UserService(mContext).getActiveUser();
        assertEquals("two", active.getPassword());
        assertEquals(id, new SettingService(mContext).getSetting().getActiveUserId());
    }
}
