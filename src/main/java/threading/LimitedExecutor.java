/*
 * A semaphore with limit permits caps how many tasks run at once. execute wraps each task in
 * TaskRunnable case 14 and queues it, then tries to hand tasks on. scheduleNext passes queued
 * tasks to the delegate for as long as a permit can be taken. The test shows that a task that
 * throws still frees its permit and lets the next queued task start.
 */
package threading;

import androidx.browser.trusted.TaskRunnable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

// Runs at most `limit` tasks at once on the delegate; the rest wait in a queue.
public final class LimitedExecutor implements Executor {
    public final Semaphore semaphore;
    private final Executor delegate;
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public LimitedExecutor(int limit, Executor delegate) {
        this.semaphore = new Semaphore(limit);
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        queue.add(new TaskRunnable(14, this, task));
        scheduleNext();
    }

    // Hands queued tasks to the delegate while permits last; TaskRunnable case 14 releases them.
    public final void scheduleNext() {
        while (!queue.isEmpty() && semaphore.tryAcquire()) {
            Runnable next = queue.poll();
            // Another thread can empty the queue between the isEmpty check and poll, so the permit
            // just taken is returned.
            if (next == null) semaphore.release();
            else delegate.execute(next);
        }
    }
}
