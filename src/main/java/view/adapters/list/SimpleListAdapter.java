/*
 * An ArrayAdapter that shows string titles in a simple list, with an optional icon for each row
 * taken by the same index. Rows are built only when the context is Main; for any other context
 * getView returns whatever view it was given.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;

public class SimpleListAdapter extends ArrayAdapter<String> {

    private Context context;
    ArrayList<String> titles;
    ArrayList<Drawable> icons;

    public SimpleListAdapter(Context context, ArrayList<String> titles) {
        super(context, R.layout.item_simple_adapter, titles);
        this.context = context;
        this.titles = titles;
    }

    public SimpleListAdapter(Context context, ArrayList<String> titles, ArrayList<Drawable> icons) {
        super(context, R.layout.item_simple_adapter, titles);
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        // Only a Main context builds a row; any other context returns inView unchanged, which may
        // be null.
        if(context instanceof Main) {
            // A new row is inflated on every call, and any recycled view passed in is ignored.
            inView = ((Main) context).getLayoutInflater().inflate(R.layout.item_simple_adapter, null);

            final String title = titles.get(pos);
            final AppCompatTextView titleTextView = inView.findViewById(R.id.item_title);
            titleTextView.setText(title);

            // The titles are compared with upper-cased resource strings, so only a title already
            // in upper case matches one of the three entries and is shown in bold.
            if (title.equals(context.getString(R.string.create_playlist).toUpperCase()) || title.equals(context.getString(R.string.favourites).toUpperCase()) || title.equals(context.getString(R.string.play_next_playlist).toUpperCase())) {
                titleTextView.setText(title.toUpperCase());
                titleTextView.setTypeface(null, Typeface.BOLD);
            }

            ImageView imageView = inView.findViewById(R.id.item_view);

            // When icons are given, the list needs at least as many entries as titles, because
            // each row reads the icon at its own position.
            if(icons != null && !icons.isEmpty()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(icons.get(pos));
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        return inView;
    }
}
