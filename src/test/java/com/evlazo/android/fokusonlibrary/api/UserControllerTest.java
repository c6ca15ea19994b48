/*
 * Logs the demo customer in through UserController and checks the stored user, then logs in three
 * more times: with the same credentials, with a wrong password and as another customer. Each
 * answer is recorded as status and device id, and the automatic-login setting follows the flag
 * passed to login, even on failed attempts.
 */
package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evlazo.android.TestSupport;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.portalstub.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserControllerTest {

    @Test
    public void loginRegistersThisDeviceOnceAndRefusesWrongPasswordAndFullCustomer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PortalStub portal = ApplicationControllerTest.loginDemo(app);
        try {
            UserController users = UserController.getInstance(app);
            // The first login passed automatic login false, so the setting holds false; the user
            // carries the device id the stub assigned.
            User user = users.getActiveUser();
            assertEquals("demo demo123 dev-2 true", user.getUsername() + " " + user.getPassword() + " "
                    + user.getDeviceId() + " " + user.isShowFairWarning());
            assertFalse(new SettingService(app).getSetting().isAutomaticLogin());

            final List<String> heard = new ArrayList<>();
            // A failed login delivers a null user, which is recorded as null.
            users.registerUserLoginListener((status, loggedIn) -> heard.add(status + " " + (loggedIn == null ? null : loggedIn.getDeviceId())));
            String[][] logins = {{"demo", "demo123"}, {"demo", "wrong"}, {"family", "family123"}};
            for (int i = 0; i < logins.length; i++) {
                // Each login adds one answer, so the wait targets the running count.
                final int answers = i + 1;
                users.login(logins[i][0], logins[i][1], true, new FoMediaPlayerFragment());
                TestSupport.idleUntil(() -> heard.size() == answers, 20000);
                assertTrue(new SettingService(app).getSetting().isAutomaticLogin());
            }
            // the same device logs in again under its id; the customer family has no device left
            assertEquals("[SUCCESS dev-2, AUTH_FAILURE_ERROR null, CONFLICT null]", heard.toString());
            // The failed logins leave the earlier demo user active.
            assertEquals("demo", users.getActiveUser().getUsername());
        } finally {
            portal.stop();
        }
    }
}
