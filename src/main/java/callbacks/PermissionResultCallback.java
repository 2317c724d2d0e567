/*
 * Acts on a finished request according to type, casting target to the class that type expects.
 */
package callbacks;

import android.content.Context;

import com.meldelin.myapplication.helpers.Helpers;
import com.meldelin.myapplication.screens.Dashboard;

// 7: the panel's answer to a purchase sync (target: the activity); 6: an interstitial has closed,
// open the link (target: the Dashboard).
public class PermissionResultCallback {

    public final int type;
    public final Object target;
    public final String value;

    public PermissionResultCallback(int type, Object target, String value) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    public final void onResult(boolean ok) {
        // Type 6 opens value whether or not ok is true; any other type stores premium only when ok
        // is true, and a false result changes nothing.
        if (type == 6) ((Dashboard) target).openUrl(value);
        else if (ok) new Helpers((Context) target).putBoolean("isPremium", true);
    }
}
