/*
 * Builds an EncryptedPayload from the reply's encrypted_data, iv and tag fields and asks
 * MainActivity to decrypt and load it for deviceId. Type 0 only caches a successful load to
 * preferences and reports nothing either way. Other types report the load's outcome to callback.
 */
package listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldelin.myapplication.helpers.EncryptedPayload;
import com.meldelin.myapplication.helpers.ServerFetchCallback;
import com.meldelin.myapplication.screens.MainActivity;

import org.json.JSONObject;

// The encrypted server list: 0 the early request (only loads), 1 the launch's request, 2 its error.
public class ServerResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

    public final MainActivity activity;
    public final ServerFetchCallback callback;
    public final String deviceId;
    public final int type;

    public ServerResponseListener(MainActivity activity, ServerFetchCallback callback, String deviceId, int type) {
        this.activity = activity;
        this.callback = callback;
        this.deviceId = deviceId;
        this.type = type;
    }

    @Override
    public void onResponse(JSONObject response) {
        EncryptedPayload payload = new EncryptedPayload(response.optString("encrypted_data"),
                response.optString("iv"), response.optString("tag"));
        boolean loaded = activity.loadEncryptedServers(payload, deviceId);
        // For type 0, a failed load changes nothing, and the launch's own request reports the
        // result.
        if (type == 0) {
            if (loaded) activity.helpers.saveServersToSharedPreferences();
        } else if (loaded) {
            callback.onServersLoaded();
        } else {
            callback.onServersFailed();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // This path does not check type, so a network error on the early request also reaches
        // onServersFailed.
        callback.onServersFailed();
    }
}
