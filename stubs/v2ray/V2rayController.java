// Stand-in for the V2Ray core (an engine that can't run here): keeps the connection state and sends the
// "V2RAY_CONNECTION_INFO" reports the app listens for, with the device's traffic since the start.
package v2ray;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONObject;

import states.V2rayConnectionState;

/**
 * Unlike the V2Ray core, which runs a proxy with the config, this starts no tunnel and ignores
 * remark and blockedApps: it only checks for an outbound, reports connecting, then reports
 * connected after 500 ms and every second until StopV2ray.
 */
public class V2rayController {

    static V2rayConnectionState state = V2rayConnectionState.V2RAY_DISCONNECTED;
    static Context context;
    static long startTx, startRx;
    static final Handler handler = new Handler(Looper.getMainLooper());

    // A config without an outbound can't start and is refused
    public static void StartV2ray(Context ctx, String remark, String config, ArrayList<String> blockedApps) {
        context = ctx.getApplicationContext();
        try {
            if (new JSONObject(config).getJSONArray("outbounds").length() == 0) throw new Exception("no outbound");
        } catch (Exception e) {
            report(V2rayConnectionState.V2RAY_DISCONNECTED);
            return;
        }
        startTx = TrafficStats.getTotalTxBytes();
        startRx = TrafficStats.getTotalRxBytes();
        report(V2rayConnectionState.V2RAY_CONNECTING);
        handler.postDelayed(V2rayController::tick, 500);
    }

    static void tick() {
        report(V2rayConnectionState.V2RAY_CONNECTED);
        handler.postDelayed(V2rayController::tick, 1000);
    }

    public static void StopV2ray(Context ctx) {
        handler.removeCallbacksAndMessages(null);
        context = ctx.getApplicationContext();
        report(V2rayConnectionState.V2RAY_DISCONNECTED);
    }

    public static V2rayConnectionState getConnectionState() {
        return state;
    }

    static void report(V2rayConnectionState newState) {
        state = newState;
        context.sendBroadcast(new Intent("V2RAY_CONNECTION_INFO").setPackage(context.getPackageName())
                .putExtra("STATE", newState)
                .putExtra("UPLOAD_TRAFFIC", TrafficStats.getTotalTxBytes() - startTx)
                .putExtra("DOWNLOAD_TRAFFIC", TrafficStats.getTotalRxBytes() - startRx));
    }
}
