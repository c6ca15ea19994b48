/*
 * Drives app startup by checking runtime permissions, then choosing one path from the stored
 * rendering method and saved user. That path either jumps straight to a hybrid multiscreen
 * activity, logs in automatically, or shows the login screen, often after a one-second splash.
 * Automatic and manual login both load routing data through SettingController first and go on only
 * when the client portal URL is available; manual login results return later through onUserLogin.
 * startMainActivity then finishes this activity and opens either the hybrid tablet or the native
 * channel list screen. Dialog ids passed to DialogService come back in onAlertDialogClosed, which
 * decides whether to ask for permissions again, open app settings or finish.
 */
package com.evlazo.android.activity.hybridviews;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.ChannelListActivity;
import com.evlazo.android.activity.nativeviews.DebugSettingActivity;
import com.evlazo.android.dialogfragment.AlertDialogFragment;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.api.StatisticsController;
import com.evlazo.android.fokusonlibrary.api.UserController;
import com.evlazo.android.fokusonlibrary.model.PermissionType;
import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.StatisticEvent;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.PermissionManager;
import com.evlazo.android.fragment.ErrorFragment;
import com.evlazo.android.fragment.ForgotPasswordFragment;
import com.evlazo.android.fragment.LoginFragment;
import com.evlazo.android.fragment.SplashFragment;
import com.evlazo.android.service.DialogService;
import com.evlazo.android.service.Utils;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

