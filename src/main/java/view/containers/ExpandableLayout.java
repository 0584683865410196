/*
 * Keeps the expanded flag and visibility in step: every change in this class goes through
 * setExpanded, which maps true to VISIBLE and false to GONE, so collapsed content takes no space.
 */
package view.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame whose content is either shown (expanded) or collapsed to nothing. It starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {

    private boolean expanded;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setExpanded(false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public void toggle() {
        // Flips the stored flag, not the current visibility.
        setExpanded(!expanded);
    }
}
