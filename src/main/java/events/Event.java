/*
 * Immutable holder of one payload of any type, which may be null.
 */
package events;

// An event carrying one payload.
public final class Event<T> {
    public final T payload;

    public Event(T payload) {
        this.payload = payload;
    }
}
