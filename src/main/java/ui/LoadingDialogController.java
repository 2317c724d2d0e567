/*
 * Keeps the dialog between calls, so TaskRunnable case 22 builds it once and later only shows it
 * again.
 */
package ui;

import android.app.Dialog;

// Keeps the loading dialog built by TaskRunnable case 22.
public final class LoadingDialogController {
    public Dialog dialog;
}
