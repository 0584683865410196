package view.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Song;

/**
 * Album tiles. Only the album name is shown, and in mini mode the more button is hidden.
 */
public class AlbumGridAdapter extends AdvancedGridAdapter {
    // creating a constructor for our variables.
    public AlbumGridAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        super(context, listener, resource, objects, false);
        mini = false;
    }

    // creating a constructor for our variables.
    public AlbumGridAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects, boolean mini) {
        // mini is assigned after super(). The base constructor does not use it, and it is in place
        // before any holder is created.
        super(context, listener, resource, objects, false);
        this.mini = mini;
    }

    @Override
    public String getSectionText(int position) {
        // this method will set the string before selected item
        // in our case we are adding first character of
        // our item name as string before that.

        try {
            Song song = getItem(position);
            // The fast-scroll label is the first letter of the album. An empty name or a missing
            // song makes this throw, and "" is returned instead.
            return song.getAlbum().substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onBindViewHolder(final AdvancedGridAdapter.ViewHolder holder, final int position) {
        // this method is used for setting data to our layout items.

        try {
            super.onBindViewHolder(holder, position);

            holder.moreButtonAltContainer.setVisibility(mini ? View.GONE : View.VISIBLE);
            holder.songText.setText(getItem(position).getAlbum());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // binding the layout file for our recyclerview.
    public AdvancedGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // this method is use to inflate the layout file
        // which we have created.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_tile, parent, false);
        // Sizing happens once per holder. With one view type per position, this gives every
        // position its own layout.
        decideDimensions(view, position);
        return new AdvancedGridAdapter.ViewHolder(view, position);
    }

    @Override
    public void setOneTimeViewAlbumCover(ImageView imageView, Song song) {
        // Album art is hidden in list mode, but the load below still runs.
        if (MusicService.localDataBase.getBoolean("album_as_list")) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        super.setOneTimeViewAlbumCover(imageView, song);
    }
}
