/*
 * Answers only from the stored isPremium flag, building a new Helpers on every call, so no network
 * request happens here.
 */
package premium;

import android.content.Context;

import com.meldelin.myapplication.helpers.Helpers;

// Premium comes from the panel's user status or a synced purchase.
public class PremiumChecker {

    public static boolean checkPremiumAccess(Context context) {
        return new Helpers(context).getBoolean("isPremium");
    }
}
