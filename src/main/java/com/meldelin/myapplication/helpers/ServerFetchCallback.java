/*
 * One of the two entry points runs when the server-list fetch ends. Success caches the fresh
 * registry; failure restores the last cached one. Both then continue the launch through proceed,
 * which either hands the stored "app_update" JSON to MainActivity.checkForceUpdate or calls
 * continueLaunch.
 */
package com.meldelin.myapplication.helpers;

import com.meldelin.myapplication.screens.MainActivity;

import org.json.JSONObject;

// The end of the server-list fetch: keep or fall back to the cached list, then go on with the launch.
public class ServerFetchCallback {

    public final MainActivity activity;

    public ServerFetchCallback(MainActivity activity) {
        this.activity = activity;
    }

    public final void onServersLoaded() {
        // The list is saved only after a successful load, so a failed fetch never overwrites the
        // last good cache.
        activity.helpers.saveServersToSharedPreferences();
        proceed();
    }

    public final void onServersFailed() {
        activity.helpers.retrieveServersFromSharedPreferences();
        proceed();
    }

    // The update check the panel sent decides the next screen; without one the launch goes on
    final void proceed() {
        String update = activity.helpers.getString("app_update");
        try {
            if (!update.isEmpty()) {
                // The try also covers this call, so an exception from checkForceUpdate, like
                // unparsable JSON, falls through to continueLaunch.
                activity.checkForceUpdate(new JSONObject(update));
                return;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        activity.continueLaunch();
    }
}
