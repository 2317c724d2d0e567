/*
 * Main VPN screen as a fragment: it binds the dashboard views, restores a server choice from
 * preferences or from a stored live connection, and starts or stops either a V2Ray or an OpenVPN
 * tunnel depending on SELECTED_PROTOCOL. The chosen server lives in static fields that survive the
 * fragment being recreated; startConnection reads them, showSelectedServerInfo persists them, and
 * disconnectVpn resets them to empty strings. A connect goes requestVpnAndConnect, then the system
 * VPN permission when needed, then startConnection, which posts a poll one second later.
 * setStatusText keeps the buttons, vibration and location text in step with the status, and the ad
 * views, slider and redirect links are shown around connects and disconnects.
 */
package com.meldelin.myapplication.screens;

import callbacks.PermissionResultCallback;

import clicks.ReviewClickListener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.BackPressHandler;
import com.meldelin.myapplication.R;

import com.google.android.gms.ads.AdView;
import com.meldelin.myapplication.ads.SlideView;
import com.meldelin.myapplication.helpers.AppSettingsFetcher;
import com.meldelin.myapplication.helpers.ConnectionState;
import com.meldelin.myapplication.helpers.ConnectionStateStore;
import com.meldelin.myapplication.helpers.Helpers;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import advertising.SlideItem;
import advertising.AdManager;
import advertising.AdsHelper;
import advertising.InterstitialAdManager;

import compat.CompatUtils;

import dialogs.DialogClickListener;
import dialogs.DialogDismissListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dashboard.ViewClickListener;
import dashboard.ActivityResultListener;
import dashboard.DisconnectListener;
import dashboard.InfoReceiver;
import dashboard.DashboardRunnable;
import dashboard.LoadCallback;

import premium.PremiumChecker;

import com.squareup.picasso.Picasso;

import states.V2rayConnectionState;

import tasks.DismissRunnable;

import v2ray.V2rayController;

public class Dashboard extends Fragment {

    /**
     * Used only as a non-null check in disconnectVpn; the OpenVPN stop itself goes through the
     * static OpenVPNThread.stop().
     */
    public final OpenVPNThread ovpnManager = new OpenVPNThread();
    /**
     * Set true once OpenVpnApi.startVpn returns, and false by disconnectVpn; while true a second
     * OpenVPN start only shows a toast.
     */
    public boolean vpnRunning = false;
    public boolean premiumAccess = false;
    /**
     * Traffic baselines taken from TrafficStats when startConnection begins, so later readings can
     * be measured against the counters as they stood at connect time.
     */
    public long startTxBytes = 0;
    public long startRxBytes = 0;
    /**
     * Allows at most one redirect link per session; the connect and disconnect paths share it, and
     * it is reset by disconnectVpn and onDestroy.
     */
    public boolean redirectShown = false;

    public TextView appNameView;
    public final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Static so the selected server survives fragment recreation; these fields are written by
     * onCreateView, read by startConnection, and cleared to empty strings by disconnectVpn.
     */
    public static String OVPN_CONFIG;
    public boolean connecting = false;
    public boolean requestingVpn = false;
    public static String V2RAY_CONFIG = "";
    /**
     * When non-empty, startConnection builds the V2Ray app list from the installed packages
     * instead of from the saved split-tunnel preferences.
     */
    public static Set<String> SERVER_ALLOWED_APPS = new HashSet<>();
    public static String SERVER_NAME = "", SERVER_LOCATION = "", SERVER_FLAG_LINK = "",
            SELECTED_PROTOCOL = "", USERNAME = "", PASSWORD = "";
    public TextView statusView, serverNameView, serverLocationView;
    public ImageView connectButton, disconnectButton, processButton;
    public LinearLayout selectServerView;
    public InterstitialAdManager interstitialAds;
    public final Handler timerHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Wall-clock start of the session timer, set only when startTimer moves from stopped to
     * running.
     */
    public long timerStartMillis = 0;
    public TextView timerView;
    public SlideView slideView;
    public FrameLayout adContainer;
    public ArrayList<SlideItem> slideItems;
    public BackPressHandler backPressHandler;
    public InfoReceiver v2rayInfoReceiver;
    public ActivityResultLauncher<Intent> vpnPermissionLauncher;
    private Set<String> splitTunneledApps = new HashSet<>();
    public long bandwidthLimit;
    /**
     * Process-wide counter returned by getTotalUsedBytes and reset to 0 by disconnectVpn.
     */
    public static long usedBytes = 0;
    public boolean timerRunning = false;
    public CircleImageView flagView;
    public AdManager adManager;
    public Helpers prefs;
    public boolean adsPreloaded = false;
    /**
     * Rebuilt on each V2Ray start from the set computed in startConnection and handed to
     * V2rayController.StartV2ray.
     */
    public ArrayList tunneledApps;
    public boolean adsLoadRequested = false;

