/*
 * Sends GET requests for the panel's JSON and hands each answer, or null on any error, to a
 * Callback. The settings address ends with the app_api string plus .php, and the tunnel-apps
 * address is fixed.
 */
package com.meldelin.myapplication.helpers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.meldelin.myapplication.R;

import org.json.JSONObject;

// Fetches the app settings and the always-tunnelled apps from the panel.
public class AppSettingsFetcher {

    // Told the panel's answer, or null when the request failed
    public interface Callback {
        void onResult(JSONObject response);
    }

    public final Context context;

    public AppSettingsFetcher(Context context) {
        this.context = context;
    }

    public final void fetchAppSettings(Callback callback) {
        fetch("https://vpnpanel.example/avpn/new-api/" + context.getString(R.string.app_api) + ".php", callback);
    }

    public final void fetchTunnelApps(Callback callback) {
        fetch("https://vpnpanel.example/avpn/new-api/tunnel_apps.php", callback);
    }

    final void fetch(String url, Callback callback) {
        // A new Volley queue is made for each call, and Volley delivers both outcomes on the main
        // thread.
        Volley.newRequestQueue(context).add(new JsonObjectRequest(Request.Method.GET, url, null,
                callback::onResult, error -> callback.onResult(null)));
    }
}
