package com.oracle.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AndroidUtil {

    public static void showAlert(Activity activity, String message) {
        showAlert(activity, message, null);
    }

    /**
     * Shows a message with an OK button that runs the listener (none: the dialog just closes);
     * callable from any thread, the dialog is shown on the activity's UI thread.
     */
    public static void showAlert(final Activity activity, final String message, final DialogInterface.OnClickListener listener) {
        // Dialogs may only be built and shown on the UI thread. runOnUiThread runs the block at
        // once when already on it, and otherwise posts it to the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .show();
            }
        });
    }
}
