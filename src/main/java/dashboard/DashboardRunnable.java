/*
 * Mode 0 runs on pollHandler and reposts itself only while the engine reports Connecting, so
 * polling stops at the first settled state. Mode 1 reposts itself every second on timerHandler,
 * and only removing it from that handler stops it. show is shared with InfoReceiver: Connected
 * starts the timer, Disconnected stops it and clears the stored connection state, and Connecting
 * only changes the text.
 */
package dashboard;

import com.meldelin.myapplication.helpers.ConnectionStateStore;
import com.meldelin.myapplication.screens.Dashboard;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.Locale;

import states.V2rayConnectionState;

import v2ray.V2rayController;

// 0 polls the engine after a start until it settles; 1 ticks the connection timer.
public class DashboardRunnable implements Runnable {

    public final Dashboard dashboard;
    public final int type;

    public DashboardRunnable(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 1) {
            // The elapsed time is derived from the start time instead of counted, so a delayed
            // tick does not drift. For example, 3725 s shows as 01:02:05.
            long seconds = (System.currentTimeMillis() - dashboard.timerStartMillis) / 1000;
            // Locale.US keeps the digits ASCII on any device locale.
            dashboard.timerView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60));
            dashboard.timerHandler.postDelayed(this, 1000);
            return;
        }
        String status = "Disconnected";
        if ("v2ray".equals(Dashboard.SELECTED_PROTOCOL)) {
            status = statusOf(V2rayController.getConnectionState());
        } else if ("ovpn".equals(Dashboard.SELECTED_PROTOCOL)) {
            // OpenVPN is Connected when active, Connecting while the dashboard has a run in
            // progress, otherwise Disconnected. A protocol that is neither one stays Disconnected.
            if (VpnStatus.isVPNActive()) status = "Connected";
            else if (dashboard.vpnRunning) status = "Connecting";
        }
        show(dashboard, status);
        if ("Connecting".equals(status)) dashboard.pollHandler.postDelayed(this, 1000);
    }

    static String statusOf(Object v2rayState) {
        // Compares by identity with the enum constants, so null or any other value means
        // Disconnected.
        return v2rayState == V2rayConnectionState.V2RAY_CONNECTED ? "Connected"
                : v2rayState == V2rayConnectionState.V2RAY_CONNECTING ? "Connecting" : "Disconnected";
    }

    // Shows an engine state with what goes with it: timer and connect redirect, or the reset
    static void show(Dashboard dashboard, String status) {
        // Reports that arrive while the screen is inactive are dropped entirely, including the
        // timer and state changes.
        if (!dashboard.isScreenActive()) return;
        dashboard.setStatusText(status);
        if ("Connected".equals(status)) {
            dashboard.requestingVpn = false;
            dashboard.startTimer();
            dashboard.maybeShowConnectAd();
        } else if ("Disconnected".equals(status)) {
            dashboard.requestingVpn = false;
            dashboard.stopTimer();
            ConnectionStateStore.clearState(dashboard.requireContext());
        }
    }
}
