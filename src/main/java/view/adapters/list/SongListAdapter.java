/*
 * A thin AdvancedArrayAdapter subclass that passes its arguments through unchanged and fixes the
 * last one to false.
 */
package view.adapters.list;

import android.content.Context;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

public class SongListAdapter extends AdvancedArrayAdapter {

    public SongListAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        super(context, listener, resource, objects, false);
    }
}
