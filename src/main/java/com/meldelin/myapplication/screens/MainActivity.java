/*
 * The launch screen. It keeps the splash screen up while a MainListener condition holds and logs a
 * launch event. It then either restores a saved VPN connection and jumps straight on, or sets up
 * the layout, checks connectivity and starts a chain of Volley requests whose listeners call back
 * into the public methods here. Responses are parsed into ServerRegistry.arrayList, the static ad
 * unit IDs, preferences written through Helpers, and the in-memory popup and slide ad data, and
 * loadAds then starts ad loading. Every route onward goes through openCommonActivity or
 * openDashboard, which share the navigationPending flag so that at most one of them starts the
 * next screen per instance.
 */
package com.meldelin.myapplication.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import ads.AdInitializer;
import ads.AdManager;

import com.android.billingclient.api.BillingClient;

import callbacks.PermissionResultCallback;

import com.android.billingclient.api.Purchase;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meldelin.myapplication.R;
import com.meldelin.myapplication.helpers.AppCacheCleaner;
import com.meldelin.myapplication.helpers.AppInfo;
import com.meldelin.myapplication.helpers.AppSettingsFetcher;
import com.meldelin.myapplication.helpers.ConnectionState;
import com.meldelin.myapplication.helpers.ConnectionStateStore;
import com.meldelin.myapplication.helpers.EncryptedPayload;
import com.meldelin.myapplication.helpers.Helpers;
import com.meldelin.myapplication.helpers.NativeSecurity;
import com.meldelin.myapplication.helpers.PurchaseSyncer;
import com.meldelin.myapplication.helpers.SecureDecrypt;
import com.meldelin.myapplication.helpers.ServerFetchCallback;
import com.meldelin.myapplication.helpers.ServerRegistry;

import dialogs.DialogClickListener;

import events.WindowInsetsListener;

import java.util.ArrayList;
import java.util.HashMap;

import listeners.ActivityCallback;
import listeners.DialogCallback;
import listeners.MainListener;
import listeners.ServerResponseListener;
import listeners.UpdateClickListener;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.AdLoadTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Ad unit IDs are filled by saveAdConfig from the server's ads object, and hold an empty
     * string when a key is absent, because optString defaults to "". Being static, they can be
     * read without a reference to this activity.
     */
    public static String BANNER_AD_ID;
    public static String INTERSTITIAL_AD_ID;
    public static String APP_OPEN_AD_ID;
    public static String REWARDED_AD_ID;
    /**
     * Set by openCommonActivity and openDashboard before they start the next screen, so repeated
     * callbacks cannot open it twice. It is reset to false only when starting that activity
     * throws.
     */
    public boolean navigationPending = false;
    /**
     * Set by fetchUserStatus before its request is queued, so the user-status request is made at
     * most once per activity instance.
     */
    public boolean userFetchStarted = false;

    public FirebaseAnalytics analytics ;
    /**
     * Stays null until saveCustomPopupAd runs. openCommonActivity passes it as an intent extra, so
     * the extra is null when no popup ad was received.
     */
    public HashMap<String, String> adPopupData;
    /**
     * Final, so it is cleared and refilled in place by saveSlideViewAds rather than replaced.
     */
    public final ArrayList<HashMap<String, String>> slideViewAds = new ArrayList<>();
    public Helpers helpers;

    /**
     * Created in initBilling and closed in onDestroy. It is null until initBilling is called.
     */
    public BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The splash screen is installed before super.onCreate, as the AndroidX splash API
        // requires. MainListener mode 0 supplies the condition that keeps it visible.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(new MainListener(this, 0));

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // The same literal is used again in startupTasks.
        String appVersion = "63.3";

        // Simple event logging
        Bundle params = new Bundle();
        params.putString("app_version", appVersion);
        analytics.logEvent("app_launched", params);

        // A saved active connection restores the Dashboard fields and goes straight there. This
        // skips the layout, the helpers setup and the internet check, so onCreate leaves helpers
        // null on this path.
        ConnectionState saved = ConnectionStateStore.getState(this);
        if (saved.isConnected) {
            // The saved connection fields are copied into Dashboard's static fields before
            // openDashboard runs, so they are in place when the next screen starts.
            Dashboard.V2RAY_CONFIG      = saved.config;
            Dashboard.SERVER_NAME       = saved.serverName;
            Dashboard.SERVER_LOCATION   = saved.location;
            Dashboard.SERVER_FLAG_LINK  = saved.flag;
            Dashboard.SELECTED_PROTOCOL = saved.protocol;
            Dashboard.USERNAME          = saved.username;
            Dashboard.PASSWORD          = saved.password;
            openDashboard();
            return;
        }

        // The theme is applied before setContentView, because Android styles views when they are
        // inflated. helpers must also exist before checkInternet, which dereferences it.
        helpers = new Helpers(this);
        helpers.setTheme();
        setContentView(R.layout.activity_main);

        helpers.firebaseAnalyticsEvent();

        // Store current package name
        AppInfo.packageName = getPackageName();

        // On a fresh instance the flag is false, so this reaches checkInternet. The guard stops a
        // second user fetch if one has already started.
        if (!userFetchStarted) checkInternet();
    }

