/*
 * Keeps waitDialog between calls; it stays null until TaskRunnable case 23 builds and shows it.
 */
package ui;

import android.app.Dialog;

// Keeps the wait dialog built by TaskRunnable case 23.
public final class WaitDialogController {
    public Dialog waitDialog;
}
