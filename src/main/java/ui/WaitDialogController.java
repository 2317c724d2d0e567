package ui;

import android.app.Dialog;

// Keeps the wait dialog built by c_2 case 23.
public final class WaitDialogController {
    public Dialog waitDialog;
}
