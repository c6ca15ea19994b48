package com.evlazo.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlazo.android.R;

/**
 * A full screen error with a close button and an optional retry button. The host activity hears
 * them when it implements {@link OnErrorFragmentListener}; a close can also finish the activity.
 */
public class ErrorFragment extends BaseFragment {
    private static final String TAG = ErrorFragment.class.getSimpleName();
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_CLOSE_TEXT = "KEY_CLOSE_TEXT";
    private static final String KEY_RETRY_TEXT = "KEY_RETRY_TEXT";
    private static final String KEY_FINISH_ON_CLOSE = "KEY_FINISH_ON_CLOSE";
    private static final String KEY_SHOW_RETRY = "KEY_SHOW_RETRY";
    private static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
    private static final String KEY_SHOW_ERROR_CODE = "KEY_SHOW_ERROR_CODE";
    private static final String KEY_RETRY_URL = "KEY_RETRY_URL";

    public interface OnErrorFragmentListener {
        void onErrorFragmentClose(int errorCode);

        void onErrorFragmentRetry(int errorCode, String retryUrl);
    }

    /**
     * @param title          the headline.
     * @param message        the error text.
     * @param closeText      the close button's text.
     * @param retryText      the retry button's text.
     * @param finishOnClose  true finishes the activity when the close button is pressed.
     * @param showRetry      true shows the retry button.
     * @param errorCode      handed back to the listener (e.g. the HTTP status), -1 for none.
     * @param showErrorCode  true shows the error code under the message.
     * @param retryUrl       handed back to the listener on retry.
     */
    public static ErrorFragment newInstance(String title, String message, String closeText, String retryText,
                                            boolean finishOnClose, boolean showRetry, int errorCode,
                                            boolean showErrorCode, String retryUrl) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_CLOSE_TEXT, closeText);
        args.putString(KEY_RETRY_TEXT, retryText);
        args.putBoolean(KEY_FINISH_ON_CLOSE, finishOnClose);
        args.putBoolean(KEY_SHOW_RETRY, showRetry);
        args.putInt(KEY_ERROR_CODE, errorCode);
        args.putBoolean(KEY_SHOW_ERROR_CODE, showErrorCode);
        args.putString(KEY_RETRY_URL, retryUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.error_title)).setText(args.getString(KEY_TITLE));
        ((TextView) view.findViewById(R.id.error_message)).setText(args.getString(KEY_MESSAGE));
        TextView errorCodeTextView = (TextView) view.findViewById(R.id.error_code);
        if (args.getBoolean(KEY_SHOW_ERROR_CODE)) {
            errorCodeTextView.setText(getString(R.string.error_code, args.getInt(KEY_ERROR_CODE)));
            errorCodeTextView.setVisibility(View.VISIBLE);
        }

        Button closeButton = (Button) view.findViewById(R.id.error_close);
        closeButton.setText(args.getString(KEY_CLOSE_TEXT));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof OnErrorFragmentListener) {
                    ((OnErrorFragmentListener) activity).onErrorFragmentClose(args.getInt(KEY_ERROR_CODE));
                }
                if (args.getBoolean(KEY_FINISH_ON_CLOSE)) {
                    activity.finish();
                } else {
                    remove();
                }
            }
        });

        Button retryButton = (Button) view.findViewById(R.id.error_retry);
        if (args.getBoolean(KEY_SHOW_RETRY)) {
            retryButton.setText(args.getString(KEY_RETRY_TEXT));
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    remove();
                    if (activity instanceof OnErrorFragmentListener) {
                        ((OnErrorFragmentListener) activity).onErrorFragmentRetry(args.getInt(KEY_ERROR_CODE), args.getString(KEY_RETRY_URL));
                    }
                }
            });
        }
        return view;
    }

    private void remove() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
