/*
 * Tries to open appLink in whatever app handles it. If starting that activity throws, for instance
 * when no app can handle the link, it opens the store listing for AppInfo.packageName instead.
 * After either attempt, type 1 closes every activity of the app and any other type resumes the
 * launch.
 */
package listeners;

import android.content.Intent;
import android.net.Uri;

import com.meldelin.myapplication.helpers.AppInfo;
import com.meldelin.myapplication.screens.MainActivity;

// Update Now: opens the app's link (else its store listing); 1 = forced, the app then closes.
public class UpdateClickListener implements Runnable {

    public final MainActivity activity;
    public final String appLink;
    public final int type;

    public UpdateClickListener(MainActivity activity, String appLink, int type) {
        this.activity = activity;
        this.appLink = appLink;
        this.type = type;
    }

    @Override
    public void run() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (Exception e) {
            activity.openStoreListing(AppInfo.packageName);
        }
        if (type == 1) activity.finishAffinity();
        else activity.continueLaunch();
    }
}
