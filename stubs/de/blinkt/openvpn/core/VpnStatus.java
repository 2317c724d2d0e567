// Stand-in for the OpenVPN engine's status (an engine that can't run here): keeps the state and sends the
// local "connectionState" broadcast the app listens for.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class VpnStatus {

    public static String state = "NOPROCESS";
    // The config the engine was last started with
    public static String profile;
    static Context context;
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void initLogCache(File cacheDir) {
        // No engine log is written here
    }

    public static boolean isVPNActive() {
        return "CONNECTED".equals(state);
    }

    public static void update(Context ctx, String newState) {
        // The application context is kept so that OpenVPNThread.stop can broadcast NOPROCESS later
        // without a context of its own.
        context = ctx.getApplicationContext();
        state = newState;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connectionState").putExtra("state", newState));
    }
}
