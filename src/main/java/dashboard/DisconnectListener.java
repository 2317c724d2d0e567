/*
 * Runs the dashboard's disconnect and only after that offers the disconnect ad.
 */
package dashboard;

import com.meldelin.myapplication.screens.Dashboard;

// Yes in the disconnect dialog: ends the connection, then the disconnect redirect may open.
public class DisconnectListener implements Runnable {

    public final Dashboard dashboard;
    public final int type;

    public DisconnectListener(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void run() {
        dashboard.disconnectVpn();
        dashboard.maybeShowDisconnectAd();
    }
}
