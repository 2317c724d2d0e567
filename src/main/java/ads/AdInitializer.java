/*
 * Gives the app an ad start-up hook that does nothing when called.
 */
package ads;

import android.app.Activity;

// Stand-in for the ad network's start-up: the network is not rebuilt here, so there is nothing to start.
public class AdInitializer {

    public static void initializeAds(Activity activity) {
    }
}
