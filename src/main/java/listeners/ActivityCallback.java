/*
 * Links MainActivity's startup to billing and to the settings fetch. When the billing client
 * connects with OK, it asks for subscriptions and hands each completed one to
 * MainActivity.syncPurchase with a new PurchaseSyncer. When settings arrive, it first makes sure
 * helpers exists and then applies them. If applying fails, the user is moved to the common screen.
 */
package listeners;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.meldelin.myapplication.helpers.AppSettingsFetcher;
import com.meldelin.myapplication.helpers.Helpers;
import com.meldelin.myapplication.helpers.PurchaseSyncer;
import com.meldelin.myapplication.screens.MainActivity;

import org.json.JSONObject;

// MainActivity's billing connection (restores existing purchases) and its app-settings fallback.
public class ActivityCallback implements BillingClientStateListener, AppSettingsFetcher.Callback {

    public final MainActivity activity;

    public ActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Any response code other than OK leaves purchases unrestored for this launch, and no
        // query is made on a client that did not connect.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        activity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), (queryResult, purchases) -> {
            for (Purchase purchase : purchases) {
                // Pending or unspecified purchases are skipped, so only paid subscriptions are
                // synced.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    MainActivity.syncPurchase(activity, purchase, new PurchaseSyncer(activity));
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Purchases are restored again at the next launch
    }

    @Override
    public void onResult(JSONObject settings) {
        // A restored connection leaves helpers unset (see MainActivity.onCreate)
        if (activity.helpers == null) activity.helpers = new Helpers(activity);
        try {
            activity.applyConfig(settings);
        } catch (Exception e) {
            // Any exception from applyConfig, not only a JSON error, leads here, so a bad settings
            // object still ends on a usable screen.
            activity.openCommonActivity();
        }
    }
}
