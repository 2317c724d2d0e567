/*
 * Wraps a payload for TaskRunnable case 19, which in the test sends it through EventSender with
 * HIGHEST priority.
 */
package upload;

// A payload to be sent while the caller waits.
public final class BlockingUpload {
    public final Object payload;

    public BlockingUpload(Object payload) {
        this.payload = payload;
    }
}
