/*
 * Immutable named signal; equals is not overridden, so two signals with the same name are still
 * different objects.
 */
package signals;

// A named signal passed to a SignalChannel.
public final class Signal {
    public final String name;

    public Signal(String name) {
        this.name = name;
    }
}
