/*
 * Concurrent map of named flags. setFlag overwrites any earlier value, and a name that was never
 * set reads as null, not false.
 */
package reporting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Named on/off flags.
public final class FlagStore {
    public final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    public final void setFlag(String name, boolean value) {
        flags.put(name, value);
    }
}
