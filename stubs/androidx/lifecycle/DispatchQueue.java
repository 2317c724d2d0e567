// Stands in for lifecycle's DispatchQueue: its queue (d) and drainQueue(), which runs what is queued.
package androidx.lifecycle;

import java.util.ArrayDeque;
import java.util.Queue;

public final class DispatchQueue {
    public final Queue<Runnable> d = new ArrayDeque<>();

    public final void drainQueue() {
        Runnable r;
        while ((r = d.poll()) != null) r.run();
    }
}
