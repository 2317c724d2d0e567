/*
 * Decides whether a back press on the dashboard is consumed, based on whether the process button
 * is visible.
 */
package app;

import android.view.View;

import com.meldelin.myapplication.R;
import com.meldelin.myapplication.screens.Dashboard;

// Back on the dashboard is held while a connection is being made.
public class BackPressHandler {

    public final Dashboard dashboard;
    public final View view;

    public BackPressHandler(Dashboard dashboard, View view) {
        this.dashboard = dashboard;
        this.view = view;
    }

    public final boolean onBackPressed() {
        // Returning false lets the default back handling run; returning true swallows the press
        // after the toast.
        if (view.findViewById(R.id.process_btn).getVisibility() != View.VISIBLE) return false;
        dashboard.showToast("Connecting, please wait");
        return true;
    }
}
