package ui;

import android.app.Dialog;

// Keeps the loading dialog built by c_2 case 22.
public final class LoadingDialogController {
    public Dialog dialog;
}
