/*
 * Functional interface, so a lambda such as () -> "v" can serve as a Provider.
 */
package providers;

// Supplies a value on demand.
public interface Provider<T> {
    T get();
}
