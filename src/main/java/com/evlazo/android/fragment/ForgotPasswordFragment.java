/*
 * Sends a user name to UserController.resendPassword and shows the answer in a message line. A
 * click on send disables the button, shows the progress view and clears the old message;
 * onPasswordResend, called back by the controller, undoes that and shows the portal's message or a
 * default text. The close button only tells the host activity, which must implement
 * OnForgotPasswordListener.
 */
package com.evlazo.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.api.UserController;

/**
 * Asks the portal to resend the password of a user name and shows the answer. The host activity
 * implements {@link OnForgotPasswordListener} to close it.
 */
public class ForgotPasswordFragment extends BaseFragment implements UserController.OnPasswordResendListener {
    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private OnForgotPasswordListener mOnForgotPasswordListener;
    private EditText mUsernameEditText;
    private TextView mMessageTextView;
    private View mSendButton;
    private View mProgressView;

    public interface OnForgotPasswordListener {
        void onPasswordResendClose();
    }

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host doesn't implement OnForgotPasswordListener.
        // Older platforms call only the Activity overload below, so both overloads set the
        // listener.
        mOnForgotPasswordListener = (OnForgotPasswordListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnForgotPasswordListener = (OnForgotPasswordListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mUsernameEditText = (EditText) view.findViewById(R.id.forgot_password_username);
        mMessageTextView = (TextView) view.findViewById(R.id.forgot_password_message);
        mSendButton = view.findViewById(R.id.forgot_password_send);
        mProgressView = view.findViewById(R.id.forgot_password_progress);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onPasswordResend arrives, so one click sends one
                // request.
                mSendButton.setEnabled(false);
                mProgressView.setVisibility(View.VISIBLE);
                mMessageTextView.setText("");
                // The user name is trimmed, so spaces typed around it are not sent.
                UserController.getInstance(getActivity()).resendPassword(mUsernameEditText.getText().toString().trim(), ForgotPasswordFragment.this);
            }
        });
        view.findViewById(R.id.forgot_password_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnForgotPasswordListener.onPasswordResendClose();
            }
        });
        return view;
    }

    @Override
    public void onPasswordResend(NetworkStatus status, String message) {
        // The answer can arrive after the view was destroyed; then the view fields point at
        // dropped views, so nothing is updated.
        if (getView() == null) {
            return;
        }
        mSendButton.setEnabled(true);
        mProgressView.setVisibility(View.GONE);
        // A null or empty message falls back to a text chosen by status: SUCCESS gives
        // forgot_password_sent, any other status forgot_password_failed.
        if (message == null || message.isEmpty()) {
            message = getString(status == NetworkStatus.SUCCESS ? R.string.forgot_password_sent : R.string.forgot_password_failed);
        }
        mMessageTextView.setText(message);
    }
}
