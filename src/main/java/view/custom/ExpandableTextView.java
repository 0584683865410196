/*
 * Stacks a text view over an arrow toggle. Each toggle tap flips collapsed, and applyState sets
 * the line limit, ellipsis and arrow to match; the view starts collapsed.
 */
package view.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text block that shows a few lines while collapsed and all of it when expanded. The toggle view
 * under the text switches between the two.
 */
public class ExpandableTextView extends LinearLayout {

    private static final int COLLAPSED_LINES = 3;

    private final TextView textView;
    private final TextView toggleView;
    private boolean collapsed = true;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        toggleView = new TextView(context);
        toggleView.setGravity(android.view.Gravity.END);
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(toggleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsed = !collapsed;
                applyState();
            }
        });
        // Applied once during construction, so the first layout already has the three-line limit
        // and the down arrow.
        applyState();
    }

    private void applyState() {
        // Integer.MAX_VALUE lifts the line cap, and the ellipsis is cleared along with it so the
        // full text shows uncut.
        textView.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
        textView.setEllipsize(collapsed ? TextUtils.TruncateAt.END : null);
        // A down arrow marks the collapsed state and an up arrow the expanded one.
        toggleView.setText(collapsed ? "\u25BC" : "\u25B2");
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Returns the live toggle, so changes made to it keep its click handler.
     */
    public View getToggleView() {
        return toggleView;
    }
}
