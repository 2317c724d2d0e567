/*
 * Handles the answer from the system's VPN consent screen: approval starts the connection, and
 * anything else resets the status and shows a toast.
 */
package dashboard;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.meldelin.myapplication.screens.Dashboard;

// The VPN consent screen's answer (1); 0 is the launcher the constructor registers and never launches.
public class ActivityResultListener implements ActivityResultCallback<ActivityResult> {

    public final Dashboard dashboard;
    public final int type;

    public ActivityResultListener(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Cleared on both outcomes, so a later connect tap can ask again.
        dashboard.requestingVpn = false;
        if (result.getResultCode() == Activity.RESULT_OK) {
            dashboard.startConnection();
        } else {
            dashboard.setStatusText("Disconnected");
            dashboard.showToast("VPN permission denied");
        }
    }
}
