/*
 * Shows the playlist screen: four fixed header cards (create, recents, favorites, play next) above
 * a recycler of the playlists held in MusicService.playLists. The page runs in one of two modes,
 * chosen by whether lovelyCustomDialog or extraViewContainer is set. With both null it is a
 * browser: taps open a playlist and long presses show a context menu. With either set it is a
 * picker: it adds tempSongsToAddToPlaylist to the chosen target and then closes that dialog or
 * container. initPlayLists reloads the lists and calls continueLoadPlaylists, which builds the
 * adapter, picks the recycler or the add prompt, and then wires each header through
 * initPlaylistsHeader. Opening a playlist stores it in Constants.currentlySelectedPlayList, which
 * restartViews later uses to re-enter it instead of rebuilding the list.
 */
package view.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.PlayList;

import view.adapters.grid.PlayListsSimpleAdapter;
import view.containers.ExtraViewContainer;
import view.containers.MaterialRippleRelativeLayout;

public class PlayListPage extends BasePage {

    /**
     * Tag used for every Log.d call on this page.
     */
    private String TAG = PlayListPage.class.getName();

    /**
     * Rebuilt on every continueLoadPlaylists call; the picker variant is created with an extra
     * true argument.
     */
    private PlayListsSimpleAdapter playListsSimpleAdapter;
    /**
     * Songs that picker mode adds to the chosen target. It stays null until showAsAddSongsDialog
     * copies a list in, so browse mode only reads it in the empty-playlist check, where null
     * counts as empty.
     */
    private List<String> tempSongsToAddToPlaylist;
    private ImageView back ;

    /**
     * The plain constructors leave both mode fields null, so the page starts in browse mode.
     */
    public PlayListPage(Context context) {
        super(context);
    }

    public PlayListPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayListPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picker mode hosted in a dialog; every handled pick ends by dismissing it.
     */
    public PlayListPage(Context context, LovelyCustomDialog lovelyCustomDialog) {
        super(context);
        this.lovelyCustomDialog = lovelyCustomDialog;
    }

    /**
     * Picker mode hosted in an ExtraViewContainer; every handled pick ends with hideView(null,
     * this) on it.
     */
    public PlayListPage(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
    }

    /**
     * Looks the container up lazily on first use, then empties and hides it. If the lookup returns
     * null, the resulting exception is only printed.
     */
    private void hidePlaylistRearrange() {
        try {
            if (playlistRearrangeContainer == null)
                playlistRearrangeContainer = findViewById(R.id.playlist_rearrange_container);
            playlistRearrangeContainer.removeAllViews();
            playlistRearrangeContainer.setVisibility(GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures one fixed header card, named by a Constants.PLAYLIST_IDS value. The first try
     * block finds the views and may return early: CREATE is fully handled there, RECENTS is hidden
     * in picker mode, and unknown types do nothing. The second try block styles the card and
     * attaches listeners. If the first block failed part way, the views stay null and the second
     * block's exception is printed as well.
     */
    private void initPlaylistsHeader(int type) {
        RelativeLayout listIconContainer = null;
        CardView cardViewHeader = null;
        ImageView listIconFront = null, listIconSelected = null;
        TextView listName = null, playListCount = null, listTag = null;
        MaterialRippleRelativeLayout moreAltContainer = null;
        ImageView moreAlt = null;

        try {
            // The create entry uses its own layout rather than a CardView header, so its listener
            // is attached here and the method returns before the shared card code.
            if (type == Constants.PLAYLIST_IDS.CREATE.getValue()) {
                LinearLayout addNewPlaylistContainer = findViewById(R.id.add_new_playlist_container);
                listName = findViewById(R.id.add_new_playlist);
                playListCount = findViewById(R.id.playlists);
                Drawable backgroundPlus = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more);
                backgroundPlus = DrawableCompat.wrap(backgroundPlus);
                // blendARGB at 0.5 mixes each channel halfway: a primary of 0xFF2196F3 with black
                // gives 0xFF104B79 (33→16, 150→75, 243→121).
                DrawableCompat.setTint(backgroundPlus, ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, .5f));
                addNewPlaylistContainer.setBackground(backgroundPlus);
                playListCount.setTextColor(Constants.primaryColor);
                // With three stored playlists the text reads "3 " followed by the localized
                // playlists string.
                playListCount.setText(new StringBuilder().append(MusicService.playLists.size() > 0 ? MusicService.playLists.size() : 0).append(" ").append(getStringByVersion(R.string.playlists)).toString());
                addNewPlaylistContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Browse mode creates an empty playlist; picker mode creates one already
                        // filled with the pending songs.
                        if (lovelyCustomDialog == null && extraViewContainer == null)
                            AlertHelper.createEmptyPlayList(getContext(), getExtraViewContainer(), false);
                        else
                            AlertHelper.createPlayList(getContext(), tempSongsToAddToPlaylist);

                        if (lovelyCustomDialog != null)
                            lovelyCustomDialog.dismiss();

                        if (extraViewContainer != null)
                            extraViewContainer.hideView(null, PlayListPage.this);
                    }
                });
                // Returning here keeps CREATE away from the code below, which needs cardViewHeader
                // to be set.
                return;
            } else if (type == Constants.PLAYLIST_IDS.FAVORITES.getValue()) {
                cardViewHeader = findViewById(R.id.favorites_playlist);
            } else if (type == Constants.PLAYLIST_IDS.RECENTS.getValue()) {
                cardViewHeader = findViewById(R.id.recent_playlist);

                // Recents is not offered as a target for adding songs, so in picker mode the card
                // is hidden and all wiring is skipped.
                if (lovelyCustomDialog != null || extraViewContainer != null) {
                    cardViewHeader.setVisibility(GONE);
                    return;
                }
            } else if (type == Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()) {
                cardViewHeader = findViewById(R.id.queue_playlist);
            } else
                return;

