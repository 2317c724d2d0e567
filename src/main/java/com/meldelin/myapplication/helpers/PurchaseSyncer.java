/*
 * Posts the device id, product id and the purchase's token as form fields, then reports the
 * panel's verdict to the callback as one boolean. Any failure reports false: a network error, a
 * body that is not JSON, or a "success" field that is missing or false.
 */
package com.meldelin.myapplication.helpers;

import android.content.Context;
import android.provider.Settings;

import callbacks.PermissionResultCallback;

import com.android.billingclient.api.Purchase;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Tells the panel of a store purchase; the panel answers whether it grants premium.
public class PurchaseSyncer {

    public final Context context;

    public PurchaseSyncer(Context context) {
        this.context = context;
    }

    public final void syncExistingPurchase(Purchase purchase, String productId, PermissionResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("product_id", productId);
        params.put("purchase_token", purchase.getPurchaseToken());
        // In Volley, method 1 is POST, so getParams below supplies the form body.
        StringRequest request = new StringRequest(1, "https://vpnpanel.example/avpn/purchase_sync.php",
                response -> {
                    boolean granted;
                    try {
                        // optBoolean returns false when "success" is absent.
                        granted = new JSONObject(response).optBoolean("success");
                    } catch (Exception e) {
                        granted = false;
                    }
                    callback.onResult(granted);
                },
                error -> callback.onResult(false)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Each call builds a new request queue; Volley delivers the response on the main thread.
        Volley.newRequestQueue(context).add(request);
    }
}
