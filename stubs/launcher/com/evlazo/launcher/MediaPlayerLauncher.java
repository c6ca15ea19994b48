/*
 * The media player's start command (see README): not a test and not run by the test suite.
 * Starts the media player's test program MainActivity under Robolectric, creates the player's
 * surface as a window would, and prints the player callbacks MainActivity receives.
 */
package com.evlazo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.evlazo.android.TestSupport;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.MainActivity;
import com.evlazo.fokuson.mediaplayer.R;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerLauncher {

    public static void main(String[] a) {
        Launch.run(MediaPlayerLauncher.class);
    }

    @Test
    public void start() {
        // A device always holds the sticky battery broadcast, which the player's analytics read.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        FoMediaPlayerFragment player = (FoMediaPlayerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER");
        System.out.println("MainActivity shows " + player.getClass().getSimpleName() + ", player " + player.getPlayerVersion());

        // Hand MainActivity's callbacks on through a printer.
        player.registerFoMediaPlayerCallbackListener((FoMediaPlayerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{FoMediaPlayerCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        System.out.println("  callback " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                        return method.invoke(activity, args);
                    }
                }));

        // The window creates the surface.
        TestSupport.createSurface((SurfaceView) player.getView().findViewById(R.id.svMain));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("initialized " + player.isPlayerInitialized() + ", playing " + player.isPlaying()
                + ", position " + player.getPosition() + " ms, duration " + player.getDuration() + " ms");
        controller.pause().stop().destroy();
    }
}
