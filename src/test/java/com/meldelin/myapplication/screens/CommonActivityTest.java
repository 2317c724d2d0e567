/*
 * Drives CommonActivity under Robolectric through its real screens: picking servers from the list,
 * connecting over V2Ray or OpenVPN with the consent screen answered, disconnecting through the
 * dialog, and restarting the activity. setUp fills the static ServerRegistry with four rows (a
 * usable V2Ray server, a usable OpenVPN server, a locked one and a paid one), clears Dashboard's
 * static selection, grants notification permission and starts the activity. The main looper is
 * idled after each UI action, so posted work has run before the asserts. tearDown stops both VPN
 * engines, whose state outlives the activity.
 */
package com.meldelin.myapplication.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.browser.trusted.TaskRunnable;

import com.meldelin.myapplication.R;
import com.meldelin.myapplication.fragment.XzFragment;
import com.meldelin.myapplication.helpers.ConnectionStateStore;
import com.meldelin.myapplication.helpers.Helpers;
import com.meldelin.myapplication.helpers.ServerRegistry;
import com.squareup.picasso.PicassoProvider;

import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import v2ray.V2rayController;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    /**
     * Smallest V2Ray config the connect path accepts here: one vmess outbound.
     */
    static final String V2RAY = "{\"outbounds\":[{\"protocol\":\"vmess\"}]}";
    /**
     * OpenVPN config whose certificate has no ca tags around it, so the test can check that the
     * app adds them.
     */
    static final String OVPN = "client\nproto udp\nremote 127.0.0.1 1194\n-----BEGIN CERTIFICATE-----\nAB\n-----END CERTIFICATE-----\n";
    Context app = RuntimeEnvironment.getApplication();
    Helpers helpers = new Helpers(app);
    ActivityController<CommonActivity> controller;
    CommonActivity activity;
    Dashboard dashboard;

    /**
     * Builds one registry row with the keys the list and dashboard read. Location and flag link
     * come from the name, and the row is free, unlocked and has no allowed packages.
     */
    static HashMap<String, String> server(String name, String protocol, String config) {
        HashMap<String, String> s = new HashMap<>();
        s.put("serverName", name);
        s.put("server_location", name + " City");
        s.put("ImageLINK", "https://vpnpanel.example/flag/" + name + ".png");
        s.put("config", config);
        s.put("isPaid", "0");
        s.put("protocol", protocol);
        s.put("username", "u");
        s.put("password", "p");
        s.put("locked", "false");
        s.put("allowed_package", "[]");
        return s;
    }

    @Before
    public void setUp() {
        // A device starts the app's content providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Dashboard's selection is static, so it is cleared to keep one test's pick from leaking
        // into the next.
        Dashboard.SERVER_NAME = Dashboard.SERVER_FLAG_LINK = "";
        // The registry is static too; clearing it first keeps the rows at positions 0 to 3:
        // Germany, Berlin, Tokyo, Paris.
        ServerRegistry.arrayList.clear();
        ServerRegistry.arrayList.add(server("Germany", "v2ray", V2RAY));
        ServerRegistry.arrayList.add(server("Berlin", "ovpn", OVPN));
        HashMap<String, String> locked = server("Tokyo", "v2ray", "");
        locked.put("locked", "true");
        locked.put("locked_message", "Upgrade to unlock");
        ServerRegistry.arrayList.add(locked);
        HashMap<String, String> premium = server("Paris", "v2ray", V2RAY);
        premium.put("isPaid", "1");
        ServerRegistry.arrayList.add(premium);
        start();
    }

    @After
    public void tearDown() {
        V2rayController.StopV2ray(app);
        OpenVPNThread.stop();
    }

    void start() {
        // setup runs create, start and resume; idling afterwards runs the work they posted.
        controller = Robolectric.buildActivity(CommonActivity.class).setup();
        activity = controller.get();
        dashboard = activity.dashboardFragment;
        ShadowLooper.idleMainLooper();
    }

    void pick(int row) {
        // The list is opened from the dashboard only while the dashboard is showing; otherwise the
        // list is already on screen.
        if (dashboard.isAdded()) dashboard.selectServerView.performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.selectServersFragment.getView();
        list.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
    }

    void connect() {
        dashboard.connectButton.performClick();
        ShadowLooper.idleMainLooper();
        // The VPN consent screen is answered with OK
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Clearing the started activities keeps later getNextStartedActivity calls from seeing the
        // consent intent.
        shadowOf(activity).clearNextStartedActivities();
        // Two seconds of looper time let the connection move from Connecting to Connected.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    String status() {
        return dashboard.statusView.getText().toString();
    }

    void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void v2rayConnectsWithTheSplitTunnelSetAndDisconnectsOnYes() throws Exception {
        for (String pkg : new String[]{"a", "b", "c"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Three installed apps, with a and b saved as split-tunneled.
        app.getSharedPreferences("SplitTunnelingPrefs", 0).edit().putStringSet("splitTunneledApps", new HashSet<>(Arrays.asList("a", "b"))).apply();
        pick(0);
        // With a also in the server's allowed set, the tunneled set ends up as b and c, without a.
        Dashboard.SERVER_ALLOWED_APPS = new HashSet<>(Arrays.asList("a"));
        assertEquals("Germany", dashboard.serverNameView.getText().toString());
        connect();
        assertEquals("Connected", status());
        assertTrue(dashboard.tunneledApps.containsAll(Arrays.asList("b", "c")));
        assertFalse(dashboard.tunneledApps.contains("a"));
        // Moving the start back by 3723 s, which is 1 h 2 min 3 s, makes the next tick show
        // 01:02:03.
        dashboard.timerStartMillis -= 3723_000;
        dashboard.timerRunnable.run();
        assertEquals("01:02:03", dashboard.timerView.getText().toString());

        dashboard.disconnectButton.performClick();
        dialogButton(R.id.btn_positive);
        // The positive button keeps the connection; only the negative button disconnects.
        assertEquals("Connected", status());
        dashboard.disconnectButton.performClick();
        dialogButton(R.id.btn_negative);
        assertEquals("Disconnected", status());
        // Disconnecting also clears the shown server and brings back the connect button.
        assertEquals("Select server", dashboard.serverNameView.getText().toString());
        assertEquals(View.VISIBLE, dashboard.connectButton.getVisibility());
        assertFalse(ConnectionStateStore.getState(app).isConnected);
    }

    @Test
    public void openVpnGetsTheRewrittenConfig() {
        pick(1);
        connect();
        assertEquals("Connected", status());
        // The profile handed to OpenVPN starts with auth-user-pass and contains every directive
        // listed below.
        assertTrue(VpnStatus.profile.startsWith("auth-user-pass\n"));
        // The bare certificate is wrapped in ca tags, and routing, DNS, IPv6-route and exit
        // directives are added.
        for (String line : new String[]{"<ca>\n-----BEGIN", "END CERTIFICATE-----\n</ca>", "remote-cert-tls server",
                "redirect-gateway def1", "dhcp-option DNS 1.1.1.1", "explicit-exit-notify 3", "pull-filter ignore \"route-ipv6\""}) {
            assertTrue(line, VpnStatus.profile.contains(line));
        }
        // addCaTags returns null for null, leaves text that already has ca tags unchanged, and
        // does not wrap a lone BEGIN line.
        assertNull(Dashboard.addCaTags(null));
        assertEquals("a\n<ca>x</ca>", Dashboard.addCaTags("a\n<ca>x</ca>"));
        assertEquals("-----BEGIN CERTIFICATE-----", Dashboard.addCaTags("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void connectWithoutServerStartsNothing() {
        dashboard.connectButton.performClick();
        ShadowLooper.idleMainLooper();
        // With no server picked, connect shows a toast, opens the list and starts no V2Ray
        // connection.
        assertEquals("Please select a server", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.selectServersFragment.isAdded());
        assertEquals(states.V2rayConnectionState.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void lockedAndPremiumServersAreRefused() {
        pick(2);
        // Tokyo is locked, so its locked_message is shown instead of selecting it.
        assertEquals("Upgrade to unlock", ShadowToast.getTextOfLatestToast());
        pick(3);
        // Paris has isPaid 1, so the premium screen opens and SERVER_NAME stays empty.
        assertTrue(activity.premiumFragment.isAdded());
        assertEquals("", Dashboard.SERVER_NAME);
    }

    @Test
    public void rememberedServerIsShownAfterARestart() {
        helpers.putBoolean("isRememberServerOn", true);
        pick(0);
        // Clearing the static selection makes the name after the restart come from the remembered
        // choice.
        Dashboard.SERVER_NAME = Dashboard.SERVER_FLAG_LINK = "";
        controller.pause().stop().destroy();
        start();
        assertEquals("Germany", dashboard.serverNameView.getText().toString());
    }

    @Test
    public void liveConnectionIsKeptWhenTheScreenComesBack() {
        pick(0);
        connect();
        // A recreated view leaves one V2Ray info receiver
        activity.getSupportFragmentManager().beginTransaction().detach(dashboard).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(dashboard).commitNow();
        // Counting receivers across the whole application would also catch one left behind by the
        // detached view.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("V2RAY_CONNECTION_INFO")).count());
        controller.pause().stop().destroy();
        start();
        // The new activity finds the running connection and shows it as Connected with the same
        // server.
        assertEquals("Connected", status());
        assertEquals("Germany", dashboard.serverNameView.getText().toString());
    }

    @Test
    public void usageOverTheLimitDisconnectsAFreeUser() {
        pick(0);
        connect();
        dashboard.bandwidthLimit = 10;
        // Upload 6 plus download 6 makes 12, over the limit of 10, while neither alone exceeds it,
        // so the total is what disconnects the free user.
        app.sendBroadcast(new Intent("V2RAY_CONNECTION_INFO").putExtra("UPLOAD_TRAFFIC", 6L).putExtra("DOWNLOAD_TRAFFIC", 6L));
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnected", status());
        assertEquals("Free data limit reached", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redirectsOpenOnceAndTheDisconnectOneAfterTheInterstitial() throws Exception {
        helpers.putString("custom_popup_ad", new JSONObject().put("Redirect_Status_Connect", "1")
                .put("Redirect_Link_Connect", "https://c.example").put("Redirect_Status_Disconnect", "1")
                .put("Redirect_Link_Disconnect", "https://d.example").toString());
        // Both redirect statuses are on, and interstitials are switched on in the ad preferences
        // file.
        app.getSharedPreferences("YourPreferenceFileName", 0).edit().putInt("Interstitial_Status", 1).apply();
        pick(0);
        connect();
        // The connect link opens right after connecting.
        assertEquals("https://c.example", shadowOf(activity).getNextStartedActivity().getDataString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three more seconds open nothing else, so the connect link opened only once.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dashboard.disconnectButton.performClick();
        dialogButton(R.id.btn_negative);
        // The disconnect link opens after the negative button is pressed.
        assertEquals("https://d.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannerStatusPicksSliderBannerOrNeither() {
        // Each row is banner status, slider visibility and ad-container visibility: 1 shows the ad
        // container, 2 the slider, 3 neither.
        int[][] expected = {{1, View.GONE, View.VISIBLE}, {2, View.VISIBLE, View.GONE}, {3, View.GONE, View.GONE}};
        for (int[] e : expected) {
            app.getSharedPreferences("YourPreferenceFileName", 0).edit().putInt("Banner_Status", e[0]).apply();
            // Banner_Status is read when the screen is built, so the activity is restarted for
            // each value.
            controller.pause().stop().destroy();
            start();
            assertEquals(e[1], dashboard.slideView.getVisibility());
            assertEquals(e[2], dashboard.adContainer.getVisibility());
        }
    }

    @Test
    public void refusedNotificationPermissionHoldsTheScreensAndAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED; while it is refused, no dashboard is created.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertNull(activity.dashboardFragment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button asks for the permission again, which records a new request.
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void taskRunnableToastsThroughXzFragment() {
        XzFragment screen = new XzFragment();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "xz").commitNow();
        // Case 24 shows the given text as a toast through the fragment.
        new TaskRunnable(24, screen, "Saved").run();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentsAndBackKey() {
        activity.onNewIntent(new Intent("SHOW_DISCONNECT_DIALOG"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This intent, sent while nothing is connected, ends in the toast checked here.
        assertEquals("ভিপিএন চালু আছে!", ShadowToast.getTextOfLatestToast());
        dashboard.selectServerView.performClick();
        ShadowLooper.idleMainLooper();
        // Opening the list takes the dashboard off the activity.
        assertFalse(dashboard.isAdded());
        activity.onNewIntent(new Intent("OPEN_DASHBOARD_FROM_NOTIFICATION"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The notification intent brings the dashboard back to resumed.
        assertTrue(dashboard.isResumed());

        // Back while connecting is held on the dashboard: a toast, no Exit App dialog
        pick(1);
        // Row 1 is the OpenVPN server; only the consent is answered, so the connection is still
        // Connecting.
        dashboard.connectButton.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Connecting", status());
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        assertEquals("Connecting, please wait", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(dashboard.isResumed());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Connected", status());

        // Once connected, back opens Exit App: positive keeps the app open and negative finishes
        // it.
        activity.onBackPressed();
        assertEquals("Exit App", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_heading)).getText().toString());
        dialogButton(R.id.btn_positive);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialogButton(R.id.btn_negative);
        assertTrue(activity.isFinishing());
    }
}
