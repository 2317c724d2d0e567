/*
 * One listener class serves four buttons, and type selects the action. Connect needs a chosen
 * server; without one it shows a toast and opens the server list. Otherwise it gets the consent
 * intent from VpnService.prepare and passes it in a one-element array to TaskRunnable with code
 * 27.
 */
package dashboard;

import android.content.Intent;
import android.net.VpnService;
import android.view.View;

import androidx.browser.trusted.TaskRunnable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldelin.myapplication.R;
import com.meldelin.myapplication.screens.Dashboard;

// The dashboard's buttons: 0 select server, 1 connect, 2 disconnect, 3 the busy (connecting) button.
public class ViewClickListener implements View.OnClickListener {

    public final Dashboard dashboard;
    public final int type;

    public ViewClickListener(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        if (type == 0) {
            openServerList();
        } else if (type == 1) {
            // SERVER_NAME must be non-null here, since isEmpty is called on it.
            if (Dashboard.SERVER_NAME.isEmpty()) {
                dashboard.showToast("Please select a server");
                openServerList();
                return;
            }
            // The consent intent is null once the user has allowed the VPN
            Intent[] intents = {VpnService.prepare(dashboard.requireContext())};
            new TaskRunnable(27, dashboard, intents).run();
        } else if (type == 2) {
            dashboard.showDisconnectDialog();
        } else {
            dashboard.showToast("Connecting, please wait");
        }
    }

    final void openServerList() {
        BottomNavigationView nav = dashboard.requireActivity().findViewById(R.id.bottom_navigation);
        // Setting the selected item fires the bottom navigation's listener, so the server screen
        // opens the same way as a tap.
        nav.setSelectedItemId(R.id.nav_servers);
    }
}