// ══════════════════════════════════════════════════════════════════════
// BILLING SETUP
// ══════════════════════════════════════════════════════════════════════

    public final void initBilling() {
        // setListener takes the purchases-updated listener, here a WindowInsetsListener in mode
        // 28. enablePendingPurchases is required by the billing library before build.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new WindowInsetsListener(28))
                .build();
        // The connection is asynchronous. ActivityCallback receives the setup result, so
        // billingClient is not ready for queries until that callback fires.
        billingClient.startConnection(new ActivityCallback(this));
    }

    /**
     * The product ID defaults to the billing_monthly01 string resource and is replaced by the
     * purchase's first product when its list is non-empty. For example, products [p1, p2] give p1,
     * and an empty list keeps the resource value.
     */
    public static void syncPurchase(MainActivity activity, Purchase purchase, PurchaseSyncer syncer) {
        String productId = activity.getString(R.string.billing_monthly01);
        if (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) {
            productId = purchase.getProducts().get(0);
        }
        syncer.syncExistingPurchase(purchase, productId, new PermissionResultCallback(7, activity, productId));
    }

    // ══════════════════════════════════════════════════════════════════════
// CLEANUP
// ══════════════════════════════════════════════════════════════════════

    @Override public void onDestroy() {
        super.onDestroy();
        // endConnection is called only when the client was built and is connected, so an activity
        // that never called initBilling skips it.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
    }

    /**
     * Handles the main config response in a fixed order: make sure helpers exists, load servers,
     * maybe request a fresh server list, save each optional section, then call loadAds. Each
     * section runs only if its key is present. A present key with the wrong type throws
     * JSONException, which skips every later step, including loadAds.
     */
    public static void applyServerResponse(MainActivity activity, JSONObject response) throws JSONException {
        // The save methods below dereference helpers, and the saved-connection path in onCreate
        // leaves it null, so it is created here first.
        if (activity.helpers == null) {
            activity.helpers = new Helpers(activity);
        }

        if (response.has("vpn_servers")) {
            activity.loadServers(response.getJSONArray("vpn_servers"));
        }

        // ANDROID_ID is appended to the URL as-is, without encoding.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serverApiUrl = "https://vpnpanel.example/avpn/server-api/get_servers.php?device_id=" + deviceId;
        ServerFetchCallback fetchCallback = new ServerFetchCallback(activity);

        // The server list is only requested when the native security check passes
        boolean securityPassed = false;
        // The inner catch turns a throwing status call into a failed check. describeStatus runs
        // only when the library is ready and the status is non-zero. The outer catch covers a
        // throw from isLibraryReady or describeStatus and leaves the check failed.
        try {
            if (SecureDecrypt.isLibraryReady()) {
                try {
                    securityPassed = NativeSecurity.getSecurityStatus() == 0;
                } catch (Throwable ignored) {
                }
                if (!securityPassed) {
                    NativeSecurity.describeStatus();
                }
            }
        } catch (Throwable t) {
            securityPassed = false;
        }

        if (securityPassed) {
            // Success goes to ServerResponseListener in mode 0 and errors to MainListener in mode
            // 1. fetchServerList wires the same request to different listener modes.
            Request<JSONObject> serverRequest = new JsonObjectRequest(Request.Method.GET, serverApiUrl, null,
                new ServerResponseListener(activity, fetchCallback, deviceId, 0),
                new MainListener(activity, 1));
            // Caching is off so each call reaches the server. The policy sets an 8000 ms timeout
            // with 0 retries, so there is a single attempt.
            serverRequest.setShouldCache(false);
            serverRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // A new RequestQueue is created for each call here, as it is in every request method
            // in this class.
            Volley.newRequestQueue(activity).add(serverRequest);
        }

        if (response.has("ads")) {
            JSONArray ads = response.getJSONArray("ads");
            // Only the first element of the ads array is used. An empty array leaves the ad IDs
            // and their statuses unchanged.
            if (ads.length() > 0) activity.saveAdConfig(ads.getJSONObject(0));
        }

        if (response.has("other_info")) {
            JSONArray otherInfo = response.getJSONArray("other_info");
            if (otherInfo.length() > 0) activity.saveOtherInfo(otherInfo.getJSONObject(0));
        }

        if (response.has("subscription_banner")) {
            activity.saveSubscriptionBanner(response.getJSONArray("subscription_banner"));
        }

        if (response.has("custom_slideview_ads")) {
            activity.saveSlideViewAds(response.getJSONArray("custom_slideview_ads"));
        }

        if (response.has("custom_popup_ads")) {
            JSONArray popupAds = response.getJSONArray("custom_popup_ads");
            if (popupAds.length() > 0) activity.saveCustomPopupAd(popupAds.getJSONObject(0));
        }

        // This runs even when none of the ad keys were present.
        activity.loadAds();
    }

    // ══════════════════════════════════════════════════════════════════════
