package com.evlazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.fokusonlibrary.api.EpgController;
import com.evlazo.android.fokusonlibrary.api.NpvrController;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.api.StatisticsController;
import com.evlazo.android.fokusonlibrary.api.UserController;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.portalstub.PortalStub;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared test helpers. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Idles the main looper (where Volley and the player deliver) until the condition holds,
     * failing after timeoutMillis.
     */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Creates the view's surface as the window would: each callback hears surfaceCreated, then
     * surfaceChanged with the view's size.
     */
    public static void createSurface(SurfaceView surfaceView) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
        }
    }

    /**
     * Starts the portal back end stand-in on a free port and saves its URL as the Setting's portal
     * client URL. The library's controllers are singletons that would outlive a Robolectric test
     * (and its application); they are dropped here, so each test starts them afresh.
     */
    public static PortalStub startPortal(Context context) throws IOException {
        for (Class<?> controller : new Class<?>[] {ApplicationController.class, EpgController.class,
                NpvrController.class, SettingController.class, StatisticsController.class, UserController.class}) {
            try {
                Field instance = controller.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PortalStub portal = PortalStub.start(0);
        SettingService settingService = new SettingService(context);
        Setting setting = settingService.getSetting();
        setting.setPortalClientUrl(portal.getUrl());
        settingService.updateSetting(setting);
        return portal;
    }
}
