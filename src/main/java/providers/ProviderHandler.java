/*
 * Functional callback that receives a Provider rather than its value, so the receiver decides when
 * to call get.
 */
package providers;

// Told once a provider becomes available.
public interface ProviderHandler<T> {
    void handle(Provider<T> provider);
}
