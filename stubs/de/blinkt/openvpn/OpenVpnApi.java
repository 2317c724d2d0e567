// Stand-in for the OpenVPN engine's entry point (an engine that can't run here).
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.VpnStatus;

public class OpenVpnApi {

    // A config with no "remote" line names no server and is refused
    public static void startVpn(Context context, String config, String name, String username, String password)
            throws RemoteException {
        if (!("\n" + config).contains("\nremote ")) throw new RemoteException("no remote in the config");
        VpnStatus.profile = config;
        VpnStatus.update(context, "CONNECTING");
        // No tunnel is made: CONNECTING is reported at once, then CONNECTED half a second later on
        // the main looper, for any config with a remote line.
        VpnStatus.handler.postDelayed(() -> VpnStatus.update(context, "CONNECTED"), 500);
    }
}
