/*
 * One-method listener that TaskRunnable's task 8 calls with a signal.
 */
package channels;

import signals.Signal;

// Receives signals.
public interface SignalChannel {
    void onSignal(Signal signal);
}
