/*
 * The sections of the TV menu, with visible deciding which ones appear.
 */
package managers.tv;

import java.util.ArrayList;
import java.util.List;

public enum TvMenuSection {
    TUNING,
    SEARCH,
    VISUALIZER,
    APPEARANCE,
    SOUND,
    OUR_APPS,
    FEEDBACK,
    ABOUT;

    /**
     * Returns sections in declaration order and drops FEEDBACK when includeFeedback is false, so
     * the list holds seven or eight entries.
     */
    public static List<TvMenuSection> visible(boolean includeFeedback) {
        List<TvMenuSection> out = new ArrayList<>();
        for (TvMenuSection s : values()) {
            if (s == FEEDBACK && !includeFeedback) continue;
            out.add(s);
        }
        return out;
    }
}
