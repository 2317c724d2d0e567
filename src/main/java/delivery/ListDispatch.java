/*
 * Keeps a tag and a consumer of tag-and-list pairs together; this class never calls the consumer
 * itself.
 */
package delivery;

import java.util.List;
import java.util.function.BiConsumer;

// Delivers lists of items to a target under a tag.
public final class ListDispatch {
    public final String tag;
    public final BiConsumer<String, List<?>> target;

    public ListDispatch(String tag, BiConsumer<String, List<?>> target) {
        this.tag = tag;
        this.target = target;
    }
}
