/*
 * Holds one Controller whose UserMetadata keeps the user id and custom keys, reached as
 * core.controller.userMetadata. userId is volatile, so a write on one thread is seen by reads on
 * others.
 */
package reporting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Holds the user data attached to reports.
public final class ReportingCore {
    public final Controller controller = new Controller();

    public static final class Controller {
        public final UserMetadata userMetadata = new UserMetadata();
    }

    public static final class UserMetadata {
        public volatile String userId;
        public final Map<String, String> customKeys = new ConcurrentHashMap<>();

        public final void setUserId(String id) {
            userId = id;
        }

        public final void setCustomKeys(Map<String, String> keys) {
            // Merges rather than replaces: a repeated key takes the new value, and older keys
            // stay.
            customKeys.putAll(keys);
        }
    }
}
