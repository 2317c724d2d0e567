/*
 * Keeps one shared manager whose load calls answer their callback with false before returning, so
 * callers go straight on as if no ad appeared.
 */
package advertising;

import android.app.Activity;
import android.content.Context;

import callbacks.AdResultCallback;

import dashboard.LoadCallback;

// Stand-in for the connect ad manager: the ad network is not rebuilt, so every load reports no ad.
public class AdManager {

    static AdManager instance;

    public static AdManager getInstance(Context context) {
        // The context is not kept; every call shares the first instance.
        if (instance == null) instance = new AdManager();
        return instance;
    }

    public final void preloadAd(LoadCallback callback) {
        callback.onLoaded(false);
    }

    public final void loadAndShowAd(Activity activity, AdResultCallback callback) {
        callback.onResult(false);
    }

    public final void cleanup() {
    }
}
