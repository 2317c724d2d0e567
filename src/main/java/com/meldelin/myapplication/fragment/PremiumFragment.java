/*
 * Builds the premium screen in code and starts a monthly subscription purchase through the billing
 * library. onCreateView shows the premium state, any non-empty banner addresses and, for free
 * users, a button whose tap runs subscribe. subscribe connects a new billing client, looks up the
 * monthly product, then launches the purchase flow for its first offer. Each of these steps runs
 * inside the previous step's callback.
 */
package com.meldelin.myapplication.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.meldelin.myapplication.R;
import com.meldelin.myapplication.helpers.Helpers;
import com.squareup.picasso.Picasso;

import events.WindowInsetsListener;

import java.util.Collections;

import premium.PremiumChecker;

// Premium state, the subscription banners and the monthly subscription.
public class PremiumFragment extends Fragment {

    public BillingClient billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Helpers helpers = new Helpers(requireContext());
        LinearLayout view = new LinearLayout(requireContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(32, 32, 32, 32);
        TextView state = new TextView(requireContext());
        // Read once when the view is built; the screen does not refresh if access changes while it
        // is shown.
        boolean premium = PremiumChecker.checkPremiumAccess(requireContext());
        state.setText(premium ? "Premium Access is active" : "Free plan");
        view.addView(state);
        for (String key : new String[]{"google_play_banner_url", "bkash_banner_url"}) {
            String url = helpers.getString(key);
            // A key with an empty value adds no banner.
            if (url.isEmpty()) continue;
            ImageView banner = new ImageView(requireContext());
            // -1 is MATCH_PARENT, so each banner fills the width and is 240 pixels high.
            view.addView(banner, new LinearLayout.LayoutParams(-1, 240));
            Picasso.get().load(url).into(banner);
        }
        if (!premium) {
            Button buy = new Button(requireContext());
            buy.setText("Subscribe monthly");
            buy.setOnClickListener(v -> subscribe());
            view.addView(buy);
        }
        return view;
    }

    // The store's product page for billing_monthly01; the purchase is synced at the next launch
    final void subscribe() {
        // A new client is built on each tap and kept in billingClient, which the callbacks below
        // use.
        billingClient = BillingClient.newBuilder(requireContext()).enablePendingPurchases()
                .setListener(new WindowInsetsListener(28)).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any setup code other than OK ends the attempt. isAdded guards requireContext,
                // which throws once the fragment is detached.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (isAdded()) Toast.makeText(requireContext(), "Billing unavailable", Toast.LENGTH_SHORT).show();
                    return;
                }
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(getString(R.string.billing_monthly01))
                                .setProductType(BillingClient.ProductType.SUBS).build())).build(),
                        (detailsResult, details) -> {
                            // The lookup answers later, so the fragment may be gone by then; an
                            // empty list means no product came back.
                            if (details.isEmpty() || !isAdded()) return;
                            // Only the first product and its first offer token are used.
                            billingClient.launchBillingFlow(requireActivity(), BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(details.get(0))
                                                    .setOfferToken(details.get(0).getSubscriptionOfferDetails()
                                                            .get(0).getOfferToken()).build())).build());
                        });
            }

            // A lost connection is left alone; the next tap starts a fresh client.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
