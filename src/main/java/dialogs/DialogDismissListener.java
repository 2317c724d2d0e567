/*
 * Closes the dialog and does nothing else.
 */
package dialogs;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

// A dialog's close icon.
public class DialogDismissListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final int button;

    public DialogDismissListener(AlertDialog dialog, int button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