    /**
     * Ensures a single vibration per connection: set on the first Connected status and cleared on
     * Disconnected.
     */
    public boolean vibrated = false;
    public Vibrator vibrator;
    public final Handler pollHandler = new Handler();
    /**
     * Posted one second after each startConnection and removed in disconnectVpn.
     */
    public final DashboardRunnable pollRunnable = new DashboardRunnable(this, 0);
    /**
     * Registered with LocalBroadcastManager for "connectionState" in onResume and unregistered in
     * onPause, so it only receives while the fragment is resumed.
     */
    public final InfoReceiver connectionStateReceiver = new InfoReceiver(this, 1);
    /**
     * Posted by startTimer and onResume, and removed by onPause, stopTimer and onDestroy.
     */
    public final DashboardRunnable timerRunnable = new DashboardRunnable(this, 1);

    public Dashboard() {
        new OpenVPNService();
        registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultListener(this, 0)
        );
    }

    /**
     * Returns the static counter, which reads 0 after any disconnectVpn.
     */
    public static long getTotalUsedBytes() {
        return usedBytes;
    }

    // Wraps a bare PEM certificate in <ca> tags when the config has none
    public static String addCaTags(String config) {
        // A null config is passed straight back, so the OpenVPN path can still reach its own null
        // checks.
        if (config == null) {
            return null;
        }
        // Matching is done on a lowercased copy, but the cut is made in the original string, so
        // the certificate text keeps its case; this works because lowercasing leaves the ASCII
        // markers the same length.
        String lowercaseConfig = config.toLowerCase();
        // An existing <ca> block, in any case, leaves the config untouched, so calling this twice
        // never nests the tags.
        if (lowercaseConfig.contains("<ca>")) {
            return config;
        }
        int begin = lowercaseConfig.indexOf("-----BEGIN CERTIFICATE-----".toLowerCase());
        if (begin < 0) {
            return config;
        }
        // The end marker is searched from the begin index onward, so only the first certificate is
        // wrapped, and an unterminated one leaves the config as it was.
        int end = lowercaseConfig.indexOf("-----END CERTIFICATE-----".toLowerCase(), begin);
        if (end < 0) {
            return config;
        }
        // The marker length (25) moves end past the closing dashes. For example, "x\n-----BEGIN
        // CERTIFICATE-----\nAB\n-----END CERTIFICATE-----\ny" becomes "x\n<ca>\n…-----END
        // CERTIFICATE-----\n</ca>\ny".
        end += "-----END CERTIFICATE-----".length();
        return config.substring(0, begin) + "<ca>\n" + config.substring(begin, end) + "\n</ca>"
                + config.substring(end);
    }

    // ==================== LIFECYCLE METHODS ====================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher has to be registered before the fragment is created; requestVpnAndConnect
        // launches it when VpnService.prepare returns a permission intent.
        vpnPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultListener(this, 1)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dashboard, container, false);
        // prefs must exist before updateAppTitle and the remembered-server block below, since both
        // read it.
        prefs = new Helpers(requireContext());
        prefs.setTheme();

        serverLocationView = view.findViewById(R.id.home_server_des);
        appNameView = view.findViewById(R.id.appp_name);
        timerView = view.findViewById(R.id.txt_timer);
        statusView = view.findViewById(R.id.txt_status);
        connectButton = view.findViewById(R.id.connect_btn);
        flagView = view.findViewById(R.id.home_flag);
        serverNameView = view.findViewById(R.id.home_server_name);
        disconnectButton = view.findViewById(R.id.disconnect_btn);
        selectServerView = view.findViewById(R.id.select_server);
        processButton = view.findViewById(R.id.process_btn);

        // Add review button click listener
        ImageView reviewButton = view.findViewById(R.id.review);
        // The review, server, connect, disconnect and process views each get a listener; the
        // integer passed to each constructor selects its behaviour inside that listener class.
        reviewButton.setOnClickListener(new ReviewClickListener(this, 7));

        // Add select server click listener
        selectServerView.setOnClickListener(new ViewClickListener(this, 0));

        // Set other click listeners
        connectButton.setOnClickListener(new ViewClickListener(this, 1));
        disconnectButton.setOnClickListener(new ViewClickListener(this, 2));
        processButton.setOnClickListener(new ViewClickListener(this, 3));

        // Initialize the app title based on premium status
        updateAppTitle();

        v2rayInfoReceiver = new InfoReceiver(this, 0);

        // On API 33 and later, registration goes through CompatUtils.registerReceiver; earlier
        // versions use the plain Context call. onDestroyView undoes either one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatUtils.registerReceiver(requireContext(), v2rayInfoReceiver,
                    new IntentFilter("V2RAY_CONNECTION_INFO"));
        } else {
            requireContext().registerReceiver(v2rayInfoReceiver,
                    new IntentFilter("V2RAY_CONNECTION_INFO"));
        }

        // The keys read here are the same keys showSelectedServerInfo writes, so a remembered
        // server is restored into the static fields before the UI is refreshed.
        if (prefs.getBoolean("isRememberServerOn")) {
            V2RAY_CONFIG = prefs.getSecureString("config");
            SERVER_NAME = prefs.getString("name");
            SERVER_FLAG_LINK = prefs.getString("flag");
            SERVER_LOCATION = prefs.getString("location");
            SELECTED_PROTOCOL = prefs.getString("protocol");
            OVPN_CONFIG = prefs.getSecureString("ovpn_config");

            USERNAME = prefs.getSecureString("username");
            PASSWORD = prefs.getSecureString("password");

            updateServerInfo();
        }

        VpnStatus.initLogCache(requireContext().getCacheDir());
        vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Initialize split tunneling preferences
        fetchTunnelApps();

        SharedPreferences vpnPreferences = requireContext().getSharedPreferences("VPNPreferences", Context.MODE_PRIVATE);
        // When no limit has been saved, the default is 3 × 1024³ = 3,221,225,472 bytes.
        bandwidthLimit = vpnPreferences.getLong("BANDWIDTH_LIMIT", 3L * 1024 * 1024 * 1024); // Default 3GB

        this.slideView = view.findViewById(R.id.slideView);
        // Parse slide items from saved settings
        slideItems = new ArrayList<>();
        String slideItemsJson = prefs.getString("custom_slideview_ads");
        if (slideItemsJson != null && !slideItemsJson.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(slideItemsJson);
                // Image_Link and Is_Clickable are read with getString, so a missing key throws
                // JSONException; that ends the loop but keeps the items already added. Goto_Link
                // is optional and defaults to "".
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String imageUrl = item.getString("Image_Link");
                    // Only the exact string "1" makes an item clickable; "true" or a numeric 1
                    // stored as a number does not.
                    boolean isClickable = item.getString("Is_Clickable").equals("1");
                    String gotoLink = item.optString("Goto_Link", "");

                    slideItems.add(new SlideItem(imageUrl, isClickable, gotoLink));
                }
            } catch (JSONException e) {
            }
        }

        slideView.setSliderItems(slideItems);

        AdsHelper.initializeAds(requireContext());
        // Load banner ad
        adContainer = view.findViewById(R.id.ad_container);
        AdsHelper.loadBannerAd(getActivity(), adContainer);

        interstitialAds = InterstitialAdManager.getInstance(requireContext());
        slideView = view.findViewById(R.id.slideView);

        SharedPreferences sharedPref = requireContext().getSharedPreferences("YourPreferenceFileName", Context.MODE_PRIVATE);
        // A missing Banner_Status reads as 0, which takes the slider branch; values outside 0 to 3
        // leave both views at their layout visibility.
        int bannerStatus = sharedPref.getInt("Banner_Status", 0);
        if (bannerStatus == 1) {
            // Show ad view only
            slideView.setVisibility(View.GONE);
            adContainer.setVisibility(View.VISIBLE);
        } else if (bannerStatus == 2 || bannerStatus == 0) {
            // Show slider view only
            slideView.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
        } else if (bannerStatus == 3) {
            // Show neither view
            slideView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        }
        this.backPressHandler = new BackPressHandler(this, view);

        // Initialize AdManager
        adManager = AdManager.getInstance(requireContext());

        // Check for existing connection
        ConnectionState state = ConnectionStateStore.getState(requireContext());

        if (state.isConnected) {
            V2RAY_CONFIG = state.config;
            SERVER_NAME = state.serverName;
            SERVER_LOCATION = state.location;
            SERVER_FLAG_LINK = state.flag;
            SELECTED_PROTOCOL = state.protocol;
            USERNAME = state.username;
            PASSWORD = state.password;

            updateServerInfo();

            // The protocol string decides which engine is asked: V2Ray through V2rayController,
            // OpenVPN through VpnStatus. Any other value leaves the status untouched.
            if ("v2ray".equals(SELECTED_PROTOCOL)) {
                V2rayConnectionState connState = V2rayController.getConnectionState();
                if (connState == V2rayConnectionState.V2RAY_CONNECTED) {
                    setStatusText("Connected");
                    startTimer();
                } else {
                    ConnectionStateStore.clearState(requireContext());
                    setStatusText("Disconnected");
                }
            } else if ("ovpn".equals(SELECTED_PROTOCOL)) {
                if (VpnStatus.isVPNActive()) {
                    setStatusText("Connected");
                    startTimer();
                } else {
                    ConnectionStateStore.clearState(requireContext());
                    setStatusText("Disconnected");
                }
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering here stops connection-state
        // broadcasts from reaching a paused screen.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(connectionStateReceiver);
        // Only the callback is removed; timerRunning stays true so onResume can post the runnable
        // again, and timerStartMillis is kept so elapsed time keeps counting from the original
        // start.
        timerHandler.removeCallbacks(timerRunnable);
        slideView.stopAutoSlide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because another screen may have changed the static server
        // fields while this one was paused.
        updateServerInfo();
        updateAppTitle();
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(connectionStateReceiver, new IntentFilter("connectionState"));

        // Ads are preloaded only while adsLoadRequested is false; preloadAds itself returns early
        // for premium users.
        if (!adsLoadRequested) {
            preloadAds();
        }

        if (timerRunning) {
            timerHandler.post(timerRunnable);
        }

        // Verify connection state when returning
        if ("v2ray".equals(SELECTED_PROTOCOL)) {
            V2rayConnectionState connState = V2rayController.getConnectionState();
            if (connState == V2rayConnectionState.V2RAY_CONNECTED) {
                setStatusText("Connected");
            } else if (connState == V2rayConnectionState.V2RAY_CONNECTING) {
                setStatusText("Connecting");
            } else {
                setStatusText("Disconnected");
            }
        } else if ("ovpn".equals(SELECTED_PROTOCOL)) {
            if (VpnStatus.isVPNActive()) {
                setStatusText("Connected");
                if (!timerRunning) {
                    startTimer();
                }
            } else {
                setStatusText("Disconnected");
            }

        }
        slideView.startAutoSlide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, which runs again when the view is
        // recreated.
        try {
            requireContext().unregisterReceiver(v2rayInfoReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pollHandler != null) {
            // Clearing every message on all three handlers stops the poll, timer and delayed
            // redirect tasks from running against a destroyed fragment.
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        // isRemoving() is false when the fragment is destroyed along with its activity rather than
        // removed on its own; in that case a live V2Ray session is saved so the next onCreateView
        // can restore it.
        if (!isRemoving()) {
            V2rayConnectionState connState = V2rayController.getConnectionState();
            if (connState == V2rayConnectionState.V2RAY_CONNECTED) {
                ConnectionStateStore.saveState(
                        requireContext(),
                        SELECTED_PROTOCOL,
                        SERVER_NAME,
                        SERVER_LOCATION,
                        SERVER_FLAG_LINK,
                        V2RAY_CONFIG,
                        USERNAME,
                        PASSWORD
                );
            }
        }

        if (adContainer != null) {
            // Only a first child that is an AdView gets destroy(); every child is then detached,
            // and the field is nulled.
            if (adContainer.getChildCount() > 0 && adContainer.getChildAt(0) instanceof AdView) {
                ((AdView) adContainer.getChildAt(0)).destroy();
            }
            adContainer.removeAllViews();
            adContainer = null;
        }

        if (interstitialAds != null) {
            interstitialAds = null;
        }

        vibrator = null;

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        redirectShown = false;

        if (adManager != null) {
            adManager.cleanup();
        }
    }

    public boolean onBackPressed() {
        // Returns false when no handler has been created yet, that is, before onCreateView.
        return backPressHandler != null && backPressHandler.onBackPressed();
    }

    public void handleDirectDisconnect() {

        // A session counts as connected if either the V2Ray controller reports connected or
        // VpnStatus reports an active OpenVPN tunnel, whatever SELECTED_PROTOCOL says.
        boolean isConnected = (V2rayController.getConnectionState() == V2rayConnectionState.V2RAY_CONNECTED)
                || VpnStatus.isVPNActive();

        if (isConnected) {
            disconnectVpn();
            setStatusText("Disconnected");
        }
    }

    public void showDisconnectDialog() {
        // showCustomDialog puts the third argument on the positive button with the first runnable
        // and the fourth on the negative button with the listener. Here "NO" runs DismissRunnable,
        // and "Yes" runs the DisconnectListener.
        showCustomDialog(
                "Disconnect VPN",
                "Are you sure you want to disconnect from the VPN?",
                "NO",
                "Yes",
                new DismissRunnable(3),
                new DisconnectListener(this, 0),
                R.drawable.disconnecticon
        );
    }

    // ==================== UTILITY METHODS ====================

    public final boolean isScreenActive() {
        // All four checks must pass; requireActivity() is reached only after getActivity() is
        // known to be non-null.
        return isAdded() && !isDetached() && getActivity() != null && !requireActivity().isFinishing();
    }

    public final void showToast(String message) {
        // Returns silently when detached or without a context, so callers can use it from late
        // callbacks.
        if (!isAdded() || isDetached() || getContext() == null) return;

        try {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the viewer start outside this activity's task. Any failure, such as no
            // app being able to handle the URL, is caught and ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void updateServerInfo() {
        if (!isAdded() || getView() == null || getContext() == null) return;

        try {
            // Both the flag link and the name must be non-empty for the selected-server view;
            // after disconnectVpn both are "", so the default view appears. A null field would
            // throw and be swallowed by the catch.
            if (!SERVER_FLAG_LINK.isEmpty() && !SERVER_NAME.isEmpty()) {
                showSelectedServerInfo();
            } else {
                showDefaultServerInfo();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void updateAppTitle() {
        String title;
        // Checked again on every call (from onCreateView and onResume) so premium status changes
        // show up on return; preloadAds and the redirect methods read the stored result.
        premiumAccess = PremiumChecker.checkPremiumAccess(getContext());

        int isBangladeshi = 0;
        try {
            // A failing prefs lookup falls back to 0.
            isBangladeshi = prefs.getInt("isBangladeshi");
        } catch (Exception e) {
            isBangladeshi = 0;
        }

        if (premiumAccess) {
            title = "Premium Access";
        } else if (isBangladeshi == 1) {
            title = getString(R.string.app_full_name);
        } else {
            title = getString(R.string.app_full_name);
        }
        appNameView.setText(title);
    }

    public final void showCustomDialog(String heading, String subHeading, String no,
                                       String yes, Runnable yesListener,
                                       DisconnectListener noListener, int imageResource) {
        // Does nothing while the fragment is detached or its activity is finishing, since building
        // an AlertDialog needs a live context.
        if (!isScreenActive()) return;

        try {
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            View dialogView = inflater.inflate(R.layout.custom_dialog_layout, null);

            TextView headingView = dialogView.findViewById(R.id.tv_heading);
            TextView subHeadingView = dialogView.findViewById(R.id.tv_description);
            Button positiveButton = dialogView.findViewById(R.id.btn_positive);
            Button negativeButton = dialogView.findViewById(R.id.btn_negative);
            ImageView closeButton = dialogView.findViewById(R.id.iv_close);
            ImageView iconView = dialogView.findViewById(R.id.iv_icon);

            headingView.setText(heading);
            subHeadingView.setText(subHeading);
            // The button labels are swapped against the parameter names: the "no" text and
            // yesListener go on the positive button, and the "yes" text and noListener go on the
            // negative one.
            positiveButton.setText(no);
            negativeButton.setText(yes);
            iconView.setImageResource(imageResource);

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setView(dialogView);
            AlertDialog dialog = builder.create();

            positiveButton.setOnClickListener(new DialogClickListener(yesListener, dialog, 2));
            negativeButton.setOnClickListener(new DialogClickListener(noListener, dialog, 3));
            // The close icon only dismisses the dialog and runs neither listener.
            closeButton.setOnClickListener(new DialogDismissListener(dialog, 1));

            dialog.show();

        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void startConnection() {
        // Every connect attempt bumps a persistent counter, including attempts that end up doing
        // nothing because a tunnel is already up or running.
        int currentCount = prefs.getInt("connectCount");
        prefs.putInt("connectCount", currentCount + 1);

        // Show "Connecting..." toast
        if (isAdded() && !isDetached() && getContext() != null) {
            try {
                Context context = requireContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View layout = inflater.inflate(R.layout.custom_toast_layout, null);
                Toast toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            } catch (Exception e) {
                // If the custom toast layout cannot be shown, a plain text toast is tried as a
                // fallback.
                try {
                    Toast.makeText(getContext(), "Connecting...", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
        // Totals are captured before starting either protocol, so the baseline also covers traffic
        // from the handshake.
        startTxBytes = TrafficStats.getTotalTxBytes();
        startRxBytes = TrafficStats.getTotalRxBytes();

        if ("v2ray".equals(SELECTED_PROTOCOL)) {
            // A V2Ray start is attempted only from the fully disconnected state; when connecting
            // or connected, no start is made and no state is saved, though the poll below is still
            // posted.
            if (V2rayController.getConnectionState() == V2rayConnectionState.V2RAY_DISCONNECTED) {
                SharedPreferences splitPrefs = requireContext().getSharedPreferences("SplitTunnelingPrefs", Context.MODE_PRIVATE);
                Set<String> savedCustomApps = splitPrefs.getStringSet("splitTunneledApps", new HashSet<>());

                Set<String> customTunneledApps = new HashSet<>(savedCustomApps);

                Set<String> alwaysTunneled = splitPrefs.getStringSet("alwaysTunneledApps", new HashSet<>());

                Set<String> serverAllowedApps = new HashSet<>(SERVER_ALLOWED_APPS);

                final Set<String> finalAppsList;

                // With a server allow-list, the set is installed apps minus allowed ones, plus the
                // custom apps, minus allowed ones again. For example, installed {a,b,c}, allowed
                // {b} and custom {b,d} give {a,c,d}. Without an allow-list, it is the union of the
                // custom and always-tunneled sets.
                if (serverAllowedApps != null && !serverAllowedApps.isEmpty()) {
                    Set<String> allInstalledApps = new HashSet<>();
                    try {
                        // A failure listing packages leaves allInstalledApps empty, so the result
                        // then holds only the custom apps that are not on the allow-list.
                        List<PackageInfo> packages = requireContext().getPackageManager().getInstalledPackages(0);
                        for (PackageInfo pi : packages) {
                            if (pi != null && pi.packageName != null) {
                                String pkgName = pi.packageName.trim();
                                if (!pkgName.isEmpty()) {
                                    allInstalledApps.add(pkgName);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    Set<String> bypassApps = new HashSet<>(allInstalledApps);
                    bypassApps.removeAll(serverAllowedApps);
                    bypassApps.addAll(customTunneledApps);
                    bypassApps.removeAll(serverAllowedApps);

                    finalAppsList = bypassApps;
                } else {
                    Set<String> result = new HashSet<>();
                    result.addAll(customTunneledApps);
                    result.addAll(alwaysTunneled);
                    finalAppsList = result;
                }

                this.tunneledApps = new ArrayList<>(finalAppsList);

                V2rayController.StartV2ray(
                        requireContext(),
                        SERVER_NAME,
                        V2RAY_CONFIG,
                        tunneledApps
                );

                setStatusText("Connecting");

                // State is stored right after asking V2Ray to start, before it reports connected,
                // so a recreated fragment can find the session; onCreateView clears it if V2Ray
                // turns out not to be connected.
                ConnectionStateStore.saveState(
                        requireContext(),
                        SELECTED_PROTOCOL,
                        SERVER_NAME,
                        SERVER_LOCATION,
                        SERVER_FLAG_LINK,
                        V2RAY_CONFIG,
                        USERNAME,
                        PASSWORD
                );
            }
        } else if ("ovpn".equals(SELECTED_PROTOCOL)) {
            String ovpnConfig = OVPN_CONFIG;
            if (!vpnRunning) {
                try {
                    // Each directive check below runs on a lowercased copy, so a directive the
                    // server already wrote in any case is never added twice; missing lines are
                    // appended at the end of the config.
                    if (ovpnConfig != null && !ovpnConfig.toLowerCase().contains("auth-user-pass")) {
                        ovpnConfig = "auth-user-pass\n" + ovpnConfig;
                    }

                    // Runs after auth-user-pass has been prepended, so the certificate search sees
                    // the final text.
                    ovpnConfig = Dashboard.addCaTags(ovpnConfig);

                    if (ovpnConfig != null) {
                        String lowercaseConfig = ovpnConfig.toLowerCase();
                        if (!lowercaseConfig.contains("remote-cert-tls")) {
                            ovpnConfig += "\nremote-cert-tls server\n";
                        }
                    }

                    if (ovpnConfig != null) {
                        String lowercaseConfig = ovpnConfig.toLowerCase();
                        if (!lowercaseConfig.contains("redirect-gateway")) {
                            ovpnConfig += "\nredirect-gateway def1\n";
                        }
                    }

                    if (ovpnConfig != null) {
                        String lowercaseConfig = ovpnConfig.toLowerCase();
                        if (!lowercaseConfig.contains("dhcp-option dns")) {
                            ovpnConfig += "\ndhcp-option DNS 1.1.1.1\n"
                                    + "dhcp-option DNS 8.8.8.8\n";
                        }
                    }

                    if (ovpnConfig != null) {
                        String lowercaseConfig = ovpnConfig.toLowerCase();
                        // explicit-exit-notify is added only for UDP configs, where exit
                        // notification applies.
                        if (lowercaseConfig.contains("proto udp")
                                && !lowercaseConfig.contains("explicit-exit-notify")) {
                            ovpnConfig += "\nexplicit-exit-notify 3\n";
                        }
                    }

                    // Add pull-filter for IPv6
                    if (ovpnConfig == null) ovpnConfig = "";
                    if (!ovpnConfig.contains("pull-filter ignore \"ifconfig-ipv6\"")) {
                        ovpnConfig += "\npull-filter ignore \"ifconfig-ipv6\"";
                    }
                    if (!ovpnConfig.contains("pull-filter ignore \"route-ipv6\"")) {
                        ovpnConfig += "\npull-filter ignore \"route-ipv6\"";
                    }

                    OpenVpnApi.startVpn(
                            requireContext(),
                            ovpnConfig,
                            SERVER_NAME,
                            USERNAME,
                            PASSWORD
                    );

                    // Set only after startVpn returns without a RemoteException; on failure the
                    // status reads "Connection Failed" and a retry is allowed.
                    vpnRunning = true;
                    setStatusText("Connecting");

                } catch (RemoteException e) {
                    setStatusText("Connection Failed");
                }
            } else {
                showToast("VPN is already running");
            }
        }

        // Posted whatever branch ran above, including when no tunnel was started.
        pollHandler.postDelayed(pollRunnable, 1000);
    }

    public final void startTimer() {
        // Repeated calls while running keep the original start time, so onCreateView, onResume and
        // connect callbacks can all call this without resetting the clock.
        if (!timerRunning) {
            timerStartMillis = System.currentTimeMillis();
            timerHandler.post(timerRunnable);
            timerRunning = true;
        }
    }

    public final void stopTimer() {
        if (timerRunning) {
            timerHandler.removeCallbacks(timerRunnable);
            // The display is reset only when the timer was running.
            timerView.setText("00:00:00");
            timerRunning = false;
        }
    }

    /**
     * Requires the views bound in onCreateView, since the three buttons are used without null
     * checks. Any status other than Connected or Disconnected (for example "Connecting" or
     * "Connection Failed") shows only the process button.
     */
    public final void setStatusText(String status) {
        if (statusView != null) {
            statusView.setText(status);
        }

        if ("Connected".equals(status)) {
            disconnectButton.setVisibility(View.VISIBLE);
            processButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);

            if (!vibrated) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // API 26 and later vibrate with a VibrationEffect from CompatUtils; older
                        // versions use the deprecated 100 ms vibration.
                        vibrator.vibrate(CompatUtils.createVibrationEffect());
                    } else {
                        vibrator.vibrate(100);
                    }
                }
                vibrated = true;
            }
        } else if ("Disconnected".equals(status)) {
            disconnectButton.setVisibility(View.GONE);
            processButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            vibrated = false;
        } else {
            disconnectButton.setVisibility(View.GONE);
            processButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
        }

        // On Connected the location view is always written, even with "" when no location is set;
        // for other statuses it changes only when a location exists.
        String buttonText = TextUtils.isEmpty(SERVER_LOCATION) ? "" : SERVER_LOCATION;
        if ("Connected".equals(status)) {
            if (serverLocationView != null) {
                serverLocationView.setText(buttonText);
            }
        } else {
            if (!TextUtils.isEmpty(SERVER_LOCATION) && serverLocationView != null) {
                serverLocationView.setText(SERVER_LOCATION);
            }
        }
    }

    public final void showSelectedServerInfo() {
        Context context = getContext();
        if (context == null) return;

        if (flagView != null) {
            try {
                // Picasso.get() throws IllegalStateException when no shared instance exists.
                // The fallback builds a loader for this call only.
                Picasso.get().load(SERVER_FLAG_LINK).into(flagView);
            } catch (IllegalStateException e) {
                Picasso imageLoader = new Picasso.Builder(context).build();
                imageLoader.load(SERVER_FLAG_LINK).into(flagView);
            }
        }

        if (serverNameView != null) {
            serverNameView.setText(SERVER_NAME);
        }
        if (serverLocationView != null) {
            serverLocationView.setText(SERVER_LOCATION);
        }
        if (statusView != null) {
            statusView.setText("Ready to connect");
        }

        // Persisting happens on every display of a selected server, so the saved selection follows
        // the static fields whenever updateServerInfo runs.
        if (prefs != null && prefs.getBoolean("isRememberServerOn")) {
            prefs.putSecureString("config", V2RAY_CONFIG);
            prefs.putString("name", SERVER_NAME);
            prefs.putString("flag", SERVER_FLAG_LINK);
            prefs.putString("location", SERVER_LOCATION);
            prefs.putString("protocol", SELECTED_PROTOCOL);
            prefs.putSecureString("ovpn_config", OVPN_CONFIG);
            prefs.putSecureString("username", USERNAME);
            prefs.putSecureString("password", PASSWORD);
        }
    }

    public final void showDefaultServerInfo() {
        if (flagView != null) {
            // The bundled logo is loaded with the shared Picasso instance, without the fallback
            // used for flag URLs.
            Picasso.get().load(R.drawable.logo).into(flagView);
        }
        if (serverNameView != null) {
            serverNameView.setText("Select server");
        }
        if (serverLocationView != null) {
            serverLocationView.setText("Location");
        }
        if (statusView != null) {
            statusView.setText("Disconnected");
        }
    }

    public final void maybeShowConnectAd() {
        if (!isAdded()) return;

        try {
            String adsJson = prefs.getString("custom_popup_ad");
            if (adsJson != null && !adsJson.isEmpty()) {
                JSONObject ads = new JSONObject(adsJson);
                // A redirect is scheduled only when Redirect_Status_Connect is 1, a link is
                // present, the user is not premium and no redirect has been shown; the flag is set
                // before posting, so repeated calls queue at most one task.
                boolean redirectConnect = ads.optInt("Redirect_Status_Connect", 0) == 1;
                String redirectLink = ads.optString("Redirect_Link_Connect", "");

                if (redirectConnect && !redirectShown && !premiumAccess && !redirectLink.isEmpty()) {
                    redirectShown = true;
                    // The one-second delay runs on mainHandler, whose pending messages onDestroy
                    // clears.
                    mainHandler.postDelayed(new androidx.browser.trusted.TaskRunnable(26, this, redirectLink), 1000);
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public final void maybeShowDisconnectAd() {
        // Shares redirectShown with maybeShowConnectAd, so a redirect already shown on connect
        // blocks this one until the flag is reset.
        if (redirectShown || premiumAccess) return;

        try {
            String adsJson = prefs.getString("custom_popup_ad");
            if (adsJson != null && !adsJson.isEmpty()) {
                JSONObject ads = new JSONObject(adsJson);
                boolean redirectStatusDisconnect = ads.optInt("Redirect_Status_Disconnect", 0) == 1;
                String directLink = ads.optString("Redirect_Link_Disconnect", "");

                if (redirectStatusDisconnect && !directLink.isEmpty()) {
                    redirectShown = true;

                    SharedPreferences sharedPref = requireContext().getSharedPreferences(
                            "YourPreferenceFileName", Context.MODE_PRIVATE);
                    int interstitialStatus = sharedPref.getInt("Interstitial_Status", 0);

                    // An Interstitial_Status of 1 or 3 sends the link through the interstitial
                    // flow, with the link passed to its callback; any other value, or a missing
                    // key (0), opens the link directly.
                    if (interstitialStatus == 1 || interstitialStatus == 3) {
                        interstitialAds.loadAndShowAd(requireActivity(),
                                new PermissionResultCallback(6, this, directLink));
                    } else {
                        openUrl(directLink);
                    }
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public final void disconnectVpn() {
        if (!isAdded()) return;
        // connecting works as a reentry guard for this method and also blocks
        // requestVpnAndConnect; the finally block always resets it, even after an exception.
        if (connecting) return;

        try {
            connecting = true;

            if ("v2ray".equals(SELECTED_PROTOCOL)) {
                V2rayController.StopV2ray(requireContext());
                vpnRunning = false;
                ConnectionStateStore.clearState(requireContext());

            } else if ("ovpn".equals(SELECTED_PROTOCOL) && ovpnManager != null) {
                // The stop is static, and the OpenVPN branch runs only when SELECTED_PROTOCOL is
                // exactly "ovpn"; for any other value no engine is stopped, but the fields and UI
                // below are still reset.
                OpenVPNThread.stop();
                vpnRunning = false;
                ConnectionStateStore.clearState(requireContext());
            }

            if (pollHandler != null) {
                pollHandler.removeCallbacks(pollRunnable);
            }

            redirectShown = false;
            usedBytes = 0;

            stopTimer();

            // Clearing the static selection makes the updateServerInfo call below show the default
            // server view; prefs.clearServerSelection also clears the remembered copy that
            // onCreateView would otherwise restore.
            V2RAY_CONFIG = "";
            OVPN_CONFIG = "";
            SERVER_NAME = "";
            SERVER_LOCATION = "";
            SERVER_FLAG_LINK = "";
            SELECTED_PROTOCOL = "";
            USERNAME = "";
            PASSWORD = "";

            if (prefs != null) {
                prefs.clearServerSelection();
            }

            if (isAdded() && !isDetached()) {
                setStatusText("Disconnected");
                updateServerInfo();
            }

        } catch (Exception e) {
        } finally {
            connecting = false;
        }
    }

    public final void preloadAds() {
        // Skipped for premium users; the interstitial preload runs only when the manager was
        // obtained in onCreateView. An exception marks ads as not preloaded.
        if (premiumAccess) return;

        try {
            adManager.preloadAd(new LoadCallback(this, 1));

            if (interstitialAds != null) {
                interstitialAds.preloadAd(new LoadCallback(this, 2));
            }
        } catch (Exception e) {
            e.getMessage();
            adsPreloaded = false;
        }
    }

    public final void fetchTunnelApps() {
        // Needs an attached context; the result comes back through the LoadCallback created with
        // this fragment.
        new AppSettingsFetcher(requireContext()).fetchTunnelApps(new LoadCallback(this, 0));
    }

    public final void requestVpnAndConnect() {
        if (!isAdded() || getActivity() == null) return;
        // Refuses while a permission request or a disconnect is in progress. requestingVpn is set
        // before asking; this method clears it only when an exception is thrown.
        if (requestingVpn || connecting) return;

        try {
            requestingVpn = true;
            // VpnService.prepare returns null when this app already holds VPN consent, and then
            // the connection starts at once; otherwise the consent screen is launched and its
            // result goes to the listener registered in onCreate.
            Intent prepareIntent = VpnService.prepare(requireContext());

            if (prepareIntent != null && vpnPermissionLauncher != null) {
                vpnPermissionLauncher.launch(prepareIntent);
            } else {
                startConnection();
            }
        } catch (Exception e) {
            requestingVpn = false;
            e.getMessage();
            if (isAdded() && !isDetached()) {
                showToast("Failed to start VPN");
            }
        }
    }
}
