/*
 * Part of the start commands (see README): not a test and not run by the test suite.
 * Starts the app as a device would, under Robolectric: the portal back end stand-in runs on
 * 127.0.0.1 and the Setting's portal client URL points at it, the phone state permission is
 * granted, StartupActivity starts, the splash passes, and the screen it shows is printed.
 */
package com.evlazo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.android.TestSupport;
import com.evlazo.android.activity.nativeviews.StartupActivity;
import com.evlazo.portalstub.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupLauncher {

    public static void main(String[] a) {
        Launch.run(StartupLauncher.class);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PortalStub portal = TestSupport.startPortal(application);
        try {
            shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
            System.out.println("Portal stand-in: " + portal.getUrl());
            System.out.println("StartupActivity shows:");
            print(activity.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("After the splash:");
            print(activity.getWindow().getDecorView());
        } finally {
            portal.stop();
        }
    }

    /** Prints the shown texts, fields and check boxes of a view tree. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            System.out.println("  [field " + editText.getHint() + ": " + editText.getText() + "]");
        } else if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            System.out.println("  [" + (checkBox.isChecked() ? "x" : " ") + "] " + checkBox.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "  (button) " : "  ";
            System.out.println(kind + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