// AD CONFIG (from server response)
// ══════════════════════════════════════════════════════════════════════

    public final void saveAdConfig(JSONObject ads) {
        // Only the status flags are persisted here, and each defaults to 0 when missing or not
        // numeric. The IDs live only in the static fields. apply writes asynchronously.
        SharedPreferences prefs = getSharedPreferences("YourPreferenceFileName", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        BANNER_AD_ID        = ads.optString("Banner_ID");
        INTERSTITIAL_AD_ID  = ads.optString("Interstitial_ID");
        APP_OPEN_AD_ID      = ads.optString("AppOpen_ID");
        REWARDED_AD_ID      = ads.optString("Reward_ID");

        editor.putInt("Ads_Status",          ads.optInt("Ads_Status",          0));
        editor.putInt("Banner_Status",        ads.optInt("Banner_Status",       0));
        editor.putInt("Interstitial_Status",  ads.optInt("Interstitial_Status", 0));
        editor.putInt("AppOpen_Status",       ads.optInt("AppOpen_Status",      0));
        editor.putInt("Reward_Status",        ads.optInt("Reward_Status",       0));
        editor.apply();
    }

    public final void loadServers(JSONArray serversArray) {
        // Clearing first makes each call replace the list rather than append to it. The Auto
        // Select entry is added before any JSON is read, so it is always first, even when parsing
        // fails.
        ServerRegistry.arrayList.clear();
        try {
            // Auto Select sentinel
            HashMap<String, String> autoServer = new HashMap<>();
            autoServer.put("serverName",       "Auto Select");
            autoServer.put("server_location",  "Best Available Server");
            autoServer.put("ImageLINK",        "https://vpnpanel.example/flag/earth-grid.png");
            autoServer.put("config",           "AUTO_CONNECT");
            autoServer.put("isPaid",           "0");
            autoServer.put("protocol",         "v2ray");
            autoServer.put("username",         "");
            autoServer.put("password",         "");
            autoServer.put("locked",           "false");
            // Regular servers default this field to "0" when the server omits it.
            autoServer.put("auto",             "999");
            autoServer.put("gaming",           "0");
            autoServer.put("allowed_package",  "[]");
            ServerRegistry.arrayList.add(autoServer);

            // getString throws if Server_Name, Server_Location, flagURL, Premium_Status or
            // Protocol is missing or null. The outer catch then ends the loop, so servers parsed
            // before the bad entry stay in the list and later ones are dropped.
            for (int i = 0; i < serversArray.length(); i++) {
                JSONObject serverObject = serversArray.getJSONObject(i);
                HashMap<String, String> serverMap = new HashMap<>();

                // ── Locked flag ──────────────────────────────────────────
                boolean locked = serverObject.optBoolean("locked", false);

                // ── Config / Username / Password logic ───────────────────
                // Empty, "null" and "LOCKED" values are stored as an empty config.
                String rawVconfig  = serverObject.optString("Vconfig",  "");
                String rawPassword = serverObject.optString("Password", "");
                // The username is stored as received, without the cleanAppCache pass applied to
                // the config and password.
                String rawUsername = serverObject.optString("Username", "");

                // For example, "LOCKED", "null" or "" become "", while any other value such as
                // "abc" is stored as cleanAppCache("abc"). The password follows the same rule,
                // minus the "LOCKED" case.
                String vconfig  = (rawVconfig.isEmpty()  || rawVconfig.equals("null")  || rawVconfig.equals("LOCKED"))
                        ? "" : AppCacheCleaner.cleanAppCache(rawVconfig);
                String password = (rawPassword.isEmpty() || rawPassword.equals("null"))
                        ? "" : AppCacheCleaner.cleanAppCache(rawPassword);

                serverMap.put("serverName",      serverObject.getString("Server_Name"));
                serverMap.put("server_location", serverObject.getString("Server_Location"));
                serverMap.put("ImageLINK",       serverObject.getString("flagURL"));
                serverMap.put("config",          vconfig);
                serverMap.put("isPaid",          serverObject.getString("Premium_Status"));
                serverMap.put("protocol",        serverObject.getString("Protocol"));
                serverMap.put("username",        rawUsername);
                serverMap.put("password",        password);
                // Missing IDs become "0", so several servers can share that ID.
                serverMap.put("server_id",       serverObject.optString("id", "0"));
                serverMap.put("locked",          locked ? "true" : "false");
                serverMap.put("auto",            serverObject.optString("auto", "0"));
                serverMap.put("gaming",          serverObject.optString("gaming", "0"));

                // allowed_package — stored as a JSON array string, "[]" when absent
                try {
                    // optJSONArray returns null when the key is absent or holds a non-array value,
                    // such as a string, and both cases store "[]".
                    org.json.JSONArray allowedPkgArr = serverObject.optJSONArray("allowed_package");
                    serverMap.put("allowed_package",
                            allowedPkgArr != null ? allowedPkgArr.toString() : "[]");
                } catch (Exception ignored) {
                    serverMap.put("allowed_package", "[]");
                }

                // locked_message — only stored when the server sends one
                if (serverObject.has("message")) {
                    // getString throws here if "message" is present but JSON null, which ends the
                    // loop through the outer catch.
                    serverMap.put("locked_message", serverObject.getString("message"));
                }

                ServerRegistry.arrayList.add(serverMap);
            }

        } catch (Exception parseException) {
            parseException.getMessage();
            // After this toast the registry holds the Auto Select entry plus whatever servers were
            // added before the failure.
            Toast.makeText(this, "Error processing server data", Toast.LENGTH_SHORT).show();
        }
        // Helpers is created if it is still null, so callers that arrive without it find it set
        // afterwards.
        if (helpers == null) {
            helpers = new Helpers(this);
        }
    }



    // ══════════════════════════════════════════════════════════════════════
// FETCH APP INFO
// ══════════════════════════════════════════════════════════════════════


    public final void fetchAppInfo() {
        // The endpoint name comes from the app_api string resource. MainListener modes 4 and 5
        // take the success and error results.
        String serverSelector = getString(R.string.app_api);
        String realUrl = "https://vpnpanel.example/avpn/new-api/" + serverSelector + ".php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                realUrl,
                null,
                new MainListener(this, 4),
                new MainListener(this, 5)
        );

        Volley.newRequestQueue(this).add(jsonRequest);
    }



    // ══════════════════════════════════════════════════════════════════════
