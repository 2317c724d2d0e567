// Stand-in for the V2Ray core's connection states.
package states;

public enum V2rayConnectionState {
    V2RAY_CONNECTED, V2RAY_CONNECTING, V2RAY_DISCONNECTED
}
