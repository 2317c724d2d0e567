/*
 * One unbounded queue shared by the whole process. handleIntent appends each intent, duplicates
 * included, and any thread can take them in arrival order.
 */
package messaging;

import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// Collects handed-in intents for whoever takes them from the queue.
public final class IntentReceiver {
    public static final BlockingQueue<Intent> received = new LinkedBlockingQueue<>();

    public static void handleIntent(Intent intent) {
        received.add(intent);
    }
}