// CHECK INTERNET
// ══════════════════════════════════════════════════════════════════════

    public final void checkInternet() {
        // helpers must be non-null here, which holds on onCreate's normal path. DialogCallback
        // modes 0 and 1 back the Retry and Exit buttons.
        if (!helpers.isInternetConnected()) {
            showMessageDialog("No Internet Connection",
                    "Please check your internet connection and try again.",
                    "Retry", "Exit",
                    new DialogCallback(this, 0),
                    new DialogCallback(this, 1),
                    R.drawable.nointerneticon);
        } else {
            // fetchUserStatus returns immediately if a fetch has already started.
            fetchUserStatus();
        }
    }


    // ══════════════════════════════════════════════════════════════════════
// FETCH REMOTE SETTINGS
// ══════════════════════════════════════════════════════════════════════


    public final void fetchRemoteSettings() {
        // This builds the same URL as fetchAppInfo but routes the result to MainListener modes 8
        // and 9.
        String serverSelector = getString(R.string.app_api);
        String realUrl = "https://vpnpanel.example/avpn/new-api/" + serverSelector + ".php";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                realUrl,
                null,
                new MainListener(this, 8),
                new MainListener(this, 9)
        );

        Volley.newRequestQueue(this).add(jsonRequest);
    }

    // ══════════════════════════════════════════════════════════════════════
