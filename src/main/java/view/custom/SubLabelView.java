package view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The badge of subscription-only items: a ProLabelView that always reads SUB.
 */
public class SubLabelView extends ProLabelView {

    public SubLabelView(Context context) {
        super(context);
        setSubscription();
    }

    public SubLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSubscription();
    }
}
