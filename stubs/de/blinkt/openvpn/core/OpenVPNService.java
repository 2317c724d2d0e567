// Stand-in for the OpenVPN engine's service (an engine that can't run here); the app only creates it.
package de.blinkt.openvpn.core;

/**
 * Unlike the engine's service, which is a VpnService, this is a plain class with no methods.
 */
public class OpenVPNService {
}
