/*
 * Robolectric tests walk StartupActivity from launch to the next screen. They cover the
 * READ_PHONE_STATE request and its dialogs, and the splash fragment that yields to the login
 * fragment after one second of looper time. They also cover login against a PortalStub, with the
 * screen each rendering method and width leads to, automatic login of a stored user, the error
 * dialog for each NetworkStatus, the admin debug settings screen, forgot-password and the help
 * link. Helpers fill and submit the login form and wait for dialog fragments or started activities
 * by idling the main looper through TestSupport.idleUntil. Portal side effects are read back as
 * JSON from the stub's state endpoint.
 */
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
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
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
    /**
     * -1 is PackageManager.PERMISSION_DENIED; the grant case passes 0, which is
     * PERMISSION_GRANTED.
     */
    private static final int[] DENIED = {-1};
    /**
     * Every permission dialog, whether rationale, declined or permanently denied, is found under
     * this one fragment tag.
     */
    private static final String PERMISSION_DIALOG = "TAG_FRAGMENT_DIALOG_ERROR";
    private static final String NETWORK_DIALOG = "Network_dialog";
    /**
     * This is the action string of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, the app's system
     * settings page.
     */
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

    /**
     * Only a true argument grants the phone permission. With false, the permission stays ungranted
     * and the activity must request it or explain why it needs it.
     */
    private StartupActivity start(boolean granted) {
        if (granted) {
            shadowOf(mApp).grantPermissions(PHONE);
        }
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    /**
     * One second of looper time takes the activity past the splash to the visible login fragment,
     * as grantedPermissionReachesLoginAfterSplash checks.
     */
    private StartupActivity loginScreen() {
        StartupActivity activity = start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Read-modify-write of the stored Setting, so that fields other than these two keep their
     * values.
     */
    private void updateSetting(RenderingMethod renderingMethod, boolean automaticLogin) {
        SettingService settingService = new SettingService(mApp);
        Setting setting = settingService.getSetting();
        setting.setRenderingMethod(renderingMethod);
        setting.setAutomaticLogin(automaticLogin);
        settingService.updateSetting(setting);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void login(Activity activity, String username, String password) {
        type(activity, R.id.login_username, username);
        type(activity, R.id.login_password, password);
        // The click only sends the request; its result arrives on later looper turns.
        activity.findViewById(R.id.login_button).performClick();
    }

    /**
     * The first idle runs pending fragment transactions before polling starts. The cast assumes
     * that the tagged fragment's dialog is an AlertDialog.
     */
    private static AlertDialog awaitDialog(Activity activity, String tag) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null, 20000);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // After the click, the looper is idled so that work posted by the button's handler runs
        // before the next assertion.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent that ended the wait
        // is kept in the one-slot array the lambda can write to.
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000);
        return started[0];
    }

    private static String started(Activity activity) {
        // This does not wait and fails on a null intent, so it is used only where the activity
        // starts its next screen during setup.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private JsonArray portalState(String key) {
        // Sends GET state to the stub's admin endpoint and returns the named array from the JSON
        // object in the reply.
        return new JsonParser().parse(mPortal.admin("GET", "state", null)).getAsJsonObject().getAsJsonArray(key);
    }

    private static int formVisibility(Activity activity) {
        return activity.findViewById(R.id.login_form).getVisibility();
    }

    @Test
    public void grantedPermissionReachesLoginAfterSplash() {
        StartupActivity activity = start(true);
        // Right after setup, the splash fragment is present and the login fields are not yet
        // inflated.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));
        assertNull(activity.findViewById(R.id.login_username));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_LOGIN").isVisible());
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) activity.findViewById(R.id.login_app_version)).getText().toString());
    }

    @Test
    public void loginOpensChannelListAndRecordsTheLogin() throws Exception {
        StartupActivity activity = loginScreen();
        login(activity, "demo", "demo123");
        // The form is hidden while the login request is in flight.
        assertEquals(View.GONE, formVisibility(activity));

        Intent next = awaitStarted(activity);
        assertEquals(ChannelListActivity.class.getName(), next.getComponent().getClassName());
        // After a manual login, the channel list is told not to validate again; automatic login
        // asks for validation.
        assertFalse(next.getBooleanExtra(ChannelListActivity.KEY_VALIDATE_LOGIN, true));
        assertTrue(activity.isFinishing());
        assertEquals("demo", new UserService(mApp).getActiveUser().getUsername());
        // The portal must record exactly one statistics entry for the login.
        TestSupport.idleUntil(() -> portalState("statistics").size() == 1, 20000);
    }

    @Test
    public void loginOnTabletOrWithHybridOpensTabletScreen() throws Exception {
        // Qualifiers and methods pair by index: sw600dp with AUTOMATIC, sw600dp with
        // AUTOMATIC_APILEVEL21, and sw320dp with HYBRID. All three must open the tablet screen.
        String[] qualifiers = {"sw600dp", "sw600dp", "sw320dp"};
        RenderingMethod[] methods = {RenderingMethod.AUTOMATIC, RenderingMethod.AUTOMATIC_APILEVEL21, RenderingMethod.HYBRID};
        for (int i = 0; i < methods.length; i++) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            updateSetting(methods[i], false);
            StartupActivity activity = loginScreen();
            login(activity, "demo", "demo123");
            assertEquals(MainHybridTabletActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void hybridRenderingMethodsStartTheirScreenAtOnce() {
        // These methods pair by index with the screens below. The activity starts them during
        // setup with no login, so started() can read the intent without waiting.
        RenderingMethod[] methods = {RenderingMethod.HYBRID_FULL, RenderingMethod.HYBRID_FULL_APILEVEL21, RenderingMethod.HYBRID_FULL_TEST};
        Class<?>[] screens = {MainHybridMultiscreenActivity.class, MainHybridMultiscreenActivity.class, MainHybridMultiscreenTestActivity.class};
        for (int i = 0; i < methods.length; i++) {
            updateSetting(methods[i], false);
            StartupActivity activity = start(true);
            assertEquals(screens[i].getName(), started(activity));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void storedUserWithAutomaticLoginGoesThroughSplashToMainScreen() throws Exception {
        User user = new User();
        user.setUsername("demo");
        user.setPassword("demo123");
        new UserService(mApp).saveActiveUser(user);
        updateSetting(RenderingMethod.AUTOMATIC, true);

        StartupActivity activity = start(true);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));
        // While the splash shows, no activity has started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = awaitStarted(activity);
        assertEquals(ChannelListActivity.class.getName(), next.getComponent().getClassName());
        // An automatic login leaves validation to the channel list, and the login fragment is
        // never inflated.
        assertTrue(next.getBooleanExtra(ChannelListActivity.KEY_VALIDATE_LOGIN, false));
        assertNull(activity.findViewById(R.id.login_username));
    }

    @Test
    public void compatibilityErrorCloseFinishes() throws Exception {
        StartupActivity activity = start(true);
        // The method is reached through reflection on AbstractStartupActivity, and setAccessible
        // lets the test call it.
        Method show = AbstractStartupActivity.class.getDeclaredMethod("showCompatibilityErrorMessageFragment");
        show.setAccessible(true);
        show.invoke(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_message_api_level), ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
        activity.findViewById(R.id.error_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionDialogs() throws Exception {
        // Denied for good: the declined dialog opens the app's settings page or finishes.
        StartupActivity activity = start(false);
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));
        // Request code 1 is the code the test later hands back through onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, PHONE, DENIED);
        click(awaitDialog(activity, PERMISSION_DIALOG), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = start(false);
        activity.onRequestPermissionsResult(1, PHONE, DENIED);
        click(awaitDialog(activity, PERMISSION_DIALOG), AlertDialog.BUTTON_POSITIVE);
        // The positive button still starts an activity, but not the settings page.
        assertNotEquals(SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // Rationale: its dialog asks, a denial offers to ask again or finish, a grant goes on.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
        activity = start(false);
        // When a rationale is due, no request is made until the rationale dialog is accepted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(awaitDialog(activity, PERMISSION_DIALOG), AlertDialog.BUTTON_POSITIVE);
        Object request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        activity.onRequestPermissionsResult(1, PHONE, DENIED);
        AlertDialog declined = awaitDialog(activity, PERMISSION_DIALOG);
        // A denial after the rationale brings the declined-rationale dialog.
        assertEquals(activity.getString(R.string.permission_declined_rationale_read_phone_state_title), title(declined));
        click(declined, AlertDialog.BUTTON_NEGATIVE);
        // Its negative button makes a new permission request instead of finishing.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
        // A grant (0) then lets startup go on to the splash.
        activity.onRequestPermissionsResult(1, PHONE, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SPLASH"));

        // Accepting the declined-rationale dialog's positive button finishes the activity.
        activity = start(false);
        click(awaitDialog(activity, PERMISSION_DIALOG), AlertDialog.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(1, PHONE, DENIED);
        click(awaitDialog(activity, PERMISSION_DIALOG), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginFailuresShowTheirDialogAndPutLoginBack() throws Exception {
        StartupActivity activity = loginScreen();
        login(activity, "demo", "wrong");
        // The auth failure title shows, and the form is made visible again for another attempt.
        assertEquals(activity.getString(R.string.volley_auth_failure_title), title(awaitDialog(activity, NETWORK_DIALOG)));
        assertEquals(View.VISIBLE, formVisibility(activity));

        // Statuses pair by index with titles. BAD_REQUEST_ERROR shares the server error title, and
        // CONFLICT maps to the too-many-devices title. onUserLogin is called directly here, with a
        // null second argument.
        NetworkStatus[] statuses = {NetworkStatus.NETWORK_ERROR, NetworkStatus.PARSE_ERROR, NetworkStatus.SERVER_ERROR,
                NetworkStatus.TIMEOUT_ERROR, NetworkStatus.UNKOWN_ERROR, NetworkStatus.BAD_REQUEST_ERROR, NetworkStatus.CONFLICT};
        int[] titles = {R.string.volley_network_error_title, R.string.volley_parse_error_title, R.string.volley_server_error_title,
                R.string.volley_timeout_error_title, R.string.volley_unknown_error_title, R.string.volley_server_error_title,
                R.string.ooh_too_many_registred_devices_title};
        for (int i = 0; i < statuses.length; i++) {
            activity.onUserLogin(statuses[i], null);
            assertEquals(activity.getString(titles[i]), title(awaitDialog(activity, NETWORK_DIALOG)));
        }

        // Offline after login: the missing-network dialog, whose close finishes.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login(activity, "demo", "demo123");
        // The test polls on the message, because awaitDialog alone could return the dialog left
        // under the same tag by the last loop round.
        TestSupport.idleUntil(() -> activity.getString(R.string.login_network_missing).equals(
                shadowOf(awaitDialog(activity, NETWORK_DIALOG)).getMessage()), 20000);
        click(awaitDialog(activity, NETWORK_DIALOG), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Closing the missing-network dialog finishes the activity without opening any next
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adminOpensDebugSettingsWhoseSavedSettingTheNextStartUses() {
        StartupActivity activity = loginScreen();
        login(activity, "admin", "DEBUG_PASSWORD_PLACEHOLDER");
        // The intent for the debug screen is kept and used below to build DebugSettingActivity by
        // hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(View.VISIBLE, formVisibility(activity));
        login(activity, "admin", "debug_password_placeholder"); // the password's case counts
        assertNull(shadowOf(activity).getNextStartedActivity());

        Activity debug = Robolectric.buildActivity(DebugSettingActivity.class, intent).setup().get();
        Setting setting = new SettingService(mApp).getSetting();
        // The debug fields open filled from the current stored Setting.
        assertEquals(setting.getPortalClientUrl(), ((TextView) debug.findViewById(R.id.debug_portal_client_url)).getText().toString());
        assertEquals(setting.getRenderingMethod(), ((Spinner) debug.findViewById(R.id.debug_rendering_method)).getSelectedItem());
        type(debug, R.id.debug_portal_client_url, "http://127.0.0.1:9");
        type(debug, R.id.debug_portal_client_sub_page, "/tv");
        type(debug, R.id.debug_redirect_router_url, "http://127.0.0.1:9/router");
        ((Spinner) debug.findViewById(R.id.debug_rendering_method)).setSelection(RenderingMethod.HYBRID_FULL_TEST.ordinal());
        type(debug, R.id.debug_video_decoder, "2");
        type(debug, R.id.debug_audio_decoder, "3");
        ((CheckBox) debug.findViewById(R.id.debug_streaming_info)).setChecked(!setting.isShowMediaPlayerStreamingInfo());
        debug.findViewById(R.id.debug_save).performClick();
        assertTrue(debug.isFinishing());

        Setting saved = new SettingService(mApp).getSetting();
        // All saved fields are checked in one string compare.
        assertEquals("http://127.0.0.1:9 /tv http://127.0.0.1:9/router 2 3 " + !setting.isShowMediaPlayerStreamingInfo(),
                saved.getPortalClientUrl() + " " + saved.getPortalClientSubPage() + " " + saved.getRedirectRouterUrl() + " "
                        + saved.getFoMediaPlayerVideoDecoder() + " " + saved.getFoMediaPlayerAudioDecoder() + " " + saved.isShowMediaPlayerStreamingInfo());
        // A new start picks up the saved HYBRID_FULL_TEST and opens the test multiscreen activity
        // at once.
        assertEquals(MainHybridMultiscreenTestActivity.class.getName(), started(start(true)));
    }

    @Test
    public void forgotPasswordAsksThePortalAndClosesBackAndHelpOpensBrowser() throws Exception {
        StartupActivity activity = loginScreen();
        activity.findViewById(R.id.login_forgot_password).performClick();
        // Idling commits the forgot-password fragment before its fields are used.
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, R.id.forgot_password_username, "demo");
        activity.findViewById(R.id.forgot_password_send).performClick();
        TextView message = (TextView) activity.findViewById(R.id.forgot_password_message);
        TestSupport.idleUntil(() -> message.length() > 0, 20000);
        assertEquals("The password was sent to demo@example.com", message.getText().toString());
        // The portal's outbox must hold exactly one message after the send.
        assertEquals(1, portalState("outbox").size());

        activity.findViewById(R.id.forgot_password_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the forgot-password fragment and brings the login fragment back into
        // view.
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_FORGOT_PASSWORD"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_LOGIN").isVisible());

        activity.findViewById(R.id.login_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        // Help starts a VIEW intent whose data is the help_link string.
        assertEquals(Intent.ACTION_VIEW + " " + activity.getString(R.string.help_link), help.getAction() + " " + help.getDataString());
    }
}
