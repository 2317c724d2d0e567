/*
 * run is empty, so this button has no effect beyond what the dialog itself does when clicked.
 */
package tasks;

// A dialog choice that only closes the dialog (DialogClickListener dismisses it).
public class DismissRunnable implements Runnable {

    public final int type;

    public DismissRunnable(int type) {
        this.type = type;
    }

    @Override
    public void run() {
    }
}
