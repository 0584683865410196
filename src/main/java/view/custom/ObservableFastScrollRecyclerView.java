package view.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.l4digital.fastscroll.FastScrollRecyclerView;

/**
 * The lists' recycler: a RecyclerView with the fast-scroll bubble and handle.
 */
public class ObservableFastScrollRecyclerView extends FastScrollRecyclerView {

    public ObservableFastScrollRecyclerView(Context context) {
        super(context);
    }

    public ObservableFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
