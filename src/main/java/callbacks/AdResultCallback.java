/*
 * Ends a connect-ad request on the dashboard and, when a consent intent is pending, starts the VPN
 * request.
 */
package callbacks;

import android.content.Intent;

import com.meldelin.myapplication.screens.Dashboard;

// The connect ad has finished (shown or not): the VPN consent still pending in intents[0] comes next.
public class AdResultCallback {

    public final Dashboard dashboard;
    public final Intent[] intents;
    public final int type;

    public AdResultCallback(Dashboard dashboard, Intent[] intents, int type) {
        this.dashboard = dashboard;
        this.intents = intents;
        this.type = type;
    }

    public final void onResult(boolean shown) {
        // shown and type are not read; every result clears the flag the dashboard set before
        // asking for the ad.
        dashboard.adsLoadRequested = false;
        if (intents[0] != null) dashboard.requestVpnAndConnect();
    }
}
