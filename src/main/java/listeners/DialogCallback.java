/*
 * The Runnable behind a MainActivity dialog button. Type 0 checks the connection again and 6
 * continues the launch. Every other type, 1 and 7 included, closes all of the app's activities.
 */
package listeners;

import com.meldelin.myapplication.screens.MainActivity;

// MainActivity's dialog choices: 0 Retry, 1 Exit, 6 Update Later, 7 Exit (force update).
public class DialogCallback implements Runnable {

    public final MainActivity activity;
    public final int type;

    public DialogCallback(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 0) activity.checkInternet();
        else if (type == 6) activity.continueLaunch();
        else activity.finishAffinity();
    }
}
