package view.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.audioFx.MediaActionHelper;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.Song;

import view.adapters.list.AdvancedArrayAdapter;
import view.adapters.list.AlbumArtistArrayAdapter;
import view.adapters.list.GenreSongsListAdapter;
import view.adapters.list.PlayListSongsListAdapter;

/**
 * The song list of one album, artist, genre or playlist, shown over the pager with the list header
 * (title, cover, play all / shuffle all) above it. The list on show is also
 * MusicService.currentSongsList, and tempWhichFragment names its kind (ALBUMS_INNER,
 * ARTISTS_INNER, GENRES_INNER or PLAYLISTS_INNER) until playback starts from it.
 */
public class InnerContainerView extends RelativeLayout implements OnAdapterItemClickListener {

    private static final String TAG = InnerContainerView.class.getName();

    public LinkedList<String> localSongsList;
    public int tempWhichFragment;
    public RecyclerContainer recycler;
    public AdvancedArrayAdapter songListAdapter;
    public View playAll;
    // The inner list has no equalizer button of its own, so there is no pro label to hide here.
    public View equalizerPro;

    public InnerContainerView(Context context) {
        super(context);
        init();
    }

    public InnerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        recycler = new RecyclerContainer(getContext());
        addView(recycler, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playAll = recycler.listHeaderView.findViewById(R.id.play_all_list);
    }

    /**
     * Shows the given ids with the given adapter and sets up the header for that kind of list.
     */
    private void showSongs(int kind, LinkedList<String> songs, AdvancedArrayAdapter adapter) {
        localSongsList = songs;
        tempWhichFragment = kind;
        songListAdapter = adapter;
        // The header counts and pictures MusicService.currentSongsList, so it must be set first.
        MusicService.currentSongsList = localSongsList;
        recycler.showRecycler(adapter);
        ExtraViewContainer extraViewContainer = getContext() instanceof Main ? ((Main) getContext()).extraViewContainer : null;
        recycler.setListHeaderView(kind, this, adapter, extraViewContainer);
        showPageBeneath(false);
        setVisibility(VISIBLE);
    }

    /**
     * The list has no background of its own, so that the custom background image shows through;
     * the views beneath it in its parent (Main's pager) are hidden while it shows instead.
     */
    private void showPageBeneath(boolean show) {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.indexOfChild(this); i++) parent.getChildAt(i).setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void setAlbumsListAdapter(long albumId) {
        Log.d(TAG, "setAlbumsListAdapter: " + albumId);
        LinkedList<String> songs = ArrayHelper.createAlbumList(albumId);
        showSongs(Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue(), songs,
                new AlbumArtistArrayAdapter(getContext(), this, R.layout.item_song, songs, Constants.albumTag));
    }

    /**
     * An albumId above -1 limits the list to that album of the artist. The list is always rebuilt,
     * so reload changes nothing here.
     */
    public void setArtistListAdapter(String artist, long albumId, boolean reload) {
        Log.d(TAG, "setArtistListAdapter: " + artist + " " + albumId);
        LinkedList<String> songs = ArrayHelper.createArtistList(artist, albumId);
        showSongs(Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue(), songs,
                new AlbumArtistArrayAdapter(getContext(), this, R.layout.item_song, songs, Constants.artistTag));
    }

    public void setGenresListAdapter(String genre) {
        Log.d(TAG, "setGenresListAdapter: " + genre);
        LinkedList<String> songs = ArrayHelper.createInnerGenreList(getContext(), genre);
        showSongs(Constants.TYPE_FRAGMENT.GENRES_INNER.getValue(), songs,
                new GenreSongsListAdapter(getContext(), this, R.layout.item_song, songs));
    }

    /**
     * Songs of Constants.currentlySelectedPlayList, in the playlist's own order.
     */
    public void initSelectedPlaylistSongs(LinkedList<String> songs) {
        localSongsList = songs != null ? songs : new LinkedList<String>();
        setPlayListInnerListAdapter();
    }

    /**
     * The play-next playlist is read again from the queue, so a changed queue shows at once.
     */
    public void setPlayListInnerListAdapter() {
        if (Constants.currentlySelectedPlayList != null
                && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))
                && MusicService.queueList != null) {
            localSongsList = new LinkedList<>(MusicService.queueList);
        }
        showSongs(Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue(), localSongsList,
                new PlayListSongsListAdapter(getContext(), this, R.layout.item_song, localSongsList));
    }

    public void setViewAlbumCoverFromBitmap(byte[] albumArt) {
        recycler.listHeaderView.setViewAlbumCoverFromBitmap(albumArt);
    }

    /**
     * Drops the list on show, so the next one is built from scratch.
     */
    public void refresh() {
        songListAdapter = null;
        recycler.listHeaderView.hide();
    }

    public void hide() {
        refresh();
        setVisibility(GONE);
        showPageBeneath(true);
    }

    /**
     * A tap plays the song within this list, which becomes the playing list.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            Constants.whichFragment = tempWhichFragment;
            MusicService.currentSongsList = localSongsList;
            MusicService.playingSongsList = MusicService.currentSongsList;
            ArrayHelper.handleShuffleArray(getContext());
            MediaActionHelper.playSong(getContext(), (Song) object, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            AlertHelper.showSongContextMenu(new WeakReference<>((Main) getContext()), (Song) object, songListAdapter,
                    tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
