/*
 * Keeps one shared manager whose preload and show calls report false at once, so a waiting
 * PermissionResultCallback runs before loadAndShowAd returns.
 */
package advertising;

import android.app.Activity;
import android.content.Context;

import callbacks.PermissionResultCallback;

import dashboard.LoadCallback;

// Stand-in for the interstitial ad manager: the ad network is not rebuilt, so every load reports no ad.
public class InterstitialAdManager {

    static InterstitialAdManager instance;

    public static InterstitialAdManager getInstance(Context context) {
        if (instance == null) instance = new InterstitialAdManager();
        return instance;
    }

    public final void preloadAd(LoadCallback callback) {
        callback.onLoaded(false);
    }

    public final void loadAndShowAd(Activity activity, PermissionResultCallback callback) {
        // For callback type 6 this opens the link straight away.
        callback.onResult(false);
    }
}
