/*
 * The dialog is dismissed before the action runs, so it is already closed even if the action opens
 * another dialog or throws.
 */
package dialogs;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

// A dialog button: closes the dialog, then runs its action.
public class DialogClickListener implements View.OnClickListener {

    public final Runnable action;
    public final AlertDialog dialog;
    public final int button;

    public DialogClickListener(Runnable action, AlertDialog dialog, int button) {
        this.action = action;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        action.run();
    }
}
