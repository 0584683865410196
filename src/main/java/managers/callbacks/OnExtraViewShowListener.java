package managers.callbacks;

import android.view.View;

/**
 * Told when ExtraViewContainer shows or hides a panel; from is the view that opened it.
 */
public interface OnExtraViewShowListener {
    void showExtraView(View from, View view);

    void hideExtraView(View from, View view);
}
