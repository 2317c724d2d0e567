/*
 * Each new thread runs r wrapped in TaskRunnable case 12. As the test shows, that wrapper first
 * sets the thread's process priority and StrictMode thread policy to the stored values. Name and
 * daemon status stay at Thread's defaults.
 */
package threading;

import android.os.StrictMode;

import androidx.browser.trusted.TaskRunnable;

import java.util.concurrent.ThreadFactory;

// Makes threads that run at the given priority under the given policy (TaskRunnable case 12).
public final class PriorityThreadFactory implements ThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadFactory(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(new TaskRunnable(12, this, r));
    }
}
