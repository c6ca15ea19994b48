package com.evlazo.android.dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evlazo.android.R;

/**
 * An alert with a title, a message, an ok button and an optional cancel button. Its close is
 * reported to the activity when that implements {@link OnAlertDialogListener}.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = AlertDialogFragment.class.getSimpleName();
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_OK_TEXT = "KEY_OK_TEXT";
    private static final String KEY_CANCEL_TEXT = "KEY_CANCEL_TEXT";
    private static final String KEY_ID = "KEY_ID";

    public interface OnAlertDialogListener {
        void onAlertDialogClosed(boolean cancelled, boolean checked, int id);
    }

    /**
     * @param okText the ok button's text, null for the generic close text.
     * @param cancelText the cancel button's text, null for no cancel button.
     * @param id handed back to the listener on close.
     */
    public static AlertDialogFragment newInstance(String title, String message, String okText, String cancelText, int id) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_OK_TEXT, okText);
        args.putString(KEY_CANCEL_TEXT, cancelText);
        args.putInt(KEY_ID, id);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String okText = args.getString(KEY_OK_TEXT);
        String cancelText = args.getString(KEY_CANCEL_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(okText != null ? okText : getString(R.string.generic_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close(false);
                    }
                });
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    close(true);
                }
            });
        }
        return builder.create();
    }

    private void close(boolean cancelled) {
        Activity activity = getActivity();
        if (activity instanceof OnAlertDialogListener) {
            ((OnAlertDialogListener) activity).onAlertDialogClosed(cancelled, false, getArguments().getInt(KEY_ID));
        }
    }
}
