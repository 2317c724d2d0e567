/*
 * Polls on handler every 100 ms while the ad manager reports loading, and fetches the server list
 * once loading ends or 3000 ms have passed since startTime. For example, a load still running at
 * 2950 ms gets one more check, and at 3050 ms the fetch starts anyway.
 */
package tasks;

import android.os.Handler;

import ads.AdManager;

import com.meldelin.myapplication.screens.MainActivity;

// Waits up to 3 s for the app-open ad to load, then fetches the server list.
public class AdLoadTask implements Runnable {

    public final MainActivity activity;
    public final AdManager adManager;
    public final long startTime;
    public final Handler handler;

    public AdLoadTask(MainActivity activity, AdManager adManager, long startTime, Handler handler) {
        this.activity = activity;
        this.adManager = adManager;
        this.startTime = startTime;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (adManager.isLoading && System.currentTimeMillis() - startTime < 3000) {
            // Posts this same instance again, so one task keeps polling until the condition fails.
            handler.postDelayed(this, 100);
        } else {
            activity.fetchServerList();
        }
    }
}
