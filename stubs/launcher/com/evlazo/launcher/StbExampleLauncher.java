/*
 * Part of the start commands (see README): not a test and not run by the test suite.
 * Starts the set-top-box portal example host WidgetPortalStbExampleActivity under Robolectric,
 * lets the player's surface be created as a window would, calls the "androidstb" JavaScript
 * interface as a portal page would and prints what the host shows and answers.
 */
package com.evlazo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.evlazo.android.TestSupport;
import com.evlazo.fokuson.widgetportal.example.WidgetPortalStbExampleActivity;
import com.evlazo.fokusonlibrary.android.R;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StbExampleLauncher {

    private ShadowWebView mWebView;
    private Object mJavaScriptApi;

    public static void main(String[] a) {
        Launch.run(StbExampleLauncher.class);
    }

    @Test
    public void start() throws Exception {
        // A device always holds the sticky battery broadcast, which the player's analytics read.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        WidgetPortalStbExampleActivity activity =
                Robolectric.buildActivity(WidgetPortalStbExampleActivity.class).setup().get();
        TestSupport.createSurface((SurfaceView) activity.findViewById(com.evlazo.fokuson.mediaplayer.R.id.svMain));
        mWebView = shadowOf((WebView) activity.findViewById(R.id.widgetPortalWebView));
        mJavaScriptApi = mWebView.getJavascriptInterface("androidstb");
        TextView status = (TextView) activity.findViewById(R.id.stbExampleStatus);

        System.out.println("Portal page loaded in the web view: " + mWebView.getLastLoadedUrl());
        System.out.println("Status line: " + status.getText());
        mWebView.getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.widgetPortalWebView), mWebView.getLastLoadedUrl());
        System.out.println("Status line: " + status.getText());
        portal("onPortalLoaded");
        System.out.println("Status line: " + status.getText());
        for (String fact : new String[]{"getModel", "getName", "getManufacturer", "getFirmwareVersion",
                "getBuildVersion", "getBuildDate", "getMacAddress", "getIpAddress", "getSerialNumber", "getTypeDetail", "getOTTNetworkID"}) {
            portal(fact);
        }
        portal("setValue", "lastChannel", "7");
        portal("getValue", "lastChannel");
        // A stream on this machine, which the player stand-in reads as an HLS playlist.
        File stream = File.createTempFile("channel7", ".m3u8");
        stream.deleteOnExit();
        FileWriter writer = new FileWriter(stream);
        writer.write("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"eng\",DEFAULT=YES\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"de\",NAME=\"deu\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"fr\",NAME=\"fra\"\n#EXTINF:10.0,\nsegment.ts\n");
        writer.close();
        portal("play", stream.getAbsolutePath());
        portal("getDuration");
        portal("getSubtitles", true);
        portal("getAudioTracks", false);
        portal("setAudioLanguage", "deu", "de");
        portal("getAudioTracks", true);
        portal("setAspectFormat", 2);
        portal("pause");
        portal("getAppList", "1", "{}");
        portal("launchApp", "2", "{\"appId\":\"com.evlazo.android\"}");
        System.out.println("  host started: " + shadowOf(activity).getNextStartedActivity());
        portal("launchApp", "3", "{\"appId\":\"no.such.app\"}");
        portal("deleteApp", "4", "{\"appId\":\"no.such.app\"}");
        portal("exitApp");
        System.out.println("Host finishing: " + activity.isFinishing());
    }

    /** Calls the portal interface like the page would and prints the result and every javascript: answer. */
    private void portal(String name, Object... args) throws Exception {
        for (Method method : mJavaScriptApi.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(mJavaScriptApi, args);
                StringBuilder call = new StringBuilder("androidstb." + name + "(");
                for (int i = 0; i < args.length; i++) {
                    call.append(i > 0 ? ", " : "").append(args[i]);
                }
                System.out.println(call + ")" + (method.getReturnType() == void.class ? "" : " -> " + result));
                break;
            }
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = mWebView.getLastLoadedUrl();
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (mWebView.getLastLoadedUrl() != last) {
                last = mWebView.getLastLoadedUrl();
                System.out.println("  answer: " + last);
            }
        }
    }
}
