/*
 * Single-method callback that consumes an Event, so a lambda or method reference can implement it.
 */
package events;

// Handles events.
public interface EventHandler<T> {
    void handle(Event<T> event);
}