// FETCH SERVER LIST
// ══════════════════════════════════════════════════════════════════════

    public final void fetchServerList() {
        // Returns without any request or message when the library is not ready, when the status is
        // non-zero or its call throws, or when anything in the check throws.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String serverApiUrl = "https://vpnpanel.example/avpn/server-api/get_servers.php?device_id=" + deviceId;
        ServerFetchCallback fetchCallback = new ServerFetchCallback(this);

        // The server list is only requested when the native security check passes
        try {
            if (!SecureDecrypt.isLibraryReady())
                return;
            boolean statusOk = false;
            try {
                statusOk = NativeSecurity.getSecurityStatus() == 0;
            } catch (Throwable ignored) {
            }
            if (!statusOk) {
                NativeSecurity.describeStatus();
                return;
            }
        } catch (Throwable t) {
            return;
        }

        // Both success and error go to ServerResponseListener, in modes 1 and 2. It uses the same
        // no-cache, single-attempt, 8000 ms policy as applyServerResponse.
        Request<JSONObject> serverRequest = new JsonObjectRequest(Request.Method.GET, serverApiUrl, null,
            new ServerResponseListener(this, fetchCallback, deviceId, 1),
            new ServerResponseListener(this, fetchCallback, deviceId, 2));
        serverRequest.setShouldCache(false);
        serverRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(this).add(serverRequest);
    }

    /**
     * Runs the same section-by-section saves as the tail of applyServerResponse, but without
     * loading servers or creating helpers, so helpers must already be non-null. A type mismatch on
     * any present key throws and skips loadAds.
     */
    public final void applyConfig(JSONObject response) throws JSONException {
// Ads
        if (response.has("ads")) {
            JSONArray ads = response.getJSONArray("ads");
            if (ads.length() > 0) saveAdConfig(ads.getJSONObject(0));
        }
// Other info (bkash + bandwidth)
        if (response.has("other_info")) {
            JSONArray otherInfo = response.getJSONArray("other_info");
            if (otherInfo.length() > 0) saveOtherInfo(otherInfo.getJSONObject(0));
        }
// Subscription banner
        if (response.has("subscription_banner")) {
            saveSubscriptionBanner(response.getJSONArray("subscription_banner"));
        }
// Custom slide view ads
        if (response.has("custom_slideview_ads")) {
            saveSlideViewAds(response.getJSONArray("custom_slideview_ads"));
        }
// Custom popup ad — use first entry
        if (response.has("custom_popup_ads")) {
            JSONArray popupAds = response.getJSONArray("custom_popup_ads");
            if (popupAds.length() > 0) saveCustomPopupAd(popupAds.getJSONObject(0));
        }

        loadAds();
    }

    // ══════════════════════════════════════════════════════════════════════
// STARTUP SEQUENCE
// ══════════════════════════════════════════════════════════════════════

    public final void startupTasks() {
        // Does nothing if the user fetch already started, for example from checkInternet in
        // onCreate.
        fetchUserStatus();

        String appVersion = "63.3";
        Bundle params = new Bundle();
        params.putString("app_version", appVersion);
        analytics.logEvent("app_launched", params);

        // With no method argument and a null body, Volley's JsonObjectRequest sends a GET.
        // MainListener modes 2 and 3 take the result.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                "http://ip-api.com/json",
                null,
                new MainListener(this, 2),
                new MainListener(this, 3)
        );

        Volley.newRequestQueue(this).add(jsonRequest);

        // This is queued right after the location request. The two run concurrently, so their
        // callbacks can arrive in either order.
        fetchAppInfo();
    }

// ══════════════════════════════════════════════════════════════════════
// FETCH USER STATUS
// ══════════════════════════════════════════════════════════════════════

    public final void fetchUserStatus() {
        // The flag is set before the request is queued, so a second call made while the first is
        // still in flight also returns.
        if (userFetchStarted) return;
        userFetchStarted = true;

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String realUrl = "https://vpnpanel.example/avpn/user_pb.php?device_id=" + deviceId;
        Request<JSONObject> jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                realUrl,
                null,
                new MainListener(this, 6),
                new MainListener(this, 7)
        );
        jsonRequest.setShouldCache(false);
        // A single attempt with an 8000 ms timeout. A slow or failed response goes straight to
        // MainListener mode 7.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(this).add(jsonRequest);
    }

