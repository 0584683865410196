package managers.callbacks;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch that landed outside the given view.
 */
public interface OnTouchOutsideViewListener {
    void onTouchOutside(View view, MotionEvent event);
}
