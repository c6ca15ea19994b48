package com.evlazo.android.service;

import com.evlazo.android.dialogfragment.AlertDialogFragment;

/**
 * Builds the app's alert dialogs. The activity that shows one hears its close through
 * {@link AlertDialogFragment.OnAlertDialogListener} with the dialog's id.
 */
public class DialogService {
    private static final String TAG = DialogService.class.getSimpleName();

    public static final int DIALOG_ID_NONE = -1;

    /**
     * A dialog with one close button and no id.
     */
    public static AlertDialogFragment getAlertDialog(String title, String message) {
        return AlertDialogFragment.newInstance(title, message, null, null, DIALOG_ID_NONE);
    }

    /**
     * A dialog with one close button.
     */
    public static AlertDialogFragment getAlertDialog(String title, String message, int id) {
        return AlertDialogFragment.newInstance(title, message, null, null, id);
    }

    /**
     * A dialog with an ok and a cancel button; the cancel button closes it as cancelled.
     */
    public static AlertDialogFragment getAlertDialogWithCancelBtn(String title, String message, String cancelButtonText, String okButtonText, int id) {
        return AlertDialogFragment.newInstance(title, message, okButtonText, cancelButtonText, id);
    }
}
