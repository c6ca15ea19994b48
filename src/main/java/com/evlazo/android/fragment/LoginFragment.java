/*
 * Builds the login form from fragment arguments and from the user and setting that the host
 * activity supplies, then hands each button press to the host. Attaching casts the host to both
 * OnLoginFragmentListener and LoginFragmentService, and onCreateView asks the service for the
 * stored user and setting to prefill the fields. A login press switches to the progress view and
 * calls onLogin. The form returns only when the host calls setView(false), so the host owns the
 * loading state from then on.
 */
package com.evlazo.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;

/**
 * The login screen: user name, password, automatic login, and the buttons for login, forgot
 * password and help. The host activity implements {@link OnLoginFragmentListener} and
 * {@link LoginFragmentService}.
 */
public class LoginFragment extends BaseFragment {
    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Argument keys written only by newInstance and read back in onCreateView.
     */
    private static final String KEY_USERNAME = "KEY_USERNAME";
    private static final String KEY_PLAYER_VERSION = "KEY_PLAYER_VERSION";
    private static final String KEY_APP_VERSION = "KEY_APP_VERSION";

    private OnLoginFragmentListener mOnLoginFragmentListener;
    private LoginFragmentService mLoginFragmentService;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private CheckBox mAutomaticLoginCheckBox;
    private View mFormView;
    private View mProgressView;

    public interface OnLoginFragmentListener {
        void onLogin(String username, String password, boolean automaticLogin);

        void onOpenDebugSetting();

        void onForgotPassword();

        void onHelp();
    }

    public interface LoginFragmentService {
        User getLoginFragmentUser();

        Setting getLoginFragmentSettings();
    }

    /**
     * @param username the user name to show, empty for the active user's.
     */
    public static LoginFragment newInstance(String username, String playerVersion, String appVersion) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PLAYER_VERSION, playerVersion);
        args.putString(KEY_APP_VERSION, appVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads end here because older platforms call only the Activity one. The
     * host must implement both interfaces, or these casts throw ClassCastException on attach.
     */
    private void onAttachToContext(Context context) {
        mOnLoginFragmentListener = (OnLoginFragmentListener) context;
        mLoginFragmentService = (LoginFragmentService) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mUsernameEditText = (EditText) view.findViewById(R.id.login_username);
        mPasswordEditText = (EditText) view.findViewById(R.id.login_password);
        mAutomaticLoginCheckBox = (CheckBox) view.findViewById(R.id.login_automatic);
        mFormView = view.findViewById(R.id.login_form);
        mProgressView = view.findViewById(R.id.login_progress);

        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.login_player_version)).setText(getString(R.string.login_player_version, args.getString(KEY_PLAYER_VERSION)));
        ((TextView) view.findViewById(R.id.login_app_version)).setText(getString(R.string.login_app_version, args.getString(KEY_APP_VERSION)));

        // The service is asked on each onCreateView, so a recreated view shows the host's current
        // user and setting. The user may be null; the setting is dereferenced below and must not
        // be.
        User user = mLoginFragmentService.getLoginFragmentUser();
        Setting setting = mLoginFragmentService.getLoginFragmentSettings();
        String username = args.getString(KEY_USERNAME);
        // Example: newInstance("", ...) with a stored user shows the stored user's name, while a
        // non-empty argument wins over the stored one.
        if ((username == null || username.isEmpty()) && user != null) {
            username = user.getUsername();
        }
        mUsernameEditText.setText(username);
        // The password is filled in only from a stored user; with none the field keeps its layout
        // text.
        if (user != null) {
            mPasswordEditText.setText(user.getPassword());
        }
        mAutomaticLoginCheckBox.setChecked(setting.isAutomaticLogin());

        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress view is shown before the host is called, and the form stays hidden
                // until the host calls setView(false), e.g. after a failed login.
                setView(true);
                // Only the user name is trimmed; the password is passed exactly as typed.
                mOnLoginFragmentListener.onLogin(mUsernameEditText.getText().toString().trim(),
                        mPasswordEditText.getText().toString(), mAutomaticLoginCheckBox.isChecked());
            }
        });
        view.findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnLoginFragmentListener.onForgotPassword();
            }
        });
        view.findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnLoginFragmentListener.onHelp();
            }
        });
        return view;
    }

    /**
     * @param loading true shows the progress and hides the form, false the other way round.
     */
    public void setView(boolean loading) {
        // mFormView is set in onCreateView, so a call before the view exists does nothing instead
        // of throwing.
        if (mFormView != null) {
            mFormView.setVisibility(loading ? View.GONE : View.VISIBLE);
            mProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
