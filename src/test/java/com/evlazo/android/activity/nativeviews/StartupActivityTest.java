package com.evlazo.android.activity.nativeviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.android.BuildConfig;
import com.evlazo.android.R;
import com.evlazo.android.TestSupport;
import com.evlazo.android.activity.hybridviews.AbstractStartupActivity;
import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenActivity;
import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenTestActivity;
import com.evlazo.android.activity.hybridviews.MainHybridTabletActivity;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.portalstub.PortalStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    private static final String PERMISSION_DIALOG = "TAG_FRAGMENT_DIALOG_ERROR";
    private static final String NETWORK_DIALOG = "Network_dialog";
    private static final String SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";

    private Application mApp;
    private PortalStub mPortal;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPortal = TestSupport.startPortal(mApp);
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        mPortal.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StartupActivity start(boolean granted) {
        if (granted) {
            shadowOf(mApp).grantPermissions(PHONE);
        }
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    private StartupActivity loginScreen() {
        StartupActivity activity = start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private void setRenderingMethod(RenderingMethod renderingMethod) {
        SettingService settingService = new SettingService(mApp);
        Setting setting = settingService.getSetting();
        setting.setRenderingMethod(renderingMethod);
        settingService.updateSetting(setting);
    }

    private static void login(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    private static AlertDialog awaitDialog(final Activity activity, final String tag) throws Exception {
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null, 5000);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        return started[0];
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private JsonArray portalState(String key) {
        return new JsonParser().parse(mPortal.admin("GET", "state", null)).getAsJsonObject().getAsJsonArray(key);
    }

    private static int formVisibility(Activity activity) {
        return activity.findViewById(R.id.login_form).getVisibility();
    }

    @Test
    public void grantedPermissionReachesLoginAfterSplash() {
        StartupActivity activity = start(true);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));
        assertNull(activity.findViewById(R.id.login_username));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_LOGIN").isVisible());
        assertEquals("Version " + BuildConfig.VERSION_NAME,
                ((TextView) activity.findViewById(R.id.login_app_version)).getText().toString());
    }

    @Test
    public void loginOpensChannelList() throws Exception {
        StartupActivity activity = loginScreen();
        login(activity, "demo", "demo123");
        assertEquals(View.GONE, formVisibility(activity));

        Intent next = awaitStarted(activity);
        assertEquals(ChannelListActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(ChannelListActivity.KEY_VALIDATE_LOGIN, true));
        assertTrue(activity.isFinishing());
        assertEquals("demo", new UserService(mApp).getActiveUser().getUsername());
        TestSupport.idleUntil(() -> portalState("statistics").size() == 1, 5000);
    }

    @Test
    public void loginOnTabletOrWithHybridOpensTabletScreen() throws Exception {
        String[] qualifiers = {"sw600dp", "sw600dp", "sw320dp"};
        RenderingMethod[] methods = {RenderingMethod.AUTOMATIC, RenderingMethod.AUTOMATIC_APILEVEL21, RenderingMethod.HYBRID};
        for (int i = 0; i < methods.length; i++) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            setRenderingMethod(methods[i]);
            StartupActivity activity = loginScreen();
            login(activity, "demo", "demo123");
            assertEquals(MainHybridTabletActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void hybridRenderingMethodsStartTheirScreenAtOnce() {
        RenderingMethod[] methods = {RenderingMethod.HYBRID_FULL, RenderingMethod.HYBRID_FULL_APILEVEL21, RenderingMethod.HYBRID_FULL_TEST};
        Class<?>[] screens = {MainHybridMultiscreenActivity.class, MainHybridMultiscreenActivity.class, MainHybridMultiscreenTestActivity.class};
        for (int i = 0; i < methods.length; i++) {
            setRenderingMethod(methods[i]);
            StartupActivity activity = start(true);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void storedUserWithAutomaticLoginGoesThroughSplashToMainScreen() throws Exception {
        User user = new User();
        user.setUsername("demo");
        user.setPassword("demo123");
        new UserService(mApp).saveActiveUser(user);
        SettingService settingService = new SettingService(mApp);
        Setting setting = settingService.getSetting();
        setting.setAutomaticLogin(true);
        settingService.updateSetting(setting);

        StartupActivity activity = start(true);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = awaitStarted(activity);
        assertEquals(ChannelListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ChannelListActivity.KEY_VALIDATE_LOGIN, false));
        assertNull(activity.findViewById(R.id.login_username));
    }

    @Test
    public void compatibilityErrorCloseFinishes() throws Exception {
        StartupActivity activity = start(true);
        Method show = AbstractStartupActivity.class.getDeclaredMethod("showCompatibilityErrorMessageFragment");
        show.setAccessible(true);
        show.invoke(activity);
        idle();
        assertEquals(activity.getString(R.string.error_message_api_level),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
        activity.findViewById(R.id.error_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionDialogs() throws Exception {
        // Denied for good: the declined dialog opens the app's settings page or finishes.
        StartupActivity activity = start(false);
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        click(awaitDialog(activity, PERMISSION_DIALOG), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = start(false);
        activity.onRequestPermissionsResult(1, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        click(awaitDialog(activity, PERMISSION_DIALOG), DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // Rationale: its dialog asks, a denial offers to ask again, a grant goes on.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
        activity = start(false);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(awaitDialog(activity, PERMISSION_DIALOG), DialogInterface.BUTTON_POSITIVE);
        Object request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        activity.onRequestPermissionsResult(1, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog declined = awaitDialog(activity, PERMISSION_DIALOG);
        assertEquals(activity.getString(R.string.permission_declined_rationale_read_phone_state_title), shadowOf(declined).getTitle());
        click(declined, DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(1, PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));

        activity = start(false);
        click(awaitDialog(activity, PERMISSION_DIALOG), DialogInterface.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(1, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        click(awaitDialog(activity, PERMISSION_DIALOG), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginFailuresShowTheirDialogAndPutLoginBack() throws Exception {
        StartupActivity activity = loginScreen();
        login(activity, "demo", "wrong");
        assertEquals(activity.getString(R.string.volley_auth_failure_title), shadowOf(awaitDialog(activity, NETWORK_DIALOG)).getTitle());
        assertEquals(View.VISIBLE, formVisibility(activity));

        int[] titles = {R.string.volley_auth_failure_title, R.string.volley_network_error_title, R.string.volley_parse_error_title,
                R.string.volley_server_error_title, R.string.volley_timeout_error_title, R.string.volley_unknown_error_title,
                R.string.volley_server_error_title, R.string.ooh_too_many_registred_devices_title};
        NetworkStatus[] statuses = {NetworkStatus.AUTH_FAILURE_ERROR, NetworkStatus.NETWORK_ERROR, NetworkStatus.PARSE_ERROR,
                NetworkStatus.SERVER_ERROR, NetworkStatus.TIMEOUT_ERROR, NetworkStatus.UNKOWN_ERROR,
                NetworkStatus.BAD_REQUEST_ERROR, NetworkStatus.CONFLICT};
        for (int i = 0; i < statuses.length; i++) {
            activity.onUserLogin(statuses[i], null);
            assertEquals(activity.getString(titles[i]), shadowOf(awaitDialog(activity, NETWORK_DIALOG)).getTitle());
        }

        // Offline after login: the missing-network dialog, whose close finishes.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login(activity, "demo", "demo123");
        TestSupport.idleUntil(() -> activity.getString(R.string.login_network_missing).equals(
                shadowOf(awaitDialog(activity, NETWORK_DIALOG)).getMessage()), 5000);
        click(awaitDialog(activity, NETWORK_DIALOG), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adminOpensDebugSettingsAndHelpOpensBrowser() {
        StartupActivity activity = loginScreen();
        login(activity, "admin", "DEBUG_PASSWORD_PLACEHOLDER");
        assertEquals(DebugSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, formVisibility(activity));

        activity.findViewById(R.id.login_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.help_link), help.getDataString());
    }

    @Test
    public void forgotPasswordAsksThePortalAndClosesBack() throws Exception {
        final StartupActivity activity = loginScreen();
        activity.findViewById(R.id.login_forgot_password).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.forgot_password_username)).setText("demo");
        activity.findViewById(R.id.forgot_password_send).performClick();
        final TextView message = (TextView) activity.findViewById(R.id.forgot_password_message);
        TestSupport.idleUntil(() -> message.length() > 0, 5000);
        assertEquals("The password was sent to demo@example.com", message.getText().toString());
        assertEquals(1, portalState("outbox").size());

        activity.findViewById(R.id.forgot_password_close).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_FORGOT_PASSWORD"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_LOGIN").isVisible());
    }
}
