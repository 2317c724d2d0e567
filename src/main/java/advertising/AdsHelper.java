/*
 * Places a new AdView, never asked to load, into a container for non-premium users; initializeAds
 * does nothing.
 */
package advertising;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import premium.PremiumChecker;

// Stand-in for the banner ads: the banner's place is kept for a free user, no ad is loaded into it.
public class AdsHelper {

    public static void initializeAds(Context context) {
    }

    public static void loadBannerAd(Activity activity, FrameLayout container) {
        // A null activity or premium access leaves the container untouched; every other call adds
        // one more view.
        if (activity == null || PremiumChecker.checkPremiumAccess(activity)) return;
        container.addView(new AdView(activity));
    }
}
