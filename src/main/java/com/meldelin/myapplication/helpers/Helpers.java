/*
 * Wraps two private preference files: "app_prefs" for plain settings and "secure_prefs" for
 * credentials, configs and the cached server list. The typed getters return "", 0 or false for
 * absent keys, so callers test emptiness instead of null. The registry cache round-trips
 * ServerRegistry.arrayList as a JSON array of string maps. clearServerSelection removes, from both
 * files, the keys that SelectServers writes when a server is remembered.
 */
package com.meldelin.myapplication.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.meldelin.myapplication.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// App preferences and small shared chores of the screens.
public class Helpers {

    public final Context context;
    public final SharedPreferences prefs;
    // Credentials and configs are kept apart, in a file of their own
    public final SharedPreferences securePrefs;

    public Helpers(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        securePrefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Android applies a theme only to views inflated after this call, so it has to run before the
     * activity sets its content view.
     */
    public final void setTheme() {
        context.setTheme(R.style.AppTheme);
    }

    public final void firebaseAnalyticsEvent() {
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
    }

    /**
     * A missing connectivity service or no active network both count as offline.
     */
    public final boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // The registry as JSON, so the last good list can stand in when the panel fails
    public final void saveServersToSharedPreferences() {
        // Each entry becomes one JSON object, and the whole list is stored as a single string
        // under "servers". An empty registry is saved as "[]", and restoring that later empties
        // the registry.
        JSONArray servers = new JSONArray();
        for (HashMap<String, String> server : ServerRegistry.arrayList) servers.put(new JSONObject(server));
        putSecureString("servers", servers.toString());
    }

    public final void retrieveServersFromSharedPreferences() {
        String saved = getSecureString("servers");
        // When nothing was ever saved, the registry is left as it is.
        if (saved.isEmpty()) return;
        try {
            JSONArray servers = new JSONArray(saved);
            // The registry is cleared only after the saved text parses as an array. An error on a
            // later entry leaves the entries read before it.
            ServerRegistry.arrayList.clear();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                for (Iterator<String> keys = server.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values come back through getString, so every field is restored as a string.
                    map.put(key, server.getString(key));
                }
                ServerRegistry.arrayList.add(map);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public final void putString(String key, String value) {
        // apply() writes asynchronously, so the value is readable at once from this
        // SharedPreferences object but may not be on disk yet.
        prefs.edit().putString(key, value).apply();
    }

    public final String getString(String key) {
        return prefs.getString(key, "");
    }

    public final void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public final int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public final void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public final boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public final void putSecureString(String key, String value) {
        securePrefs.edit().putString(key, value).apply();
    }

    public final String getSecureString(String key) {
        return securePrefs.getString(key, "");
    }

    public final void clearServerSelection() {
        // Each file needs its own editor and apply(), and the two writes are separate.
        prefs.edit().remove("name").remove("flag").remove("location").remove("protocol").apply();
        securePrefs.edit().remove("config").remove("ovpn_config").remove("username").remove("password").apply();
    }
}
