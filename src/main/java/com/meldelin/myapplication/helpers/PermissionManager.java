/*
 * Below API 33 no runtime prompt exists, so the callback fires at once. Otherwise the system
 * prompt is launched through a launcher registered in the constructor. A refusal shows a
 * non-cancelable dialog whose only button launches the prompt again, so the callback fires only
 * after a grant. onDestroy closes any dialog still open.
 */
package com.meldelin.myapplication.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

// Asks for the notification permission (API 33+) and tells the callback once it is granted.
public class PermissionManager {

    public interface PermissionResultCallback {
        void onPermissionsGranted();
    }

    public final Activity activity;
    public final PermissionResultCallback callback;
    public final ActivityResultLauncher<String> launcher;
    public AlertDialog dialog;

    public PermissionManager(Activity activity, PermissionResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // AndroidX allows registration only before the activity is started, so this object must be
        // built early, for example in onCreate. The activity must be a ComponentActivity, or the
        // cast throws.
        launcher = ((ComponentActivity) activity).registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::onResult);
    }

    public final void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionsGranted();
        } else {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    // A refusal explains why and asks again
    final void onResult(boolean granted) {
        // A grant from the first prompt or from any retry reaches the callback here.
        if (granted) {
            callback.onPermissionsGranted();
            return;
        }
        // Showing a dialog on a finishing activity can fail, so a refusal then does nothing.
        if (activity.isFinishing()) return;
        // The field keeps only the latest dialog, which is the one onDestroy can dismiss.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("Notifications show the VPN status while it runs.")
                .setCancelable(false)
                .setPositiveButton("Allow", (d, w) -> launcher.launch(Manifest.permission.POST_NOTIFICATIONS))
                .show();
    }

    public final void onDestroy() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
