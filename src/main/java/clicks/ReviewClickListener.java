/*
 * Sends a tap to the dashboard's openUrl with the store page URI for this app's package.
 */
package clicks;

import android.view.View;

import com.meldelin.myapplication.screens.Dashboard;

// The review button: the app's store page.
public class ReviewClickListener implements View.OnClickListener {

    public final Dashboard dashboard;
    public final int type;

    public ReviewClickListener(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        // type is stored but not read here.
        dashboard.openUrl("market://details?id=" + dashboard.requireContext().getPackageName());
    }
}
