/*
 * Robolectric tests that launch MainActivity and check where its start-up flow ends: which
 * activity it opens next, what lands in the static ServerRegistry.arrayList, and what it writes to
 * Helpers and the "VPNPreferences" preferences. Network answers arrive off the main thread and are
 * handled on the main looper, so tests poll with waitFor until the activity finishes. Other tests
 * build the activity with create() only and call one step directly, such as update checking,
 * server parsing or settings saving. setUp must run first so every test starts from the same
 * device id and an empty registry.
 */
package com.meldelin.myapplication.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.meldelin.myapplication.R;
import com.meldelin.myapplication.helpers.ConnectionStateStore;
import com.meldelin.myapplication.helpers.EncryptedPayload;
import com.meldelin.myapplication.helpers.Helpers;
import com.meldelin.myapplication.helpers.PurchaseSyncer;
import com.meldelin.myapplication.helpers.ServerRegistry;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import premium.PremiumChecker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application, used as the context for secure settings and shared preferences in
     * every test.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts from this one ANDROID_ID; serverListThatFailsFallsBackToTheCachedOne
        // overwrites it so the fetched list won't decrypt.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8c41d07e2b9a6f13");
        // The registry is a static list, so it is emptied before each test; otherwise size and
        // first-entry checks would also count servers left by an earlier test.
        ServerRegistry.arrayList.clear();
    }

    // The panel answers on other threads; its answers are handled on the main looper
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds, before giving up.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Runs the callbacks the background work has posted, so the condition can change
            // between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Turns a timeout into a test failure rather than letting the test go on with a
        // half-finished launch.
        assertTrue(done.getAsBoolean());
    }

    static TextView dialogText(int id) {
        // Only the most recently created dialog is searched, so a test reads whichever dialog the
        // activity showed last.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void launchLoadsTheServersThenOpensTheMainScreen() throws Exception {
        // setup() runs the whole create, start and resume sequence, which starts the launch flow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity finishes once it hands over to the next screen, so finishing marks the end
        // of the launch.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Auto Select", ServerRegistry.arrayList.get(0).get("serverName"));
        assertEquals(5, ServerRegistry.arrayList.size());
        assertEquals(1, activity.helpers.getInt("isBangladeshi"));
        assertFalse(activity.helpers.getBoolean("isPremium"));
        // 500L << 20 is 500 × 1,048,576 = 524,288,000 bytes, so a limit in megabytes is expected
        // to be stored as bytes.
        assertEquals(500L << 20, app.getSharedPreferences("VPNPreferences", 0).getLong("BANDWIDTH_LIMIT", 0));
    }

    @Test
    public void serverListThatFailsFallsBackToTheCachedOne() throws Exception {
        // A cached list is written to preferences and the in-memory copy is cleared, so only the
        // cached copy can refill the registry.
        ServerRegistry.arrayList.add(CommonActivityTest.server("Cached", "v2ray", "{}"));
        new Helpers(app).saveServersToSharedPreferences();
        ServerRegistry.arrayList.clear();
        // A list encrypted for another device doesn't decrypt here
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity::isFinishing);
        // The fetch failed, yet the registry is filled from the saved copy.
        assertEquals("Cached", ServerRegistry.arrayList.get(0).get("serverName"));
    }

    @Test
    public void offlineShowsNoInternetAndRetryGoesOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that connectivity can be restored for the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the activity treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No Internet Connection", dialogText(R.id.tv_heading).getText().toString());
        // Offline, the activity never starts fetching the user.
        assertFalse(activity.userFetchStarted);

        // Connectivity returns before Retry is clicked, so the retry can carry the launch through
        // to the main screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        ((Button) dialogText(R.id.btn_positive)).performClick();
        waitFor(activity::isFinishing);
        assertEquals(CommonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseRestoreFindsBillingUnavailableAndStaysUnpaid() throws Exception {
        // create() stops after onCreate, so billing is started by hand below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.initBilling();
        ShadowLooper.idleMainLooper();
        // The billing client never becomes ready under Robolectric, which is the unavailable case
        // this test covers.
        assertFalse(activity.billingClient.isReady());
        // A purchase the panel doesn't know grants nothing
        MainActivity.syncPurchase(activity, new Purchase("{\"purchaseToken\":\"t1\",\"purchaseState\":1}", "s"),
                new PurchaseSyncer(activity));
        // About 2 seconds for the sync answer to come back; there is nothing to wait for with
        // waitFor, because the expected result is that nothing changes.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(PremiumChecker.checkPremiumAccess(activity));
    }

    @Test
    public void savedLiveConnectionGoesStraightToTheMainScreen() throws Exception {
        // A saved connection makes the activity take the shortcut that skips the server fetch.
        ConnectionStateStore.saveState(app, "v2ray", "Singapore 1", "Singapore", "flag", "{}", "", "");
        ServerRegistry.arrayList.add(CommonActivityTest.server("Cached", "v2ray", "{}"));
        new Helpers(app).saveServersToSharedPreferences();
        ServerRegistry.arrayList.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No fetch: the cached servers come back and the main screen opens at once
        assertTrue(activity.isFinishing());
        assertEquals("Cached", ServerRegistry.arrayList.get(0).get("serverName"));
        assertEquals(CommonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved server name is copied into the static Dashboard.SERVER_NAME.
        assertEquals("Singapore 1", Dashboard.SERVER_NAME);
        // Clears the saved connection so that no later launch takes the shortcut.
        ConnectionStateStore.clearState(app);
    }

    @Test
    public void forceUpdateDialogsFollowTheVersionCompare() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        JSONObject update = new JSONObject().put("Force_Update", "1").put("Title", "Update").put("Description", "d")
                .put("App_Link", "https://vpnpanel.example/app").put("current_version", "63.10");
        // 63.10 is newer than the installed 63.3: forced update, Update Now / Exit
        activity.checkForceUpdate(update);
        // Force_Update "1" makes the dialog's negative button read Exit.
        assertEquals("Exit", dialogText(R.id.btn_negative).getText().toString());
        ((Button) dialogText(R.id.btn_negative)).performClick();
        // Exit closes the app instead of going on.
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Force_Update "2" gives an optional update whose negative button lets the launch
        // continue.
        activity.checkForceUpdate(update.put("Force_Update", "2"));
        assertEquals("Update Later", dialogText(R.id.btn_negative).getText().toString());
        ((Button) dialogText(R.id.btn_negative)).performClick();
        // Update Later goes on to the next activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // Equal ("63.3.0") or older versions go straight on
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // "63.3.0" compares equal to the installed 63.3, so a trailing zero part doesn't count as
        // newer.
        activity.checkForceUpdate(update.put("current_version", "63.3.0"));
        // With no dialog shown, the activity moves on and finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverParsingKeepsTheEntriesBeforeABadOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The padded Vconfig checks that whitespace and the trailing newline are trimmed.
        JSONObject good = new JSONObject().put("Server_Name", "A").put("Server_Location", "L").put("flagURL", "f")
                .put("Premium_Status", "0").put("Protocol", "v2ray").put("Vconfig", " cfg \n").put("Password", "LOCKED");
        // The middle entry has only a name, so all the fields that entry A carries are missing.
        activity.loadServers(new JSONArray().put(good).put(new JSONObject().put("Server_Name", "B")).put(good));
        // Two entries with A at index 1 show that parsing stops at B: the copy of A after it is
        // never added.
        assertEquals(2, ServerRegistry.arrayList.size());
        assertEquals("cfg", ServerRegistry.arrayList.get(1).get("config"));
        assertEquals("LOCKED", ServerRegistry.arrayList.get(1).get("password"));
        // allowed_package is absent from the input and defaults to "[]".
        assertEquals("[]", ServerRegistry.arrayList.get(1).get("allowed_package"));

        // A payload that doesn't decrypt for this device loads nothing
        assertFalse(activity.loadEncryptedServers(new EncryptedPayload("AAAA", "AAAAAAAAAAAAAAAA", "AAAA"), "x"));
    }

    @Test
    public void bandwidthLimitIsReadInMegabytesWithA3GbDefault() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Bandwidth_Limit "abc" isn't a number, so the default applies.
        JSONObject other = new JSONObject().put("bkash_username", "u").put("bkash_password", "p")
                .put("bkash_app_key", "k").put("bkash_app_secret", "s").put("Bandwidth_Limit", "abc");
        activity.saveOtherInfo(other);
        // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes, the 3 GB default.
        assertEquals(3L << 30, app.getSharedPreferences("VPNPreferences", 0).getLong("BANDWIDTH_LIMIT", 0));
    }
}
