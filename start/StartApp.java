// The start command's host: runs the app on Robolectric's Android as a device would (launcher activity
// first, then each activity it starts) and prints what every screen shows. Run with the panel stand-in up.
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldelin.myapplication.R;
import com.meldelin.myapplication.screens.MainActivity;
import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // -Ddevice.id lets a run use another device id; by default it is the same id the tests
        // use.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, System.getProperty("device.id", "8c41d07e2b9a6f13"));
        // What a device does before the app runs: its providers started, notifications allowed
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // setup() runs the full create, start and resume sequence, as a launch from the home
        // screen would.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        // 300 rounds of 50 ms, about 15 seconds, to follow the chain of activities one launch
        // after another.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component can't be built into an activity, so they are skipped.
            if (next != null && next.getComponent() != null) {
                // Building from the intent itself passes its extras on to the new activity.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper();
                print(activity);
            }
            Thread.sleep(50);
        }
        // Prints whatever screen the chain ended on.
        print(activity);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // Stops here unless the run ended on a screen with bottom navigation.
        if (nav == null) return;
        // Visits every tab and ends on home, so the connect steps below start from the home
        // screen.
        for (int item : new int[]{R.id.nav_servers, R.id.nav_premium, R.id.nav_profile, R.id.nav_settings, R.id.nav_home}) {
            nav.setSelectedItemId(item);
            ShadowLooper.idleMainLooper();
            print(activity);
        }
        // -Dconnect=N: pick server N in the list, connect (consent allowed), then disconnect (Yes)
        if (System.getProperty("connect") == null) return;
        activity.findViewById(R.id.select_server).performClick();
        ShadowLooper.idleMainLooper();
        // The server list is taken as the first child of the fragment container.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        // The list position comes from -Dconnect.
        list.performItemClick(null, Integer.getInteger("connect"), 0);
        ShadowLooper.idleMainLooper();
        print(activity);
        activity.findViewById(R.id.connect_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The VPN consent screen is started for a result; answering RESULT_OK plays the user
        // allowing it, and null means no consent was asked for.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        print(activity);
        // 30 rounds, each advancing the main looper clock by 100 ms (3 seconds in all), long
        // enough for OpenVpnApi's CONNECTED update, which is posted 500 ms after start.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        print(activity);
        // Disconnecting asks for confirmation in a dialog.
        activity.findViewById(R.id.disconnect_btn).performClick();
        print(activity);
        // btn_negative is clicked as the Yes answer that confirms the disconnect.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        ShadowLooper.idleMainLooper();
        print(activity);
    }

    /**
     * Prints the activity's visible texts, then the latest dialog if it is still showing, then the
     * latest toast.
     */
    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps one toast from being printed again on the next call.
        ShadowToast.reset();
    }

    static void texts(View view, String indent) {
        // A view that isn't visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view with text prints its text, with line breaks shown as " | " to keep one output
        // line per view; otherwise its content description is printed if it has one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " | "));
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so the output is a flat list of texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
