/*
 * Public fields only; getState fills every one, using empty strings for anything never saved.
 */
package com.meldelin.myapplication.helpers;

// A saved VPN connection, as ConnectionStateStore keeps it.
public class ConnectionState {
    public boolean isConnected;
    public String config, serverName, location, flag, protocol, username, password;
}
