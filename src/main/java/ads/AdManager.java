/*
 * Holds one shared manager built from the application context. fetchAd only clears isLoading, and
 * showAdIfAvailable just calls fetchAd, so no ad is ever shown.
 */
package ads;

import android.app.Application;
import android.content.Context;

// Stand-in for the app-open ad manager: the ad network is not rebuilt, so no ad ever loads.
public class AdManager {

    static AdManager instance;
    public final Context context;
    public boolean isLoading = false;

    public AdManager(Context context) {
        this.context = context;
    }

    public static AdManager getInstance(Application application) {
        // Built on the first call only; later calls return that instance and ignore their
        // application.
        if (instance == null) instance = new AdManager(application);
        return instance;
    }

    // A request ends at once with no ad
    public final void fetchAd() {
        isLoading = false;
    }

    // With no ad loaded, another is asked for
    public final void showAdIfAvailable() {
        fetchAd();
    }
}
