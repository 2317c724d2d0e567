/*
 * onResult stores the panel's "apps" list as the always-tunnelled set in "SplitTunnelingPrefs".
 * onLoaded records whether the ads finished preloading.
 */
package dashboard;

import android.content.Context;

import com.meldelin.myapplication.helpers.AppSettingsFetcher;
import com.meldelin.myapplication.screens.Dashboard;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// 0 the panel's always-tunnelled apps; 1 and 2 the connect and interstitial ads' preloads.
public class LoadCallback implements AppSettingsFetcher.Callback {

    public final Dashboard dashboard;
    public final int type;

    public LoadCallback(Dashboard dashboard, int type) {
        this.dashboard = dashboard;
        this.type = type;
    }

    @Override
    public void onResult(JSONObject response) {
        JSONArray apps = response == null ? null : response.optJSONArray("apps");
        // A null response, a missing array or a detached fragment changes nothing. The getContext
        // check keeps requireContext below from throwing.
        if (apps == null || dashboard.getContext() == null) return;
        Set<String> packages = new HashSet<>();
        // optString turns non-string elements into text, and duplicates collapse in the set.
        for (int i = 0; i < apps.length(); i++) packages.add(apps.optString(i));
        // The whole set is replaced, so apps the panel no longer lists are dropped.
        dashboard.requireContext().getSharedPreferences("SplitTunnelingPrefs", Context.MODE_PRIVATE)
                .edit().putStringSet("alwaysTunneledApps", packages).apply();
    }

    public final void onLoaded(boolean loaded) {
        dashboard.adsPreloaded = loaded;
    }
}