            listIconContainer = cardViewHeader.findViewById(R.id.list_icon_container);
            listIconFront = cardViewHeader.findViewById(R.id.list_icon);
            listIconSelected = cardViewHeader.findViewById(R.id.fav_icon);
            listName = cardViewHeader.findViewById(R.id.playListName);
            playListCount = cardViewHeader.findViewById(R.id.playListCount);
            listTag = cardViewHeader.findViewById(R.id.list_tag);
            moreAltContainer = cardViewHeader.findViewById(R.id.more_alt_container);
            moreAlt = cardViewHeader.findViewById(R.id.more_alt);

            // In picker mode the overflow button is hidden but keeps its space (INVISIBLE, not
            // GONE), so the card layout does not shift.
            if (lovelyCustomDialog != null || extraViewContainer != null) {
                moreAltContainer.setVisibility(INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Both icons are tinted with the current primary color on every call, so a theme
            // change takes effect when the headers are rebuilt.
            listIconFront.setColorFilter(Constants.primaryColor);

            listIconSelected.setColorFilter(Constants.primaryColor);

            if (type == Constants.PLAYLIST_IDS.CREATE.getValue()) {
                listName.setText(getContext().getString(R.string.create_playlist).toUpperCase());
            }

            if (type == Constants.PLAYLIST_IDS.RECENTS.getValue()) {
                listName.setText(getContext().getString(R.string.recent_playlist).toUpperCase());
            }

            if (type == Constants.PLAYLIST_IDS.FAVORITES.getValue()) {
                listName.setText(getContext().getString(R.string.favourites).toUpperCase());
            }

            if (type == Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()) {
                listName.setText(getContext().getString(R.string.play_next_playlist).toUpperCase());
            }

            // When the stored hide_album_art flag is set, the icon area is removed from the layout
            // entirely.
            if (MusicService.localDataBase.getBoolean("hide_album_art")) {
                listIconContainer.setVisibility(GONE);
            } else
                listIconContainer.setVisibility(VISIBLE);

            // A stored main_theme_color of 0 gets light text; any other value gets dark text.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                listName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                listName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }

            if (type == Constants.PLAYLIST_IDS.CREATE.getValue()) {

                playListCount.setVisibility(VISIBLE);
                playListCount.setText(new StringBuilder().append(MusicService.playLists.size() > 0 ? MusicService.playLists.size() : 0).append(" ").append(getStringByVersion(R.string.playlists)).toString());
                moreAltContainer.setVisibility(INVISIBLE);
                listTag.setVisibility(GONE);
                listIconFront.setImageResource(R.drawable.play_list_add);
            }
            if (type == Constants.PLAYLIST_IDS.FAVORITES.getValue()) {
                listIconFront.setImageResource(R.drawable.ic_favorite);
                playListCount.setVisibility(VISIBLE);
                listTag.setVisibility(GONE);
                // The favorites count comes from PlayListsManager by the reserved name
                // PITCHER_FAVORITES_PLAYLIST, not from MusicService.playLists.
                playListCount.setText(new StringBuilder().append(PlayListsManager.getPlayListCount(getContext(), "PITCHER_FAVORITES_PLAYLIST", null)).append(" ").append(getStringByVersion(R.string.songs)).toString());
                listTag.setVisibility(GONE);

                // Context menu handlers are attached only in browse mode; in picker mode the card
                // reacts only to a plain tap.
                if (lovelyCustomDialog == null && extraViewContainer == null) {
                    cardViewHeader.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                // A fresh PlayList is built on each long press, so the menu sees
                                // the current song count. Its id is the FAVORITES constant as a
                                // string.
                                PlayList pl = new PlayList("PITCHER_FAVORITES_PLAYLIST", PlayListsManager.getPlayListCount(getContext(), "PITCHER_FAVORITES_PLAYLIST", null), String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);
                                pl.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                                AlertHelper.showPlayListContextMenu(getContext(), getExtraViewContainer(), pl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returning true consumes the long press, so the card's click listener
                            // does not also fire.
                            return true;
                        }
                    });

                    moreAlt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PlayList pl = new PlayList("PITCHER_FAVORITES_PLAYLIST", PlayListsManager.getPlayListCount(getContext(), "PITCHER_FAVORITES_PLAYLIST", null), String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);
                                pl.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                                AlertHelper.showPlayListContextMenu(getContext(), getExtraViewContainer(), pl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            if (type == Constants.PLAYLIST_IDS.RECENTS.getValue()) {
                // Recents never gets an overflow menu, in either mode.
                listIconFront.setImageResource(R.drawable.recents);
                listTag.setVisibility(GONE);
                moreAltContainer.setVisibility(INVISIBLE);
                playListCount.setVisibility(VISIBLE);
                playListCount.setText(new StringBuilder().append(MusicService.recentSongsList != null ? MusicService.recentSongsList.size() : 30).append(" ").append(getStringByVersion(R.string.songs)).toString());
            }
            if (type == Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()) {
                listIconFront.setImageResource(R.drawable.play_list_next);
                listTag.setVisibility(GONE);
                // The queue line reads as the songs string, a colon and N. It shows only when the
                // queue holds at least one song; a null or empty queue removes the line.
                if (MusicService.queueList != null && MusicService.queueList.size() > 0) {
                    playListCount.setVisibility(VISIBLE);
                    playListCount.setText(getStringByVersion(R.string.songs) + ": " + MusicService.queueList.size());
                } else
                    playListCount.setVisibility(GONE);

                if (lovelyCustomDialog == null && extraViewContainer == null) {
                    cardViewHeader.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                // The play-next entry uses the localized uppercase title as its
                                // name and 0 as its count; the id string is what enterPlaylist and
                                // the menu receive.
                                PlayList pl = new PlayList(getStringByVersion(R.string.play_next_playlist).toUpperCase(), 0, String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()), null);
                                pl.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
                                AlertHelper.showPlayListContextMenu(getContext(), getExtraViewContainer(), pl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });

                    moreAlt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PlayList pl = new PlayList(getStringByVersion(R.string.play_next_playlist).toUpperCase(), 0, String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()), null);
                                pl.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
                                AlertHelper.showPlayListContextMenu(getContext(), getExtraViewContainer(), pl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            // The type is copied into a final local so the anonymous listener below can use it.
            final int TYPE = type;

            // One tap handler serves every type. Each branch checks TYPE and the mode, and the
            // closing calls at the end run whatever the type.
            cardViewHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TYPE == Constants.PLAYLIST_IDS.CREATE.getValue()) {
                        if (lovelyCustomDialog == null && extraViewContainer == null)
                            AlertHelper.createEmptyPlayList(getContext(), getExtraViewContainer(), false);
                        else
                            AlertHelper.createPlayList(getContext(), tempSongsToAddToPlaylist);
                    }
                    if (TYPE == Constants.PLAYLIST_IDS.FAVORITES.getValue()) {
                        if (lovelyCustomDialog == null && extraViewContainer == null) {
                            // The open song list is hidden before the selected playlist is
                            // replaced and re-entered.
                            hideSelectedPlaylistSongs();
                            Constants.currentlySelectedPlayList = new PlayList("PITCHER_FAVORITES_PLAYLIST", PlayListsManager.getPlayListCount(getContext(), "PITCHER_FAVORITES_PLAYLIST", null), String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);
                            Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                            PlayListsManager.enterPlaylist(getContext(), Constants.currentlySelectedPlayList.getId(), true);
                        } else {
                            // The pending songs are copied into a LinkedList before insertion; the
                            // call passes true and false as its two flags.
                            PlayListsManager.insertSongsToPlayList(getContext(), "PITCHER_FAVORITES_PLAYLIST", new LinkedList<>(tempSongsToAddToPlaylist), true, false);
                            // The toast text is built from a literal prefix plus localized
                            // strings, not from a single resource.
                            PlayerUiHelper.showSpecialToast(getContext(), "Songs were " + getStringByVersion(R.string.added_folder_to_playlist) + " " + getStringByVersion(R.string.favourites), Toast.LENGTH_SHORT);
                        }
                    }

                    // Recents taps act only in browse mode; in picker mode the card is already
                    // hidden.
                    if (TYPE == Constants.PLAYLIST_IDS.RECENTS.getValue() && (lovelyCustomDialog == null && extraViewContainer == null)) {
                        hideSelectedPlaylistSongs();
                        Constants.currentlySelectedPlayList = new PlayList("PITCHER_RECENTLY_PLAYLIST", 0, String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()), null);
                        Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
                        PlayListsManager.enterPlaylist(getContext(), Constants.currentlySelectedPlayList.getId(), true);
                    }

                    if (TYPE == Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()) {
                        if (lovelyCustomDialog == null && extraViewContainer == null) {
                            hideSelectedPlaylistSongs();
                            Constants.currentlySelectedPlayList = new PlayList(getStringByVersion(R.string.play_next_playlist).toUpperCase(), 0, String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()), null);
                            Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
                            PlayListsManager.enterPlaylist(getContext(), Constants.currentlySelectedPlayList.getId(), true);
                        } else {
                            // In picker mode, play next appends the pending songs to the play
                            // queue instead of a stored playlist.
                            ArrayHelper.addSongsToQueue(tempSongsToAddToPlaylist);
                            PlayerUiHelper.showSpecialToast(getContext(), "Songs were " + getStringByVersion(R.string.added_folder_to_playlist) + " " + getStringByVersion(R.string.play_next_playlist), Toast.LENGTH_SHORT);
                        }
                    }

