/*
 * Song list used while building a playlist, where a selected song is drawn with a filled
 * background. It passes an extra false to the AdvancedArrayAdapter constructor and overrides
 * setSongSelected to draw selected and unselected rows.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.Song;

public class PlaylistCreationListAdapter extends AdvancedArrayAdapter {
    private final String TAG = PlaylistCreationListAdapter.class.getName();

    public PlaylistCreationListAdapter(Context context, OnAdapterItemClickListener listener, final int resource, LinkedList<String> listSong) {
        super(context, listener, resource, listSong, false);
    }

    /**
     * A selected row gets the primary color as background, or gray when primaryColor is 0, with
     * light text, an empty queue label and a refreshed album cover; its icons are left as they
     * were. An unselected row takes text color and arrow and more icons from the theme setting (0
     * for light) on a transparent background. Both branches end by hiding the visualizer.
     */
    @Override
    public void setSongSelected(ViewHolder holder, Song song) {
        if (song.isSelected()) {
            Log.d(TAG, "setSongSelected: " + song.getTitle());
            holder.songQueue.setText("");
            holder.songMainLayout.setBackgroundColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.GRAY);
            holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            setOneTimeViewAlbumCover(holder.songAlbumArt, song);
        } else {
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                //light
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more);

            } else {
                //dark
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more_black);
            }

            holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        hideVisualizer(holder);
    }

}
