/*
 * Stand-in for androidx.mediarouter's MediaRouteSelector: the control categories a route must
 * offer to be picked.
 */
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    final List<String> categories = new ArrayList<>();

    private MediaRouteSelector() {
    }

    public static final class Builder {
        private final MediaRouteSelector selector = new MediaRouteSelector();

        public Builder addControlCategory(String category) {
            if (!selector.categories.contains(category)) {
                selector.categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return selector;
        }
    }
}
