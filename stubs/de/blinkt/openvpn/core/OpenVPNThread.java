// Stand-in for the OpenVPN engine's worker thread (an engine that can't run here).
package de.blinkt.openvpn.core;

public class OpenVPNThread {

    public static void stop() {
        // Dropping the handler's callbacks also cancels a CONNECTED update that startVpn has not
        // yet delivered.
        VpnStatus.handler.removeCallbacksAndMessages(null);
        if (VpnStatus.context != null) VpnStatus.update(VpnStatus.context, "NOPROCESS");
    }
}
