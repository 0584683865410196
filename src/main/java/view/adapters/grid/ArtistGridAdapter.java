/*
 * Shows artists as tiles or rows on top of the shared grid adapter, each artist represented by one
 * song from the given id list. An album count per position is built at construction, through
 * ArrayHelper.countArtistAlbums for full tiles or as zeros for mini ones. The count is shown under
 * the name only in list mode. Covers come from SongsMetaDataHelper.artistImagesMap by lowercased
 * artist name, falling back to the song's album art, and no cover is loaded in list mode.
 */
package view.adapters.grid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Song;

public class ArtistGridAdapter extends AdvancedGridAdapter {
    /**
     * Log tag, the fully qualified class name.
     */
    private String TAG = ArtistGridAdapter.class.getName();
    /**
     * Album count per position, kept aligned with item positions by adding exactly one entry per
     * id in both constructors.
     */
    private List<Integer> albumsInArtist = new ArrayList<>();

    // creating a constructor for our variables.
    public ArtistGridAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        // Passing true makes showAsList read artist_as_list.
        super(context, listener, resource, objects, true);
        mini = false;

        for (int i = 0; i < objects.size(); i++) {
            try {
                // getItem uses fullSongs, so a dropped id shifts every later index. A null item
                // throws, and that entry is counted as zero, keeping albumsInArtist the same
                // length as the item count.
                int count = ArrayHelper.countArtistAlbums(getItem(i).getArtist());
                albumsInArtist.add(count);
            } catch (Exception e) {
                e.printStackTrace();
                albumsInArtist.add(0);
            }
        }
    }

    // creating a constructor for our variables.
    public ArtistGridAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects, boolean mini) {
        super(context, listener, resource, objects, true);
        this.mini = mini;

        // Zeros keep one entry per id without counting albums; onBindViewHolder hides the count
        // when mini is set.
        for (int i = 0; i < objects.size(); i++) {
            albumsInArtist.add(0);
        }
    }

    @Override
    public String getSectionText(int position) {
        // this method will set the string before selected item
        // in our case we are adding first character of
        // our item name as string before that.

        try {
            // A null song or an artist name with no characters throws inside the try, and the fast
            // scroller then gets an empty label.
            Song song = getItem(position);
            return song.getArtist().substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onBindViewHolder(final AdvancedGridAdapter.ViewHolder holder, final int position) {
        // this method is used for setting data to our layout items.

        try {
            // The base bind runs first for cover, visualizer and listeners; artist rows then hide
            // the more button and show the artist name.
            super.onBindViewHolder(holder, position);

            holder.moreButtonAltContainer.setVisibility(View.GONE);
            holder.songText.setText(getItem(position).getArtist());

            // The count appears only in list mode and is hidden for mini rows; albumsInArtist is
            // indexed by the same position as getItem.
            if (MusicService.localDataBase.getBoolean("artist_as_list")) {
                holder.count.setVisibility(mini ? View.GONE : View.VISIBLE);
                int count = albumsInArtist.get(position);
                // Only counts above one take the plural: 1 gives "1 album", 3 gives "3 albums", 0
                // gives "0 album".
                holder.count.setText(count + (count > 1 ? " albums" : " album"));
                holder.count.setTextColor(Constants.primaryColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // binding the layout file for our recyclerview.
    public AdvancedGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // this method is use to inflate the layout file
        // which we have created.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_tile, parent, false);
        decideDimensions(view, position);
        return new AdvancedGridAdapter.ViewHolder(view, position);
    }

    @Override
    public void setOneTimeViewAlbumCover(ImageView imageView, Song song) {
        // In list mode the image is hidden and no Glide load is started.
        if (MusicService.localDataBase.getBoolean("artist_as_list")) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);

            try {
                // Both slots start null, so without a map entry the album art is used.
                String[] artistThumb = new String[2];

                try {
                    // Keys are lowercased artist names; a failure during the lookup is printed and
                    // leaves the null slots in place.
                    if (SongsMetaDataHelper.artistImagesMap != null && SongsMetaDataHelper.artistImagesMap.size() > 0 && SongsMetaDataHelper.artistImagesMap.containsKey(song.getArtist().toLowerCase())) {
                        artistThumb = SongsMetaDataHelper.artistImagesMap.get(song.getArtist().toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Object path = song.getAlbumArtForDisplay(false);
                // Only a first slot with at least one character replaces the album art; a null
                // array returned by the map keeps the album art.
                if (artistThumb != null && artistThumb[0] != null && artistThumb[0].length() > 0) {
                    path = artistThumb[0];
                }


                Log.d(TAG, "setOneTimeViewAlbumCover artistThumb: " + path);

                // Same two Glide setups as the base: center-cropped for staggered tiles, full disk
                // caching otherwise.
                if (MusicService.localDataBase.getBoolean("staggered_grid")) {
                    Glide.with(getContext()).clear(imageView);
                    Glide.with(getContext())
                            .load(path)
                            .thumbnail(0.1f)
                            .error(R.mipmap.player_icon_small_color)
                            .centerCrop()
                            .into(imageView);
                } else {
                    Glide.with(getContext()).clear(imageView);
                    Glide.with(getContext())
                            .load(path)
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.mipmap.player_icon_small_color)
                            .into(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
