/*
 * Two framework calls wrapped for reuse: receiver registration with an explicit export flag, and a
 * short vibration.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

// Calls that take newer API forms.
public class CompatUtils {

    // API 33+: the engine's reports come from inside the app, so the receiver isn't exported
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A not-exported receiver gets only broadcasts from this app and the system.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static VibrationEffect createVibrationEffect() {
        // One 100 ms pulse at the device's default strength.
        return VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