// ══════════════════════════════════════════════════════════════════════
// NAVIGATE TO COMMON ACTIVITY
// ══════════════════════════════════════════════════════════════════════

    public final void openCommonActivity() {
        // Checking isFinishing and the shared flag means only the first of several racing
        // callbacks navigates.
        if (isFinishing() || navigationPending) return;
        navigationPending = true;

        try {
            Intent intent = new Intent(this, CommonActivity.class);
            // NEW_TASK together with CLEAR_TOP means an existing CommonActivity in the task is
            // brought forward with anything above it cleared.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK |
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // HashMap is Serializable, so it goes through the Bundle as-is. A null value yields a
            // null extra.
            intent.putExtra("customPopupAd", adPopupData); // serializable
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // The flag is cleared so that a later call can try again, but the activity still
            // finishes.
            navigationPending = false;
            finish();
        }
    }


    // ══════════════════════════════════════════════════════════════════════
// NAVIGATE TO DASHBOARD
// ══════════════════════════════════════════════════════════════════════

    public final void openDashboard() {
        if (isFinishing() || navigationPending) return;
        navigationPending = true;

        try {
            // An empty list, as on a fresh process from the saved-connection path, is refilled
            // from SharedPreferences before leaving.
            if (ServerRegistry.arrayList.isEmpty()) {
                // onCreate's saved-connection path reaches here before it creates helpers
                if (helpers == null) helpers = new Helpers(this);
                helpers.retrieveServersFromSharedPreferences();
            }
            Intent intent = new Intent(this, CommonActivity.class);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK |
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // On failure the flag is cleared and app settings are fetched instead, with
            // ActivityCallback receiving the result.
            navigationPending = false;
            AppSettingsFetcher appSettingsFetcher = new AppSettingsFetcher(this);
            appSettingsFetcher.fetchAppSettings(new ActivityCallback(this));
        }
    }

    /**
     * Tries the market scheme first. ActivityNotFoundException is caught only for that first
     * attempt, so a failure in the web fallback propagates.
     */
    public final void openStoreListing(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // No store app installed, fall back to the browser
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // Goes to the dashboard when a VPN connection is still active, otherwise to the common screen
    public final void continueLaunch() {
        // Returns early once navigation has started, so a late callback cannot reroute to the
        // other screen.
        if (navigationPending) return;
        ConnectionState saved = ConnectionStateStore.getState(this);
        if (saved.isConnected) {
            // This is the same copy into Dashboard's static fields that onCreate does for a saved
            // connection.
            Dashboard.V2RAY_CONFIG      = saved.config;
            Dashboard.SERVER_NAME       = saved.serverName;
            Dashboard.SERVER_LOCATION   = saved.location;
            Dashboard.SERVER_FLAG_LINK  = saved.flag;
            Dashboard.SELECTED_PROTOCOL = saved.protocol;
            Dashboard.USERNAME          = saved.username;
            Dashboard.PASSWORD          = saved.password;
            openDashboard();
            return;
        }
        openCommonActivity();
    }

    /**
     * Returns true only when decryption yields a non-empty JSON object with a "servers" key and
     * loadServers has run. loadServers catches its own errors, so true can still mean a partly
     * filled list. Malformed JSON, a wrong-typed "servers" value or any other exception gives
     * false.
     */
    public final boolean loadEncryptedServers(EncryptedPayload payload, String deviceId) {
        try {
            if (!SecureDecrypt.isLibraryReady())
                return false;
            // The device ID is passed as the fourth argument to safeDecrypt along with the
            // payload's data, IV and tag.
            String decryptedJson = SecureDecrypt.safeDecrypt(
                    payload.encryptedData, payload.iv, payload.tag, deviceId);
            if (decryptedJson == null || decryptedJson.isEmpty()) {
                return false;
            }
            JSONObject servers = new JSONObject(decryptedJson);
            if (!servers.has("servers"))
                return false;
            JSONArray serversArray = servers.getJSONArray("servers");
            loadServers(serversArray);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void saveCustomPopupAd(JSONObject ad) {
        // A new map is built on each call, so an earlier popup's fields never carry over. Missing
        // flags default to "0" and missing text fields to "".
        adPopupData = new HashMap<>();
        adPopupData.put("Ads_Status", ad.optString("Ads_Status", "0"));
        adPopupData.put("Title", ad.optString("Title", ""));
        adPopupData.put("Description", ad.optString("Description", ""));
        adPopupData.put("Image_Link", ad.optString("Image_Link", ""));
        adPopupData.put("Is_Clickable", ad.optString("Is_Clickable", "0"));
        adPopupData.put("Goto_Link", ad.optString("Goto_Link", ""));
        adPopupData.put("Redirect_Status_Connect", ad.optString("Redirect_Status_Connect", "0"));
        adPopupData.put("Redirect_Link_Connect", ad.optString("Redirect_Link_Connect", ""));
        adPopupData.put("Redirect_Status_Disconnect", ad.optString("Redirect_Status_Disconnect", "0"));
        adPopupData.put("Redirect_Link_Disconnect", ad.optString("Redirect_Link_Disconnect", ""));
        // helpers must be non-null. The popup is persisted as one JSON string of the map built
        // above.
        helpers.putString("custom_popup_ad", new JSONObject(adPopupData).toString());
    }

    public final void saveSlideViewAds(JSONArray adsArray) throws JSONException {
        // getString throws if Image_Link or Is_Clickable is missing. That leaves the list partly
        // filled and skips the putString below, so the stored copy keeps its previous value.
        slideViewAds.clear();
        for (int i = 0; i < adsArray.length(); i++) {
            JSONObject ad = adsArray.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("Image_Link", ad.getString("Image_Link"));
            map.put("Is_Clickable", ad.getString("Is_Clickable"));
            map.put("Goto_Link", ad.optString("Goto_Link", ""));
            slideViewAds.add(map);
        }
        // The raw array is stored, not the parsed maps, so the "" default for a missing Goto_Link
        // is not persisted.
        helpers.putString("custom_slideview_ads", adsArray.toString());
    }

    /**
     * All four credential keys and Bandwidth_Limit are read with getString, so a missing key
     * throws after any earlier puts have already been written.
     */
    public final void saveOtherInfo(JSONObject other) throws JSONException {
// Bkash credentials → stored in Helpers
        helpers.putString("bkash_username", other.getString("bkash_username"));
        helpers.putString("bkash_password", other.getString("bkash_password"));
        helpers.putString("bkash_app_key", other.getString("bkash_app_key"));
        helpers.putString("bkash_app_secret", other.getString("bkash_app_secret"));

// Bandwidth limit → also written directly to "VPNPreferences"
        String bandwidthStr = other.getString("Bandwidth_Limit");
        helpers.putString("Bandwidth_Limit", bandwidthStr);

        long bandwidthBytes = 3L * 1024 * 1024 * 1024; // default 3 GB
        // The value is read back through helpers rather than taken from bandwidthStr, so the
        // result depends on what helpers.getString returns for the stored key.
        String savedBandwidth = helpers.getString("Bandwidth_Limit");
        if (savedBandwidth != null && !savedBandwidth.isEmpty()) {
            try {
                // The value is taken as megabytes. For example, "2048" gives 2048 * 1024 * 1024 =
                // 2147483648 bytes. An empty or unparsable value keeps the default of 3221225472
                // bytes.
                bandwidthBytes = Long.parseLong(savedBandwidth) * 1024 * 1024;
            } catch (NumberFormatException e) {
            }
        }

// Write to VPNPreferences, independent of the Helpers instance
        SharedPreferences vpnPrefs = getSharedPreferences("VPNPreferences", MODE_PRIVATE);
        vpnPrefs.edit().putLong("BANDWIDTH_LIMIT", bandwidthBytes).apply();
    }

    public final void saveSubscriptionBanner(JSONArray bannerArray) throws JSONException {
        // An empty array leaves both stored URLs unchanged, and only the first entry is used.
        if (bannerArray.length() > 0) {
            JSONObject banner = bannerArray.getJSONObject(0);
            helpers.putString("bkash_banner_url", banner.getString("bkash"));
            helpers.putString("google_play_banner_url", banner.getString("google_play"));
        }
    }


    // ══════════════════════════════════════════════════════════════════════
// FORCE UPDATE CHECK
// ══════════════════════════════════════════════════════════════════════


    public final void checkForceUpdate(JSONObject setting) throws JSONException {
        // All five keys are required. A missing one throws JSONException before any comparison or
        // dialog.
        String currentVersionCode = setting.getString("Force_Update");
        String title = setting.getString("Title");
        String description = setting.getString("Description");
        String appLink = setting.getString("App_Link");
        String currentAppVersion = setting.getString("current_version");

        String installedVersion;
        try {
            // NameNotFoundException falls back to "0", which makes any positive server version
            // look newer.
            installedVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installedVersion = "0";
        }

        boolean skipUpdate = true; // equal versions → no update
        try {
            // The comparison runs segment by segment, padding the shorter version with zeros. For
            // example, server "2.10" against installed "2.9": 2 equals 2, then 10 beats 9, so the
            // update flow runs. Server "1.0" against installed "1" is equal after padding and
            // skips. A non-numeric segment such as "1.0-beta", or a null versionName, throws, and
            // the catch skips the update.
            String[] parts1 = currentAppVersion.split("\\.");
            String[] parts2 = installedVersion.split("\\.");
            int maxLength = Math.max(parts1.length, parts2.length);

            for (int i = 0; i < maxLength; i++) {
                int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

                if (part1 > part2) {
                    skipUpdate = false;
                    break; // server > installed → normal update flow
                } else if (part1 < part2) {
                    skipUpdate = true; // installed > server → fall to openCommonActivity
                    break;
                }
                // equal → check next segment
            }
        } catch (Exception e) {
            skipUpdate = true;
        }

        if (skipUpdate) {
            openCommonActivity();
            return;
        }

        // "1" shows a dialog with Exit as its second button, "2" one with Update Later, and any
        // other value continues to openCommonActivity. Each second button gets its own
        // DialogCallback mode, 7 and 6.
        switch (currentVersionCode) {
            case "1":
                showMessageDialog(title, description, "Update Now", "Exit",
                        new UpdateClickListener(this, appLink, 1),
                        new DialogCallback(this, 7),
                        R.drawable.forceupdateicon);
                break;
            case "2":
                showMessageDialog(title, description, "Update Now", "Update Later",
                        new UpdateClickListener(this, appLink, 0),
                        new DialogCallback(this, 6),
                        R.drawable.regularupdateicon);
                break;
            default:
                openCommonActivity();
                break;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
// GENERIC DIALOG HELPER
// ══════════════════════════════════════════════════════════════════════

    public final void showMessageDialog(String title, String message,
                                   String positiveText, String negativeText,
                                   Runnable positiveAction, DialogCallback negativeAction,
                                   int iconRes) {
        // No dialog is shown once the activity is finishing, so the calling flow stops here
        // without one.
        if (isFinishing()) return;

        // Inflated with a null root because AlertDialog supplies the parent when setView attaches
        // the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_layout, null);

        TextView heading = dialogView.findViewById(R.id.tv_heading);
        TextView description = dialogView.findViewById(R.id.tv_description);
        Button positiveBtn = dialogView.findViewById(R.id.btn_positive);
        Button negativeBtn = dialogView.findViewById(R.id.btn_negative);
        ImageView closeIcon = dialogView.findViewById(R.id.iv_close);
        ImageView icon = dialogView.findViewById(R.id.iv_icon);

        heading.setText(title);
        description.setText(message);
        positiveBtn.setText(positiveText);
        negativeBtn.setText(negativeText);
        // The close icon is hidden, so the two buttons are the only way to leave the dialog.
        closeIcon.setVisibility(View.GONE);
        icon.setImageResource(iconRes);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Back presses and outside touches cannot dismiss it, which forces a choice between the
        // two actions.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Each DialogClickListener gets the action and the dialog, in modes 4 and 5 for the
        // positive and negative buttons.
        positiveBtn.setOnClickListener(new DialogClickListener(positiveAction, dialog, 4));
        negativeBtn.setOnClickListener(new DialogClickListener(negativeAction, dialog, 5));
        dialog.show();
    }

    // ══════════════════════════════════════════════════════════════════════
// LOAD ADS
// ══════════════════════════════════════════════════════════════════════

    public final void loadAds() {
        // Ads are initialized and a fetch is started before the manager is checked below.
        AdInitializer.initializeAds(this);
        AdManager.getInstance(getApplication()).fetchAd();

        AdManager adManager = AdManager.getInstance(getApplication());
        if (adManager == null) {
            // With no manager, the server list is fetched instead of starting the ad wait.
            fetchServerList();
        } else {
            // The start time and the main-thread handler go to AdLoadTask. Its first run is posted
            // to the main queue rather than run inline.
            long adStartTime = System.currentTimeMillis();
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable checkRunnable = new AdLoadTask(this, adManager, adStartTime, handler);
            handler.post(checkRunnable);
        }
    }
}
