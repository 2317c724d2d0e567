// Stands in for lifecycle's DispatchQueue: its queue and drainQueue(), which runs what is queued.
package androidx.lifecycle;

import java.util.ArrayDeque;
import java.util.Queue;

public final class DispatchQueue {
    public final Queue<Runnable> queue = new ArrayDeque<>();

    /**
     * Runs every queued task, including ones queued while draining; the lifecycle class only
     * drains when not paused or finished and guards against reentry.
     */
    public final void drainQueue() {
        Runnable r;
        while ((r = queue.poll()) != null) r.run();
    }
}
