/*
 * Turns many providers into one set of their values.
 */
package components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import providers.Provider;

// The values of several providers, resolved on the first get(); providers added later
// (TaskRunnable case 10) are queued before that and resolved at once after.
public final class LazyProviderSet<T> implements Provider<Set<T>> {
    public Set<T> resolvedValues;
    public final List<Provider<T>> pendingProviders = new ArrayList<>();

    @Override
    public synchronized Set<T> get() {
        // The first call runs every queued provider once and empties the queue, so a provider's
        // get is never run twice here. Equal values collapse: values "a", "a" and "b" give {a, b}.
        if (resolvedValues == null) {
            resolvedValues = new HashSet<>();
            for (Provider<T> p : pendingProviders) resolvedValues.add(p.get());
            pendingProviders.clear();
        }
        // Each caller gets its own copy, so changing it leaves the cached set untouched.
        return new HashSet<>(resolvedValues);
    }
}
