/*
 * Exercises TaskRunnable's numbered cases by building one with a target and an argument and
 * running it directly, then checking the effect on that object. The cases covered are one-shot and
 * pending providers, the permit-limited executor, blocking upload and download, dialogs built only
 * once, a descriptor hand-over that retries, and a group of small cases that forward to callbacks,
 * view tags, flags and report metadata. Robolectric supplies the Android classes. Tests that touch
 * static state, EventSender.listeners and IntentReceiver.received, remove what they added.
 */
package androidx.browser.trusted;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Process;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.lifecycle.DispatchQueue;

import com.bumptech.glide.load.data.i_2;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.meldelin.myapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import channels.SignalChannel;
import components.DeferredProvider;
import components.LazyProviderSet;
import delivery.ListDispatch;
import events.Event;
import events.EventHandler;
import messaging.BlockingDownloader;
import messaging.IntentReceiver;
import priority.Priority;
import providers.Provider;
import reporting.FlagStore;
import reporting.ReportingCore;
import runtime.EventSender;
import signals.Signal;
import threading.LimitedExecutor;
import threading.PriorityThreadFactory;
import ui.LoadingDialogController;
import ui.WaitDialogController;
import upload.BlockingUpload;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {
    /**
     * Each call builds a new TaskRunnable and runs it on the test thread, so its effect is visible
     * as soon as this returns.
     */
    private static void run(int task, Object target, Object argument) {
        new TaskRunnable(task, target, argument).run();
    }

    @Test
    public void providerIsGivenOnceThenRefused() {
        List<Provider<Object>> handed = new ArrayList<>();
        // The handler records every provider handed to the deferred, so the test can check how
        // many got through.
        DeferredProvider<Object> deferred = new DeferredProvider<>(handed::add);
        Provider<Object> first = () -> "v";
        run(9, deferred, first);
        assertEquals(List.of(first), handed);
        // A second hand-over through case 9 throws IllegalStateException and leaves the first
        // provider in place, so get still answers "v".
        assertThrows(IllegalStateException.class, () -> run(9, deferred, (Provider<Object>) () -> "w"));
        assertEquals("v", deferred.get());
    }

    @Test
    public void pendingProviderIsQueuedThenResolved() {
        LazyProviderSet<Object> set = new LazyProviderSet<>();
        run(10, set, (Provider<Object>) () -> "a");
        // Case 10 only queues the provider; its value is read when get resolves the pending list.
        assertEquals(1, set.pendingProviders.size());
        assertEquals(Set.of("a"), set.get());
        run(10, set, (Provider<Object>) () -> "b");
        // A later provider is added next to the value already resolved, so the set grows from a to
        // a and b.
        assertEquals(Set.of("a", "b"), set.get());
    }

    @Test
    public void limitedExecutorReleasesPermitWhenTaskThrows() {
        List<Runnable> started = new ArrayList<>();
        // The delegate only records tasks instead of running them, so the test decides when each
        // one starts. With one permit, the second task waits in the queue.
        LimitedExecutor executor = new LimitedExecutor(1, started::add);
        boolean[] ran = {false};
        executor.execute(() -> { throw new IllegalStateException(); });
        executor.execute(() -> ran[0] = true);
        // Only the first task reached the delegate, because it holds the single permit.
        assertEquals(1, started.size());
        assertThrows(IllegalStateException.class, () -> started.get(0).run());
        // The throwing task still released its permit and scheduled again, which put the second
        // task on the delegate.
        started.get(1).run();
        assertTrue(ran[0]);
        // Both tasks have finished, so the one permit is back.
        assertEquals(1, executor.semaphore.availablePermits());
    }

    @Test
    public void latchIsCountedDownWhenSendFails() {
        List<Object> got = new ArrayList<>();
        BiConsumer<Object, Priority> failing = (payload, priority) -> {
            got.add(payload);
            got.add(priority);
            throw new IllegalStateException();
        };
        EventSender.listeners.add(failing);
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // Case 19 sends the upload's payload with HIGHEST priority. run returns normally
            // although the listener throws, and the latch still reaches zero, so a waiting thread
            // is not left hanging.
            run(19, new BlockingUpload("p"), latch);
        } finally {
            // The listener list is static, so the failing listener is removed even if the run
            // fails, keeping it out of other tests.
            EventSender.listeners.remove(failing);
        }
        assertEquals(List.of("p", Priority.HIGHEST), got);
        assertEquals(0, latch.getCount());
    }

    @Test
    public void downloadResultOrFailureIsSetOnTheTask() throws Exception {
        File file = File.createTempFile("task_", ".bin");
        Files.write(file.toPath(), new byte[] {7});
        TaskCompletionSource<Object> ok = new TaskCompletionSource<>();
        // Case 21 reads the file URL and sets its bytes as the task's result.
        run(21, new BlockingDownloader(file.toURI().toURL()), ok);
        assertArrayEquals(new byte[] {7}, (byte[]) ok.getTask().getResult());
        assertTrue(file.delete());
        TaskCompletionSource<Object> failed = new TaskCompletionSource<>();
        // With the file deleted, the read throws FileNotFoundException, and case 21 sets it as the
        // task's exception instead of throwing.
        run(21, new BlockingDownloader(file.toURI().toURL()), failed);
        assertTrue(failed.getTask().getException() instanceof FileNotFoundException);
    }

    @Test
    public void dialogsAreBuiltOnceAndShownWhileTheActivityLives() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialogController loading = new LoadingDialogController();
        run(22, loading, activity);
        Dialog dialog = loading.dialog;
        dialog.dismiss();
        run(22, loading, activity);
        // The second call reuses and shows again the same dialog that was dismissed, instead of
        // building another.
        assertSame(dialog, loading.dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Please Wait!", ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());
        WaitDialogController waiting = new WaitDialogController();
        run(23, waiting, activity);
        assertTrue(waiting.waitDialog.isShowing());
        dialog.dismiss();
        activity.finish();
        // The activity is finishing now, so case 22 leaves the dismissed dialog hidden.
        run(22, loading, activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void descriptorHandOverIsRetriedThenGivenUp() {
        long start = System.nanoTime();
        // No socket exists at this path, so every hand-over attempt fails. Waits rising evenly as
        // 0, 50, up to 300 ms add up to 1050 ms, the asserted minimum.
        run(25, new File("missing-task-socket").getAbsolutePath(), FileDescriptor.in);
        assertTrue(System.nanoTime() - start >= 1_050_000_000L); // 7 tries, 0..300 ms apart
    }

    @Test
    public void smallTasksActOnTheirObjects() throws Exception {
        List<Object> got = new ArrayList<>();
        ViewTransition transition = new ViewTransition();
        transition.mSetsTag = R.id.tv_heading;
        transition.mClearsTag = R.id.iv_icon;
        View view = new View(Robolectric.buildActivity(Activity.class).get());
        view.setTag(R.id.iv_icon, "old");
        // Case 1 sets a Long under the transition's set tag and removes the value under its clear
        // tag on each view.
        run(1, transition, new View[] {view});
        assertTrue(view.getTag(R.id.tv_heading) instanceof Long);
        assertNull(view.getTag(R.id.iv_icon));

        // Case 2 forwards the typeface to onFontRetrieved.
        run(2, new ResourcesCompat.FontCallback() {
            @Override public void onFontRetrieved(Typeface t) { got.add(t); }
            @Override public void onFontRetrievalFailed(int reason) {}
        }, Typeface.DEFAULT);
        Violation violation = new Violation(new Fragment(), "v") {};
        // Case 3 hands the violation to the policy's penalty listener.
        run(3, new FragmentStrictMode.Policy.Builder().penaltyListener(got::add).build(), violation);
        assertEquals(List.of(Typeface.DEFAULT, violation), got);
        // Case 4 throws the very violation it was given.
        assertSame(violation, assertThrows(Violation.class, () -> run(4, "F", violation)));

        DispatchQueue queue = new DispatchQueue();
        run(5, queue, (Runnable) () -> got.add("drained"));
        // Case 5 ran the runnable through the queue, adding "drained"; case 8 passes the signal to
        // the channel, appending it at index 3.
        run(8, (SignalChannel) got::add, new Signal("s"));
        Event<Object> event = new Event<>("e");
        // Case 11 takes the handler from the entry's key and delivers the event to it.
        run(11, Map.entry((EventHandler<Object>) got::add, "executor"), event);
        ListDispatch dispatch = new ListDispatch("t", (tag, items) -> got.add(tag + items));
        // Case 18 calls the dispatch's consumer with its tag and the list, which appends "t[1,
        // 2]".
        run(18, dispatch, List.of(1, 2));
        // Index 3 holds the Signal, which compares by identity, so it is left out of this check.
        assertEquals(List.of("drained", event, "t[1, 2]"), List.of(got.get(2), got.get(4), got.get(5)));

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        // The thread records its own priority and policy, showing that case 12 applied them before
        // the body ran.
        Thread thread = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy).newThread(() -> {
            got.add(Process.getThreadPriority(Process.myTid()));
            got.add(StrictMode.getThreadPolicy().toString());
        });
        thread.start();
        // join makes the thread's writes to got visible to the asserts that follow.
        thread.join();
        // Entries 6 and 7 are the two values the thread recorded.
        assertEquals(List.of(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), got.subList(6, 8));

        i_2 ok = new i_2(), bad = new i_2();
        run(13, (Callable<Object>) () -> "r", ok);
        // Case 13 completes ok.c with the callable's result and completes bad.c exceptionally when
        // the callable throws.
        run(13, (Callable<Object>) () -> { throw new IOException(); }, bad);
        assertEquals("r", ok.c.get());
        assertTrue(bad.c.isCompletedExceptionally());

        FlagStore flags = new FlagStore();
        flags.setFlag("f", true);
        // Case 15 sets the named flag to false, overwriting the earlier true.
        run(15, flags, "f");
        assertEquals(false, flags.flags.get("f"));
        ReportingCore core = new ReportingCore();
        run(16, core, "user");
        // Case 16 sets the user id and case 17 merges the custom keys into the core's user
        // metadata.
        run(17, core, Map.of("k", "v"));
        assertEquals("user", core.controller.userMetadata.userId);
        assertEquals(Map.of("k", "v"), core.controller.userMetadata.customKeys);

        Intent intent = new Intent("task");
        // Case 20 needs no target and puts the intent on IntentReceiver's static queue. remove
        // both checks that it arrived and clears it for other tests.
        run(20, null, intent);
        assertTrue(IntentReceiver.received.remove(intent));
    }
}
