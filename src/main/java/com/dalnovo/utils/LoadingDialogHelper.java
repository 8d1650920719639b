/*
 * Keeps at most one ProgressDialog for all screens in static fields. It replaces the dialog when a
 * different activity asks, and ignores activities that are finishing or destroyed.
 */
package com.dalnovo.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One loading dialog at a time for the SDK's screens.
 */
public class LoadingDialogHelper {
    private static ProgressDialog dialog;
    private static Activity owner;

    public static void startProgressDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A second start from the same activity while its dialog is showing does nothing.
        if (dialog != null && dialog.isShowing() && owner == activity) {
            return;
        }
        stopProgressDialog();
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        owner = activity;
        dialog.show();
    }

    public static void stopProgressDialog() {
        // Dismisses only while the owning activity still exists; both fields are cleared either
        // way.
        if (dialog != null && dialog.isShowing() && !owner.isDestroyed()) {
            dialog.dismiss();
        }
        dialog = null;
        owner = null;
    }
}
