/*
 * Reads, writes and wipes one connection record in the connection_state preferences file.
 * saveState always marks the record connected. getState fills a ConnectionState, using false and
 * empty-string defaults for keys that are absent. clearState removes every key, so the next
 * getState reports not connected.
 */
package com.meldelin.myapplication.helpers;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the live connection across app restarts.
public class ConnectionStateStore {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("connection_state", Context.MODE_PRIVATE);
    }

    public static ConnectionState getState(Context context) {
        SharedPreferences p = prefs(context);
        ConnectionState state = new ConnectionState();
        state.isConnected = p.getBoolean("isConnected", false);
        state.protocol = p.getString("protocol", "");
        state.serverName = p.getString("serverName", "");
        state.location = p.getString("location", "");
        state.flag = p.getString("flag", "");
        state.config = p.getString("config", "");
        state.username = p.getString("username", "");
        state.password = p.getString("password", "");
        return state;
    }

    public static void saveState(Context context, String protocol, String serverName, String location,
                                 String flag, String config, String username, String password) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(context).edit().putBoolean("isConnected", true).putString("protocol", protocol)
                .putString("serverName", serverName).putString("location", location).putString("flag", flag)
                .putString("config", config).putString("username", username).putString("password", password)
                .apply();
    }

    public static void clearState(Context context) {
        // clear removes all keys in this file, not just the ones saveState sets.
        prefs(context).edit().clear().apply();
    }
}
