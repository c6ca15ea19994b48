package com.evlazo.fokuson.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> mController = Robolectric.buildActivity(MainActivity.class);
    private final List<String> mCalls = new ArrayList<String>();

    /**
     * Starts MainActivity, records the player callbacks it receives (as "name:first argument") and
     * creates the player's surface as a window would.
     */
    public static FoMediaPlayerFragment start(ActivityController<MainActivity> controller, final List<String> calls) {
        // A device always holds the sticky battery broadcast, which the player's analytics read.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        final MainActivity activity = controller.setup().get();
        FoMediaPlayerFragment player = (FoMediaPlayerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER");
        player.registerFoMediaPlayerCallbackListener((FoMediaPlayerCallback) Proxy.newProxyInstance(
                MainActivityTest.class.getClassLoader(), new Class<?>[]{FoMediaPlayerCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : args[0] instanceof List ? ":" + ((List<?>) args[0]).size() + "/" + args[1] : ":" + args[0]));
                    return method.invoke(activity, args);
                }));
        SurfaceView surfaceView = (SurfaceView) player.getView().findViewById(R.id.svMain);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** A field of an object, or a static field of a class. */
    public static Object field(Object target, String name) throws Exception {
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    @Test
    public void startsThePlayerAndPlaysTheSampleUrlOnceInitialized() throws Exception {
        FoMediaPlayerFragment player = start(mController, mCalls);

        assertTrue(player.isPlayerInitialized());
        assertEquals("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8",
                field(field(FoMediaPlayerFragment.class, "m_sdkPlayer"), "mUrl"));
        assertTrue(player.isPlaying());
        assertEquals("[onPlayerInitialized, onPlaybackStarted, onPlayerBuffering:0, onPlayerBufferingEnded, onStreamOpened]", mCalls.toString());

        Menu menu = new RoboMenu(mController.get());
        assertTrue(mController.get().onCreateOptionsMenu(menu));
        assertTrue(mController.get().onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
