/*
 * set and setException return false once the task is already complete, so only the first outcome
 * sticks.
 */
package threading;

import java.util.concurrent.CompletableFuture;

// A task whose outcome is set from outside.
public final class ResolvableTask<T> extends CompletableFuture<T> {
    public final boolean set(T value) {
        return complete(value);
    }

    public final boolean setException(Throwable error) {
        return completeExceptionally(error);
    }
}
