/*
 * One class serves several of MainActivity's startup hooks, and type picks its role: the splash
 * condition, a Volley success listener or a Volley error listener. Success replies store results
 * through helpers (country flag, premium status, update record) or pass app info and settings to
 * the activity. Error replies choose a fallback: cached servers, the remote-settings fetch,
 * startup, or the server-failure path. A type with no case in a switch does nothing.
 */
package listeners;

import androidx.core.splashscreen.SplashScreen;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldelin.myapplication.helpers.ServerFetchCallback;
import com.meldelin.myapplication.helpers.ServerRegistry;
import com.meldelin.myapplication.screens.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// MainActivity's splash condition (0) and the answers of its requests: 1 server list error,
// 2/3 ip-api, 4/5 app info, 6/7 user status, 8/9 remote settings (odd = error).
public class MainListener implements SplashScreen.KeepOnScreenCondition, Response.Listener<JSONObject>,
        Response.ErrorListener {

    public final MainActivity activity;
    public final int type;

    public MainListener(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    // The splash stays while the startup data is loading
    @Override
    public boolean shouldKeepOnScreen() {
        // The splash holds only once the user fetch has started, while no navigation is pending
        // and the server registry is still empty. The first loaded server lets it go.
        return activity.userFetchStarted && !activity.navigationPending && ServerRegistry.arrayList.isEmpty();
    }

    @Override
    public void onResponse(JSONObject response) {
        switch (type) {
            case 2:
                // Stores 1 only when the country code is exactly "BD"; any other code, or a
                // missing field, stores 0.
                activity.helpers.putInt("isBangladeshi", "BD".equals(response.optString("countryCode")) ? 1 : 0);
                break;
            case 4:
            case 8:
                // The update record is saved before the reply is parsed, so a malformed reply
                // still leaves it stored.
                keepUpdateSetting(response);
                try {
                    if (type == 4) MainActivity.applyServerResponse(activity, response);
                    else activity.applyConfig(response);
                } catch (JSONException e) {
                    // A malformed part leaves the rest as it was; the launch goes on to the servers
                    activity.loadAds();
                }
                break;
            case 6:
                activity.helpers.putBoolean("isPremium", "premium".equals(response.optString("user_status")));
                // Startup runs whether the status is premium or not. Error case 7 runs the same
                // startup, so a failed status request does not stop the launch.
                startup();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        switch (type) {
            case 1:
                // Cached servers are read only when nothing is loaded yet, so a list that is
                // already in the registry stays as it is.
                if (ServerRegistry.arrayList.isEmpty()) activity.helpers.retrieveServersFromSharedPreferences();
                break;
            case 5:
                // A failed app-info request still moves on to the remote settings.
                activity.fetchRemoteSettings();
                break;
            case 7:
                startup();
                break;
            case 9:
                new ServerFetchCallback(activity).onServersFailed();
                break;
        }
    }

    /**
     * Shared by the success and failure paths of the user-status request: startup tasks run first,
     * then billing setup.
     */
    final void startup() {
        activity.startupTasks();
        activity.initBilling();
    }

    // The update check runs once the servers are in (ServerFetchCallback)
    final void keepUpdateSetting(JSONObject response) {
        JSONArray updates = response.optJSONArray("app_update");
        // Only the first element of app_update is kept. If the array is missing or its first
        // element is not an object, an empty string is stored in place of an older record.
        JSONObject update = updates == null ? null : updates.optJSONObject(0);
        activity.helpers.putString("app_update", update == null ? "" : update.toString());
    }
}