                    // Both closers run after every branch; in browse mode both are null, so
                    // nothing closes.
                    if (lovelyCustomDialog != null)
                        lovelyCustomDialog.dismiss();

                    if (extraViewContainer != null)
                        extraViewContainer.hideView(null, PlayListPage.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the base handling, an UPDATE_ACTION callback opens the empty-playlist creation dialog.
     */
    @Override
    public void continueLoad(int action, Object object) {
        super.continueLoad(action, object);

        if (action == Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue()) {
            AlertHelper.createEmptyPlayList(getContext(), getExtraViewContainer(), false);
        }
    }


    /**
     * Builds the list view from the current MusicService.playLists, which must already be loaded.
     * Browse mode hides the page header. Picker mode shows it with the add title, tints it, and
     * pads the container so it looks like a dialog card.
     */
    public void continueLoadPlaylists() {
        try {
            if (lovelyCustomDialog == null && extraViewContainer == null) {
                playListsSimpleAdapter = new PlayListsSimpleAdapter(getContext(), this, MusicService.playLists);
                fragmentHeader.setVisibility(GONE);
            } else {
                playListsSimpleAdapter = new PlayListsSimpleAdapter(getContext(), this, MusicService.playLists, true);
                fragmentHeader.setVisibility(View.VISIBLE);
                Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded);
                background = DrawableCompat.wrap(background);
                // The header tint is half primary and half black on theme 0, and half primary and
                // half white otherwise.
                DrawableCompat.setTint(background, ColorUtils.blendARGB(Constants.primaryColor, MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.BLACK : Color.WHITE, .5f));
                fragmentHeader.setBackground(background);
                fragmentHeaderTitle.setText(getStringByVersion(R.string.add_folder_to_playlist));
                fragmentHeaderBack.setColorFilter(Constants.primaryColor);
                Drawable backgroundBase = ContextCompat.getDrawable(getContext(), R.drawable.gradient);
                backgroundBase = DrawableCompat.wrap(backgroundBase);
                DrawableCompat.setTint(backgroundBase, Constants.primaryColor);
                // The outer card gets the gradient drawable tinted fully with the primary color,
                // without blending.
                baseFragmentCard.setBackground(backgroundBase);
                int padding = (int) getResources().getDimension(R.dimen.padding_medium);
                playlistContainer.setPadding(padding, padding, padding, padding);
            }

            // With no playlists, the add prompt appears unless songs are pending. In that case the
            // recycler is shown even though it is empty.
            if (MusicService.playLists == null || MusicService.playLists.isEmpty()) {
                if (tempSongsToAddToPlaylist == null || tempSongsToAddToPlaylist.isEmpty()) {
                    recyclerContainer.showAddItems(this, getStringByVersion(R.string.create_playlist));
                } else
                    recyclerContainer.showRecycler(playListsSimpleAdapter);
            } else {
                recyclerContainer.showRecycler(playListsSimpleAdapter);
            }

            // Saved scroll state is restored only in browse mode.
            if (lovelyCustomDialog == null && extraViewContainer == null)
                recyclerContainer.restoreState(bundleRecyclerViewState);
            playlistContainer.setVisibility(VISIBLE);

            // The four headers are wired after the list is shown; each call catches its own
            // errors, so one failing header does not stop the others.
            initPlaylistsHeader(Constants.PLAYLIST_IDS.CREATE.getValue());

            initPlaylistsHeader(Constants.PLAYLIST_IDS.RECENTS.getValue());

            initPlaylistsHeader(Constants.PLAYLIST_IDS.FAVORITES.getValue());

            initPlaylistsHeader(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Hides the view that lists a playlist's songs; any exception from getInnerContainerView is
     * printed, not thrown.
     */
    public void hideSelectedPlaylistSongs() {
        try {
            getInnerContainerView().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reloads the playlists through PlayListsManager and then rebuilds the page; the reload has to
     * come first because continueLoadPlaylists reads MusicService.playLists.
     */
    public void initPlayLists() {
        try {
            PlayListsManager.getAllPlayLists(getContext());
            continueLoadPlaylists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The position indexes MusicService.playLists directly, so the adapter must present that list
     * in the same order. Clicks from other adapters are ignored.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            if (adapter instanceof PlayListsSimpleAdapter) {
                hideSelectedPlaylistSongs();
                // The song view is hidden before the mode check, so it closes even in picker mode.
                PlayList pl = MusicService.playLists.get(position);
                if (lovelyCustomDialog == null && extraViewContainer == null) {
                    Constants.currentlySelectedPlayList = pl;
                    PlayListsManager.enterPlaylist(getContext(), pl.getId(), true);
                } else {
                    // Reserved entries are recognised by an id string equal to a PLAYLIST_IDS
                    // value; every other id is treated as a user playlist.
                    if (pl.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()))) {
                        Log.d(TAG, "create Playlist from Songs");
                        AlertHelper.createPlayList(getContext(), tempSongsToAddToPlaylist);
                    } else if (pl.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                        // A recents pick only logs, but the dialog or container still closes
                        // below.
                        Log.d(TAG, "Recently Added Playlist Songs");
                    } else if (pl.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                        Log.d(TAG, "Next Playlist Songs");
                        ArrayHelper.addSongsToQueue(tempSongsToAddToPlaylist);
                        PlayerUiHelper.showSpecialToast(getContext(), "Songs were " + getStringByVersion(R.string.added_folder_to_playlist) + " " + getStringByVersion(R.string.play_next_playlist), Toast.LENGTH_SHORT);
                    } else {
                        String name = pl.getName();
                        // A playlist whose name matches the localized favourites string, ignoring
                        // case, is written under the reserved PITCHER_FAVORITES_PLAYLIST name. For
                        // example, if that string is Favourites, a list named FAVOURITES goes
                        // there and gets the favourite toast.
                        PlayListsManager.insertSongsToPlayList(getContext(), name.equalsIgnoreCase(getContext().getString(R.string.favourites)) ? "PITCHER_FAVORITES_PLAYLIST" : name, new LinkedList<>(tempSongsToAddToPlaylist), true, false);
                        if (!name.equalsIgnoreCase(getContext().getString(R.string.favourites)))
                            PlayerUiHelper.showSpecialToast(getContext(), "Songs were " + getStringByVersion(R.string.added_folder_to_playlist) + " " + name, Toast.LENGTH_SHORT);
                        else
                            PlayerUiHelper.showSpecialToast(getContext(), "Songs were " + getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                    }
                    // Picker mode closes its host after every reserved or user target, including
                    // the recents case that adds nothing.
                    if (lovelyCustomDialog != null)
                        lovelyCustomDialog.dismiss();

                    if (extraViewContainer != null)
                        extraViewContainer.hideView(null, PlayListPage.this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so the long press is consumed in both modes. Only browse mode opens the
     * context menu, casting the adapter's object to PlayList.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        if (adapter instanceof PlayListsSimpleAdapter) {

            Log.d(TAG, "onItemLongClick - " + position);

            if (lovelyCustomDialog == null && extraViewContainer == null) {
                try {
                    PlayList pl = (PlayList) object;
                    AlertHelper.showPlayListContextMenu(getContext(), getExtraViewContainer(), pl);
                } catch (Exception e) {


                    e.printStackTrace();
                }
            }
        }
        return true;
    }


    /**
     * The rearrange panel is cleared before the base pause logic runs; an error in either step is
     * only printed.
     */
    @Override
    public void onPause() {
        try {
            hidePlaylistRearrange();
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enters the last opened playlist, passing false where a first entry passes true. If
     * nothing is selected or the context is gone, it rebuilds the playlist list instead.
     */
    @Override
    public void restartViews() {
        Log.d(TAG, "restartViews");
        hidePlaylistRearrange();
        if (Constants.currentlySelectedPlayList != null && getContext() != null)
            PlayListsManager.enterPlaylist(getContext(), Constants.currentlySelectedPlayList.getId(), false);
        else
            initPlayLists();
    }

    /**
     * Forwards the image bytes to the inner song view. This call has no try block, so errors reach
     * the caller.
     */
    public void setViewAlbumCoverFromBitmap(byte[] image) {
        getInnerContainerView().setViewAlbumCoverFromBitmap(image);
    }

    /**
     * Puts the page into picker mode's song-holding state. The list is copied, so later changes by
     * the caller do not affect it. It must run before continueLoadPlaylists for the empty-playlist
     * check to see the songs. A null argument throws inside the try, and the exception is only
     * printed.
     */
    public void showAsAddSongsDialog(final List<String> songs) {
        try {
            Log.d(TAG, "showAsAddSongsDialog: " + songs.size());
            tempSongsToAddToPlaylist = new ArrayList<>(songs);
            recyclerContainer.addItems.setVisibility(GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the playlist creation view in rearrange mode for Constants.currentlySelectedPlayList;
     * in picker mode it does nothing.
     */
    public void showPlaylistRearrange() {
        try {
            if (lovelyCustomDialog == null && extraViewContainer == null)
                getExtraViewContainer().initPlaylistCreationView(null, Constants.currentlySelectedPlayList, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