public abstract class AbstractStartupActivity extends AppCompatActivity implements LoginFragment.OnLoginFragmentListener,
        UserController.OnUserLoginListener, LoginFragment.LoginFragmentService, AlertDialogFragment.OnAlertDialogListener,
        ForgotPasswordFragment.OnForgotPasswordListener {
    private static final String TAG = AbstractStartupActivity.class.getSimpleName();
    
    /**
     * Subclasses override this to demand runtime permissions; the empty default skips every
     * permission check, and onCreate starts the flow directly.
     */
    protected String[] getRequiredPermissions() {
        return new String[0];
    }

    private static final String FRAGMENT_TAG_SPLASH = "FRAGMENT_TAG_SPLASH";
    private static final String FRAGMENT_TAG_LOGIN = "FRAGMENT_TAG_LOGIN";
    private static final String FRAGMENT_TAG_FORGOT_PASSWORD = "FRAGMENT_TAG_FORGOT_PASSWORD";
    private static final String FRAGMENT_TAG_ERROR = "FRAGMENT_TAG_ERROR";
    private static final String TAG_NETWORK_DIALOG = "Network_dialog";
    private static final String TAG_FRAGMENT_DIALOG_ERROR = "TAG_FRAGMENT_DIALOG_ERROR";

    /**
     * These ids come back in onAlertDialogClosed to tell which dialog was closed and what should
     * follow.
     */
    private static final int DIALOG_ID_NETWORK_ERROR = 1000;
    private static final int DIALOG_PERMISSION_RATIONALE = 1001;
    private static final int DIALOG_PERMISSION_DENIED = 1002;
    private static final int DIALOG_PERMISSION_DENIED_RATIONALE = 1003;

    private PermissionManager mPermissionManager;
    /**
     * Created in onCreate on the main thread; the splash runnables are posted on it with a delay
     * and removed in onDestroy.
     */
    private Handler mHandler;
    private UserController mUserController;
    private SettingController mSettingController;
    private LoginFragment mLoginFragment;
    private ForgotPasswordFragment mForgotPasswordFragment;
    private ErrorFragment mErrorFragment;
    private String mUsername;
    private Setting mSetting;
    /**
     * Set in onCreate and onResume and cleared in onPause; while it is false, startMainActivity
     * does nothing and onUserLogin shows no dialog.
     */
    private volatile boolean mIsActivityVisible;
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the flow starts because, with a saved state, handleStartupFlow can call
        // startMainActivity before onResume has run, and that method checks this flag.
        this.mIsActivityVisible = true;

        this.setContentView(R.layout.activity_setup);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.mHandler = new Handler();
        this.mUserController = UserController.getInstance(this);
        this.mSettingController = SettingController.getInstance(this);
        // Read here because handleStartupFlow needs the rendering method and login flags before
        // onResume refreshes them.
        this.mSetting = this.mSettingController.getSetting();
        this.getSupportActionBar().hide();

        mPermissionManager = new PermissionManager();

        // With permissions required, the flow starts only once they are granted: right here, in
        // onRequestPermissionsResult after the system prompt, or after the rationale dialog leads
        // back to a new request.
        if (getRequiredPermissions().length > 0) {
            PermissionType pt = mPermissionManager.checkPermission(this, getRequiredPermissions());

            switch (pt) {
                case GRANTED:
                    handleStartupFlow(savedInstanceState);
                    break;
                case REQUEST_PERMISSION:
                    mPermissionManager.requestPermission(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);
                    break;
                case REQUEST_PERMISSION_RATIONALE:
                    // Closing this dialog sends DIALOG_PERMISSION_RATIONALE to
                    // onAlertDialogClosed, which then issues the permission request.
                    AlertDialogFragment alertDialogRequestPermissionRationale = DialogService.getAlertDialog(getString(R.string.permission_rationale_read_phone_state_title),
                            getString(R.string.permission_rationale_read_phone_state_description), DIALOG_PERMISSION_RATIONALE);
                    alertDialogRequestPermissionRationale.show(this.getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
                    break;
            }
        } else {
            handleStartupFlow(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending splash runnable so it never runs against a destroyed activity.
        this.mHandler.removeCallbacks(postDataLoginView);
        this.mHandler.removeCallbacks(postDataStartupView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, for example after returning from the debug settings screen,
        // so later checks in startMainActivity use current values.
        this.mSetting = this.mSettingController.getSetting();
        this.mIsActivityVisible = true;
        // Paired with the unregister in onPause; onUserLogin depends on this registration to
        // receive login results.
        this.mUserController.registerUserLoginListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mIsActivityVisible = false;
        this.mUserController.unRegisterUserLoginListener();
    }

    @Override
    public void onBackPressed() {
        // The forgot-password screen is the only transaction placed on the back stack here, so
        // back closes it before it leaves the activity.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // Granted permissions start the flow with no saved state, so it takes the splash
                // paths rather than the restore paths.
                if (mPermissionManager.validatePermission(grantResults, permissions)) {
                    handleStartupFlow(null);
                } else {
                    // A second check picks the follow-up dialog: for REQUEST_PERMISSION the
                    // cancelled result opens the app settings page, for
                    // REQUEST_PERMISSION_RATIONALE it asks again, and any other result shows
                    // nothing.
                    if (mPermissionManager.checkPermission(this, permissions) == PermissionType.REQUEST_PERMISSION) {
                        AlertDialogFragment alertDialogFragment = DialogService.getAlertDialogWithCancelBtn(getString(R.string.permission_declined_read_phone_state_title),
                                getString(R.string.permission_declined_read_phone_state_description),
                                getString(R.string.permission_declined_read_phone_state_button_cancel),
                                getString(R.string.permission_declined_read_phone_state_button_ok),
                                DIALOG_PERMISSION_DENIED);

                        alertDialogFragment.show(this.getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
                    } else if (mPermissionManager.checkPermission(this, permissions) == PermissionType.REQUEST_PERMISSION_RATIONALE) {
                        // The ok and cancel labels are passed in the opposite order from the
                        // dialog above; for this id onAlertDialogClosed treats cancelled as a new
                        // request and anything else as finish.
                        AlertDialogFragment alertDialogFragment = DialogService.getAlertDialogWithCancelBtn(getString(R.string.permission_declined_rationale_read_phone_state_title),
                                getString(R.string.permission_declined_rationale_read_phone_state_description),
                                getString(R.string.permission_declined_rationale_read_phone_state_button_ok),
                                getString(R.string.permission_declined_rationale_read_phone_state_button_cancel),
                                DIALOG_PERMISSION_DENIED_RATIONALE);
                        alertDialogFragment.show(this.getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
                    }
                }
                break;
        }
    }

    /**
     * Opens this app's page in the system settings, where permissions can be changed; the three
     * flags keep that page in its own task, out of history and out of recents. A null context does
     * nothing.
     */
    public void startInstalledAppDetailsActivity(Activity context) {
        if (context != null) {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + context.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        }
    }

    /**
     * Chooses the first screen, and the order of checks matters: the hybrid full rendering methods
     * win even over a saved automatic login. Next comes a stored user with non-empty name and
     * password and automatic login enabled. Otherwise a restored activity shows login at once, and
     * a fresh start shows the splash for a second first.
     */
    private void handleStartupFlow(Bundle savedInstanceState) {

        User user = this.mUserController.getActiveUser();
        this.mUsername = "";

        Log.d(TAG, "mSetting.getRenderingMethod(): " + this.mSetting.getRenderingMethod());

        // HYBRID_FULL_APILEVEL21 counts only from Lollipop (API 21); below that it falls through
        // to the login branches. overridePendingTransition(0, 0) suppresses the switch animation.
        if (this.mSetting.getRenderingMethod() == RenderingMethod.HYBRID_FULL || (this.mSetting.getRenderingMethod() == RenderingMethod.HYBRID_FULL_APILEVEL21 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            this.finish();

            Intent intentHybridFull = new Intent(AbstractStartupActivity.this, MainHybridMultiscreenActivity.class);
            startActivity(intentHybridFull);
            overridePendingTransition(0, 0);

        } else if (this.mSetting.getRenderingMethod() == RenderingMethod.HYBRID_FULL_TEST) {
            this.finish();

            Intent intentHybridFullTest = new Intent(AbstractStartupActivity.this, MainHybridMultiscreenTestActivity.class);
            startActivity(intentHybridFullTest);
            overridePendingTransition(0, 0);


        } else if (user != null && this.mSetting.isAutomaticLogin() && user.getUsername() != null && !user.getUsername().equals("") && user.getPassword() != null && !user.getPassword().equals("")) {
            // A max_supported_api_level of -1 disables the cap. With a cap of 26, a device on SDK
            // 27 gets the compatibility error and no login takes place.
            if (Integer.parseInt(this.getString(R.string.max_supported_api_level)) > -1 && android.os.Build.VERSION.SDK_INT > Integer.parseInt(this.getString(R.string.max_supported_api_level))) {
                this.showCompatibilityErrorMessageFragment();
            } else if (savedInstanceState != null) {
                // A recreated activity skips the splash and the routing load and goes straight to
                // startMainActivity.
                this.startMainActivity(true);
            } else if (Integer.parseInt(this.getString(R.string.splash_startup_loggedin_enabled)) == 1) {
                // A splash_startup_loggedin_enabled value of 1 shows the splash and defers the
                // routing load and main start to postDataStartupView after 1000 ms.
                SplashFragment splashFragment = SplashFragment.newInstance(-1);
                FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, splashFragment, FRAGMENT_TAG_SPLASH);
                transaction.commit();
                this.mHandler.postDelayed(postDataStartupView, 1000);
            } else {
                // Without that flag, the splash is added only when a redirect router URL is set,
                // and routing data loads at once.
                if (this.mSetting.getRedirectRouterUrl() != null && !"".equals(this.mSetting.getRedirectRouterUrl())) {
                    SplashFragment splashFragment = SplashFragment.newInstance(-1);
                    FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, splashFragment, FRAGMENT_TAG_SPLASH);
                    transaction.commit();
                }
                // automaticlogin is true and user login is valid
                this.mSettingController.loadRequestRoutingData(new SettingController.OnSettingRequestServiceCallback() {
                    @Override
                    public void onSettingRequestServiceResponse(NetworkStatus networkStatus, String error, boolean availableClientPortalRequestResponseUrl) {
                        // A reachable client portal URL lets the saved login proceed. Otherwise a
                        // SUCCESS status still means failure, so its error text is shown in a
                        // dialog with DIALOG_ID_NETWORK_ERROR, whose closing finishes the
                        // activity. Other statuses get the fixed texts of showNetworkStatusDialog.
                        if (availableClientPortalRequestResponseUrl) {
                            startMainActivity(true);
                        } else {
                            if (networkStatus == NetworkStatus.SUCCESS) {
                                DialogService.getAlertDialog(getString(R.string.volley_unknown_error_title), error,
                                        DIALOG_ID_NETWORK_ERROR).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
                            } else {
                                showNetworkStatusDialog(networkStatus).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
                            }

                        }
                    }
                });

            }
        } else if (savedInstanceState != null) {
            // automatic is false or user info null or empty
            if (Integer.parseInt(this.getString(R.string.max_supported_api_level)) > -1 && android.os.Build.VERSION.SDK_INT > Integer.parseInt(this.getString(R.string.max_supported_api_level))) {
                // Restored without a usable saved login, the compatibility check runs immediately
                // and no splash is added.
                this.showCompatibilityErrorMessageFragment();
            } else {
                this.showLoginFragment();
            }
        } else {
            // Fresh start without automatic login: the splash shows for 1000 ms, then
            // postDataLoginView runs.
            SplashFragment splashFragment = SplashFragment.newInstance(-1);
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, splashFragment, FRAGMENT_TAG_SPLASH);
            transaction.commit();
            this.mHandler.postDelayed(postDataLoginView, 1000);
        }
    }

    /**
     * Posted after the splash when there is no automatic login and removed in onDestroy. The login
     * fragment is added on top, and the splash remains in the container beneath it.
     */
    private final Runnable postDataLoginView = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Running show login or error fragment thread");
            // automatic is false
            if (Integer.parseInt(AbstractStartupActivity.this.getString(R.string.max_supported_api_level)) > -1 && android.os.Build.VERSION.SDK_INT > Integer.parseInt(AbstractStartupActivity.this.getString(R.string.max_supported_api_level))) {
                AbstractStartupActivity.this.showCompatibilityErrorMessageFragment();
            } else {
                AbstractStartupActivity.this.showLoginFragment();
            }
        }
    };

    /**
     * Delayed counterpart of the immediate automatic-login path in handleStartupFlow: after the
     * splash it repeats the API check, loads routing data, and either starts the main screen or
     * shows the same error dialogs.
     */
    private final Runnable postDataStartupView = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Running show main fragment thread");
            // automatic is true and user info is valid
            if (Integer.parseInt(AbstractStartupActivity.this.getString(R.string.max_supported_api_level)) > -1 && android.os.Build.VERSION.SDK_INT > Integer.parseInt(AbstractStartupActivity.this.getString(R.string.max_supported_api_level))) {
                AbstractStartupActivity.this.showCompatibilityErrorMessageFragment();
            } else {
                mSettingController.loadRequestRoutingData(new SettingController.OnSettingRequestServiceCallback() {
                    @Override
                    public void onSettingRequestServiceResponse(NetworkStatus networkStatus, String error, boolean availableClientPortalRequestResponseUrl) {
                        if (availableClientPortalRequestResponseUrl) {
                            startMainActivity(true);
                        } else {
                            if (networkStatus == NetworkStatus.SUCCESS) {
                                DialogService.getAlertDialog(getString(R.string.volley_unknown_error_title), error,
                                        DIALOG_ID_NETWORK_ERROR).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
                            } else {
                                showNetworkStatusDialog(networkStatus).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Reuses a login fragment the FragmentManager already holds, for example after recreation,
     * instead of adding a second one. commitAllowingStateLoss lets this run from a delayed
     * runnable after state is saved, though the change can then be lost on restore.
     */
    private void showLoginFragment() {
        Fragment fragment = this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

        if (fragment == null) {
            // During startup mUsername is always empty, since handleStartupFlow resets it; after a
            // failed manual login it holds the typed name.
            this.mLoginFragment = LoginFragment.newInstance(this.mUsername, Utils.getPlayerVersion(), Utils.getAppVersion(this));
            transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            transaction.add(R.id.fragment_container, this.mLoginFragment, FRAGMENT_TAG_LOGIN);

        } else {
            this.mLoginFragment = (LoginFragment) fragment;
            transaction.show(this.mLoginFragment);
        }
        transaction.commitAllowingStateLoss();

    }

    /**
     * Unlike the login fragment, this uses replace on the dialog container, so any fragment
     * already there is removed; an existing error fragment is only shown again.
     */
    private void showCompatibilityErrorMessageFragment() {
        Fragment errorFragment = this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

        if (errorFragment == null) {

            this.mErrorFragment = ErrorFragment.newInstance(this.getString(R.string.generic_error), this.getString(R.string.error_message_api_level),
                    this.getString(R.string.generic_close), "", true, false, -1, false, "");
            transaction.replace(R.id.fragment_dialog_container, this.mErrorFragment, FRAGMENT_TAG_ERROR);

        } else {
            this.mErrorFragment = (ErrorFragment) errorFragment;
            transaction.show(this.mErrorFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Does nothing while the activity is not visible, so a late routing or login result leaves the
     * current screen in place. When offline, it shows a network dialog whose closing finishes the
     * activity.
     */
    private void startMainActivity(boolean validateLogin) {
        if (this.mIsActivityVisible) {
            if (Utils.isOnline(this)) {
                this.finish();
                // The hybrid tablet screen is used for HYBRID on any device, or for AUTOMATIC and
                // for AUTOMATIC_APILEVEL21 on API 21+ when the device is a tablet. AUTOMATIC on a
                // phone goes to the native channel list.
                boolean automatic = this.isTablet() && this.mSetting.getRenderingMethod() == RenderingMethod.AUTOMATIC;
                boolean automaticApiLevelAbove21 = this.isTablet() && this.mSetting.getRenderingMethod() == RenderingMethod.AUTOMATIC_APILEVEL21 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
                boolean hybrid = this.mSetting.getRenderingMethod() == RenderingMethod.HYBRID;
                if (automatic || automaticApiLevelAbove21 || hybrid) {

                    Intent intentHybrid = new Intent(AbstractStartupActivity.this, MainHybridTabletActivity.class);
                    startActivity(intentHybrid);
                    overridePendingTransition(0, 0);
                } else {
                    Intent intentNative = new Intent(AbstractStartupActivity.this, ChannelListActivity.class);
                    // Only the native screen receives the flag: true after an automatic login,
                    // false after a manual login that onUserLogin has already reported as
                    // successful.
                    intentNative.putExtra("KEY_VALIDATE_LOGIN", validateLogin);
                    startActivity(intentNative);
                    overridePendingTransition(0, 0);
                }

                // A login statistic is recorded after either screen starts, for automatic and
                // manual logins alike.
                StatisticsController statisticsController = StatisticsController.getInstance(this,
                        new FoMediaPlayerFragment(), "ANDROID");
                StatisticEvent event = statisticsController.getLoginEvent();
                statisticsController.recordEvent(event);
            } else {
                DialogService.getAlertDialog(getString(R.string.volley_network_error_title), getString(R.string.login_network_missing),
                        DIALOG_ID_NETWORK_ERROR).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
            }

        }
    }

    private boolean isTablet() {
        // Reads the isTablet boolean resource, which can differ per resource configuration.
        return this.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * login fragment listener implementation.
     *
     * @param username the input name.
     * @param password the input password.
     */
    @Override
    public void onLogin(final String username, final String password, final boolean automaticLogin) {
        // The debug username (case-insensitive) with the exact debug password opens the debug
        // settings instead of logging in.
        if (username.equalsIgnoreCase(getString(R.string.setting_debug_username)) && password.equals(getString(R.string.setting_debug_password))) {
            this.onOpenDebugSetting();
        } else {
            // Routing data is loaded before every login attempt, and the UserController result
            // arrives later in onUserLogin. mUsername keeps the typed name for a login fragment
            // created afterwards.
            this.mSettingController.loadRequestRoutingData(new SettingController.OnSettingRequestServiceCallback() {
                @Override
                public void onSettingRequestServiceResponse(NetworkStatus networkStatus, String error, boolean availableClientPortalRequestResponseUrl) {
                    if (availableClientPortalRequestResponseUrl) {
                        FoMediaPlayer foMediaPlayer = new FoMediaPlayerFragment();
                        mUsername = username;
                        mUserController.login(username, password, automaticLogin, foMediaPlayer);
                    } else {
                        if (networkStatus == NetworkStatus.SUCCESS) {
                            DialogService.getAlertDialog(getString(R.string.volley_unknown_error_title), error,
                                    DIALOG_ID_NETWORK_ERROR).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
                        } else {
                            showNetworkStatusDialog(networkStatus).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
                        }
                        // On a routing failure the login fragment gets setView(false), the same
                        // reset onUserLogin applies after a failed login.
                        if (mLoginFragment != null) {
                            mLoginFragment.setView(false);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onUserLogin(NetworkStatus networkStatus, User user) {
        // SUCCESS starts the main screen without asking it to validate again; any other status
        // resets the login view and, only if visible, shows the matching network dialog.
        if (networkStatus == NetworkStatus.SUCCESS) {
            this.startMainActivity(false);
        } else {
            if (this.mLoginFragment != null) {
                this.mLoginFragment.setView(false);
            }
            if (this.mIsActivityVisible) {
                this.showNetworkStatusDialog(networkStatus).show(AbstractStartupActivity.this.getFragmentManager(), TAG_NETWORK_DIALOG);
            }
        }
    }

    @Override
    public void onOpenDebugSetting() {
        // mLoginFragment must already be set here, because it is dereferenced without a null
        // check.
        this.mLoginFragment.setView(false);
        Intent intent = new Intent(this, DebugSettingActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onForgotPassword() {
        Fragment fragment = this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        // Placed on the back stack so that back or onPasswordResendClose pops it and returns to
        // the login screen; an existing instance is shown again rather than added twice.
        transaction.addToBackStack(null);

        if (fragment == null) {
            this.mForgotPasswordFragment = ForgotPasswordFragment.newInstance();
            transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            transaction.add(R.id.fragment_container, this.mForgotPasswordFragment, FRAGMENT_TAG_FORGOT_PASSWORD);

        } else {
            this.mForgotPasswordFragment = (ForgotPasswordFragment) fragment;
            transaction.show(this.mForgotPasswordFragment);
        }

        transaction.commitAllowingStateLoss();

    }

    @Override
    public void onHelp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the help_link string with whatever app handles ACTION_VIEW for it.
        i.setData(Uri.parse(this.getString(R.string.help_link)));
        this.startActivity(i);
    }

    /**
     * Login fragment service implementation.
     *
     * @return the user object.
     */
    @Override
    public User getLoginFragmentUser() {
        // Asks the controller on every call, so the fragment sees the current active user.
        return this.mUserController.getActiveUser();
    }

    /**
     * getting the setting object.
     *
     * @return the setting object.
     */
    @Override
    public Setting getLoginFragmentSettings() {
        return this.mSettingController.getSetting();
    }


    /**
     * Returns null for any status without a case, such as SUCCESS, so every caller passes only
     * failure statuses. BAD_REQUEST_ERROR reuses the server error texts.
     */
    private AlertDialogFragment showNetworkStatusDialog(NetworkStatus networkStatus) {
        AlertDialogFragment fragment = null;
        switch (networkStatus) {
            case AUTH_FAILURE_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_auth_failure_title),
                        getString(R.string.volley_auth_failure_text));
                break;
            case NETWORK_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_network_error_title), getString(R.string.volley_network_error_text));
                break;
            case PARSE_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_parse_error_title), getString(R.string.volley_parse_error_text));
                break;
            case SERVER_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_server_error_title), getString(R.string.volley_server_error_text));
                break;
            case TIMEOUT_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_timeout_error_title), getString(R.string.volley_timeout_error_text));
                break;
            case UNKOWN_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_unknown_error_title), getString(R.string.volley_unknown_error_text));
                break;
            case BAD_REQUEST_ERROR:
                fragment = DialogService.getAlertDialog(getString(R.string.volley_server_error_title), getString(R.string.volley_server_error_text));
                break;
            case CONFLICT:
                fragment = DialogService.getAlertDialog(getString(R.string.ooh_too_many_registred_devices_title), getString(R.string.ooh_too_many_registred_devices_text));
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public void onAlertDialogClosed(boolean cancelled, boolean checked, int id) {
        // Every dialog with this id ends the activity when closed, whether it came from a routing
        // error or from being offline.
        if (id == DIALOG_ID_NETWORK_ERROR) {
            this.finish();
        } else if (id == DIALOG_PERMISSION_RATIONALE) {
            // Either button on the rationale dialog leads to the permission request.
            mPermissionManager.requestPermission(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);
        } else if (id == DIALOG_PERMISSION_DENIED) {
            // Cancelled opens the app settings page first; both choices finish this activity.
            if (cancelled) {
                startInstalledAppDetailsActivity(this);
                finish();
            } else
                finish();
        } else if (id == DIALOG_PERMISSION_DENIED_RATIONALE) {
            // For this dialog, cancelled asks for the permissions again and the other button
            // finishes.
            if (cancelled)
                mPermissionManager.requestPermission(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);
            else
                finish();
        }
    }

    @Override
    public void onPasswordResendClose() {
        // Pops the forgot-password screen only if it is still on the back stack.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }
}
