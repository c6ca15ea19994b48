package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.evlazo.android.TestSupport;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.portalstub.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.evlazo.android.fokusonlibrary.api")
public class ScratchH3Test {
    @Test
    public void scratch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        //app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED));
        long t0 = System.currentTimeMillis();
        long a0 = new UpdateServiceConfiguration2().now();
        long u0 = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        System.out.println("H3 currentTimeMillis delta " + (System.currentTimeMillis() - t0) + " app delta " + (new UpdateServiceConfiguration2().now() - a0) + " uptime delta " + (SystemClock.uptimeMillis() - u0));
        System.out.println("H3 fake now " + new UpdateServiceConfiguration2().now() + " real " + System.currentTimeMillis());
        System.out.println("H3 mac " + new ApplicationService(app).getDeviceMacAddress());
        PortalStub portal = TestSupport.startPortal(app);
        UserController uc = UserController.getInstance(app);
        final AtomicReference<NetworkStatus> st = new AtomicReference<>();
        uc.registerUserLoginListener(new UserController.OnUserLoginListener() {
            public void onUserLogin(NetworkStatus s, User u) { st.set(s); }
        });
        uc.login("demo", "demo123", true, new FoMediaPlayerFragment());
        TestSupport.idleUntil(() -> st.get() != null, 10000);
        System.out.println("H3 login " + st.get() + " " + uc.getActiveUser().getDeviceId());
        st.set(null);
        uc.login("demo", "bad", true, new FoMediaPlayerFragment());
        TestSupport.idleUntil(() -> st.get() != null, 10000);
        System.out.println("H3 login bad " + st.get());
        System.out.println("H3 state " + portal.admin("GET", "/admin/state", null));
        portal.stop();
    }
}
class UpdateServiceConfiguration2 { long now() { return System.currentTimeMillis(); } }
