/*
 * Calls each registered listener in order with the same payload and priority. An exception stops
 * the loop, so later listeners miss that payload. The copy-on-write list lets listeners be added
 * or removed while a send is running.
 */
package runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import priority.Priority;

// Sends payloads to the registered listeners on the caller's thread; a listener's failure fails the send.
public final class EventSender {
    public static final List<BiConsumer<Object, Priority>> listeners = new CopyOnWriteArrayList<>();

    public static void sendBlocking(Object payload, Priority priority) {
        for (BiConsumer<Object, Priority> l : listeners) l.accept(payload, priority);
    }
}
