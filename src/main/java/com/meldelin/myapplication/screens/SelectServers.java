/*
 * Builds one text row per registry entry. A tap runs select, which replaces the Auto entry with
 * bestServer's pick, then refuses locked servers and premium servers for users without access. The
 * chosen server's fields are copied into Dashboard's static fields and, when remember is on, into
 * preferences. The activity is then notified and switches to the dashboard. The activity must be a
 * CommonActivity that also implements ServerSelectionListener.
 */
package com.meldelin.myapplication.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.meldelin.myapplication.helpers.Helpers;
import com.meldelin.myapplication.helpers.ServerRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

import premium.PremiumChecker;

import listeners.ServerSelectionListener;

// The server list: picking a server makes it the dashboard's.
public class SelectServers extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        ArrayList<String> rows = new ArrayList<>();
        for (HashMap<String, String> server : ServerRegistry.arrayList) {
            // A missing field shows as the text "null", since string concatenation does that.
            rows.add(server.get("serverName") + "\n" + server.get("server_location")
                    + ("1".equals(server.get("isPaid")) ? "  (Premium)" : ""));
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        // The row position indexes the registry directly, which relies on the rows having been
        // built from it in the same order.
        list.setOnItemClickListener((parent, row, position, id) -> select(ServerRegistry.arrayList.get(position)));
        return list;
    }

    public final void select(HashMap<String, String> server) {
        // bestServer returns null when no free, unlocked server exists, which the next check
        // reports.
        if ("AUTO_CONNECT".equals(server.get("config"))) server = bestServer();
        if (server == null) {
            toast("No server available");
            return;
        }
        // Only the exact string "true" locks a server. The panel's locked_message is shown when
        // present.
        if ("true".equals(server.get("locked"))) {
            String message = server.get("locked_message");
            toast(message == null ? "This server is locked" : message);
            return;
        }
        CommonActivity activity = (CommonActivity) requireActivity();
        // The premium check runs only for entries whose isPaid is "1". Those without access are
        // sent to the premium screen.
        if ("1".equals(server.get("isPaid")) && !PremiumChecker.checkPremiumAccess(activity)) {
            toast("This server needs Premium");
            activity.navigateToPremiumOrBkashFragment();
            return;
        }
        Dashboard.SERVER_NAME = server.get("serverName");
        Dashboard.SERVER_LOCATION = server.get("server_location");
        Dashboard.SERVER_FLAG_LINK = server.get("ImageLINK");
        Dashboard.SELECTED_PROTOCOL = server.get("protocol");
        Dashboard.USERNAME = server.get("username");
        Dashboard.PASSWORD = server.get("password");
        // Any protocol other than "ovpn" stores its config as V2Ray's. The other config field
        // keeps whatever it already held.
        if ("ovpn".equals(Dashboard.SELECTED_PROTOCOL)) Dashboard.OVPN_CONFIG = server.get("config");
        else Dashboard.V2RAY_CONFIG = server.get("config");
        // A fresh set per pick keeps the previous server's apps from carrying over.
        Dashboard.SERVER_ALLOWED_APPS = new HashSet<>();
        try {
            // A missing list ends in NullPointerException and leaves the set empty. A malformed
            // one keeps the entries read before the error.
            JSONArray allowed = new JSONArray(server.get("allowed_package"));
            for (int i = 0; i < allowed.length(); i++) Dashboard.SERVER_ALLOWED_APPS.add(allowed.getString(i));
        } catch (JSONException | NullPointerException e) {
            e.getMessage();
        }
        // The dashboard shows the remembered server when it comes back, so the pick is remembered first
        Helpers helpers = new Helpers(activity);
        if (helpers.getBoolean("isRememberServerOn")) {
            helpers.putString("name", Dashboard.SERVER_NAME);
            helpers.putString("flag", Dashboard.SERVER_FLAG_LINK);
            helpers.putString("location", Dashboard.SERVER_LOCATION);
            helpers.putString("protocol", Dashboard.SELECTED_PROTOCOL);
            // Both config fields are stored: the one this pick set, and the other as it stood.
            helpers.putSecureString("config", Dashboard.V2RAY_CONFIG);
            helpers.putSecureString("ovpn_config", Dashboard.OVPN_CONFIG);
            helpers.putSecureString("username", Dashboard.USERNAME);
            helpers.putSecureString("password", Dashboard.PASSWORD);
        }
        ((ServerSelectionListener) activity).onServerSelected();
        activity.navigateToDashboard();
    }

    // Auto Select: the first free, open server, one marked "auto" first
    final HashMap<String, String> bestServer() {
        // Skips the Auto entry, locked entries and paid entries. It keeps the first eligible
        // server and replaces it only once, with the first one marked auto. For example, with
        // [Auto, A, B paid, C auto, D auto], A is taken, C replaces it, and D is ignored because C
        // is already auto, so C is returned.
        HashMap<String, String> best = null;
        for (HashMap<String, String> server : ServerRegistry.arrayList) {
            if ("AUTO_CONNECT".equals(server.get("config")) || "true".equals(server.get("locked"))
                    || "1".equals(server.get("isPaid"))) continue;
            if (best == null || "1".equals(server.get("auto")) && !"1".equals(best.get("auto"))) best = server;
        }
        return best;
    }

    final void toast(String message) {
        // requireContext throws if the fragment is no longer attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
