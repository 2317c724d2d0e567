/*
 * get forwards to whatever delegate is current, and returns null until a real one is set.
 */
package components;

import providers.Provider;
import providers.ProviderHandler;

// A provider whose delegate is given later (TaskRunnable case 9); the handler hears of it once.
public final class DeferredProvider<T> implements Provider<T> {
    /**
     * Returns null for any type, which is what makes the unchecked cast below hold.
     */
    public static final Provider<Object> NOT_PROVIDED = () -> null;

    @SuppressWarnings("unchecked")
    public volatile Provider<T> delegate = (Provider<T>) NOT_PROVIDED;
    public ProviderHandler<T> handler;

    public DeferredProvider(ProviderHandler<T> handler) {
        this.handler = handler;
    }

    @Override
    public T get() {
        return delegate.get();
    }
}
