/*
 * One receiver class serves both engines' broadcasts, and type selects how an intent is read. Each
 * path ends in DashboardRunnable.show, except when a free user's traffic passes the limit, which
 * forces a disconnect instead.
 */
package dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelin.myapplication.screens.Dashboard;

// The engines' reports: 0 V2Ray's "V2RAY_CONNECTION_INFO" (state and traffic), 1 OpenVPN's local
// "connectionState".
public class InfoReceiver extends BroadcastReceiver {

    public final Dashboard dashboard;
    public final int type;

    public InfoReceiver(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (type == 1) {
            String state = intent.getStringExtra("state");
            // Any other or missing state string, even a null one, maps to Disconnected.
            DashboardRunnable.show(dashboard, "CONNECTED".equals(state) ? "Connected"
                    : "CONNECTING".equals(state) ? "Connecting" : "Disconnected");
            return;
        }
        // Missing extras count as 0. The total replaces the previous value instead of adding to
        // it.
        Dashboard.usedBytes = intent.getLongExtra("UPLOAD_TRAFFIC", 0) + intent.getLongExtra("DOWNLOAD_TRAFFIC", 0);
        // A free user's connection ends at the bandwidth limit
        if (!dashboard.premiumAccess && Dashboard.usedBytes > dashboard.bandwidthLimit) {
            dashboard.handleDirectDisconnect();
            dashboard.showToast("Free data limit reached");
            return;
        }
        DashboardRunnable.show(dashboard, DashboardRunnable.statusOf(intent.getSerializableExtra("STATE")));
    }
}
