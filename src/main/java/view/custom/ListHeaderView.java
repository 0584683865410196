/*
 * Builds the header shown above an inner song list for an album, artist, genre or playlist page:
 * it fills a title whose prefix is tinted, shows a song count, loads a header image through Glide
 * and, for artist pages, shows a horizontal strip of that artist's albums. initViewData is the
 * entry point and branches on the page kind; the artist branch calls showExtraAlbumsRecycler and
 * then setViewAlbumCoverFromArtist. The view reads shared static state in Constants and
 * MusicService, such as currentSongsList, currentlySelectedArtist, currentlySelectedAlbumInArtist,
 * currentlySelectedPlayList and primaryColor. The play and shuffle buttons and the album tiles
 * write to that state before starting playback or asking the artists page to rebuild. Several
 * paths cast getContext() to Main, so the view assumes it is hosted directly in that activity.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Song;

import view.adapters.grid.AlbumGridAdapter;
import view.adapters.list.AdvancedArrayAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

/**
 * Also acts as the click listener for the album strip adapter it creates, so tile taps come back
 * to onItemClick and onItemLongClick.
 */
public class ListHeaderView extends RelativeLayout implements OnAdapterItemClickListener {

    private final String TAG = ListHeaderView.class.getName();
    public ExtraViewContainer extraViewContainer;
    private RoundedImageView allAlbumsImage;
    private AppCompatTextView allAlbums;
    private RelativeLayout allAlbumsContainer;
    private TextView albumsTitle;
    /**
     * Horizontal strip of album tiles; its height is set by decideAllAlbumsLayout and its adapter
     * by showExtraAlbumsRecycler.
     */
    public RecyclerView albumsRecycler;
    public AlbumGridAdapter albumListAdapter;
    /**
     * Song ids, one per album, for the selected artist; onItemClick turns a position into an album
     * id through the song at that index, and showExtraAlbumsRecycler reuses the list only while
     * its first song still belongs to the selected artist.
     */
    public LinkedList<String> albumsList;
    private CardView albumsContainer;

    private TextView playlistTag;
    private ExpandableTextView expandableTextView;
    private TextView title;
    private TextView count;
    private CustomButton playAllList;
    private CustomButton shuffleAllList;
    public ImageView headerImage;

    /**
     * Every constructor ends in init, so the layout is inflated and the listeners wired whichever
     * constructor the inflater uses.
     */
    public ListHeaderView(Context context) {
        super(context);
        init();
    }

    public ListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Switches the album strip between two sizes from the stored "album_as_list" flag: when true
     * the all-albums icon is hidden and the recycler wraps both ways, otherwise the icon shows and
     * the recycler height is fixed.
     */
    private void decideAllAlbumsLayout() {
        try {
            decideAllAlbumsDesign();

            if (MusicService.localDataBase.getBoolean("album_as_list")) {
                allAlbumsImage.setVisibility(GONE);
                // The cast assumes the recycler's parent gives it RelativeLayout params; a
                // different parent would throw here and the catch leaves the old size in place.
                LayoutParams layoutParams = (LayoutParams) albumsRecycler.getLayoutParams();
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                albumsRecycler.setLayoutParams(layoutParams);
            } else {
                allAlbumsImage.setVisibility(VISIBLE);
                LayoutParams layoutParams = (LayoutParams) albumsRecycler.getLayoutParams();
                // getDimension returns pixels as a float; the cast drops the fraction, so 120.6 px
                // becomes 120.
                layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.button_onright_size);
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                albumsRecycler.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Replaces the app name with the radio header name, and 432 with 528 in the LOVE pitch mode
    private String getStringByVersion(int stringId) {
        String text = getContext().getString(stringId);
        String appName = getContext().getString(R.string.player_name);
        // replaceAll treats the app name as a regular expression, so each match of it in the
        // resource text is swapped for the radio header string.
        text = text.replaceAll(appName, getContext().getString(R.string.header_radio));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                // Each occurrence is swapped, so a text holding "432" twice gets "528" twice.
                text = text.replaceAll("432", "528");
            }
        }

        return text;
    }

    private void init() {
        // Inflation has to come first: every findViewById below looks inside the layout it
        // attaches to this view.
        inflate(getContext(), R.layout.view_list_header, this);

        expandableTextView = findViewById(R.id.expand_text_view);

        title = findViewById(R.id.title);
        count = findViewById(R.id.count);
        playAllList = findViewById(R.id.play_all_list);
        shuffleAllList = findViewById(R.id.shuffle_all_list);
        headerImage = (ImageView) findViewById(R.id.header_image);
        playlistTag = findViewById(R.id.list_tag);

        albumsContainer = findViewById(R.id.albums_container);
        allAlbumsContainer = findViewById(R.id.all_albums_container);
        allAlbumsImage = findViewById(R.id.all_albums_icon);
        allAlbums = findViewById(R.id.all_albums);
        albumsTitle = findViewById(R.id.albums_title);
        albumsRecycler = findViewById(R.id.albums_recycler);

        // Runs only after the album views are bound, because it touches allAlbumsImage and
        // albumsRecycler and would throw on null otherwise.
        decideAllAlbumsLayout();

        allAlbums.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks "no album chosen inside the artist", which makes the rebuilt artist
                // page list all of the artist's albums again.
                Constants.currentlySelectedAlbumInArtist = -1;
                ((Main) getContext()).artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, true);
            }
        });

        playAllList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copies the inner page's list into both currentSongsList and
                    // playingSongsList; they then point at the same list object, so a change
                    // through one is seen through the other.
                    MusicService.currentSongsList = ((Main) getContext()).innerContainerView.localSongsList;
                    Constants.whichFragment = ((Main) getContext()).innerContainerView.tempWhichFragment;
                    MusicService.playingSongsList = MusicService.currentSongsList;
                    Constants.selectedSongToPlay = null;
                    // Shuffle is re-applied only when it is already on, so the freshly set playing
                    // list gets shuffled before the first track starts.
                    if (Constants.isShuffle) {
                        MusicEventsManager.shuffleEvent(getContext(), true);
                    }
                    // Starts from the first id in the list; an empty list makes get(0) throw, the
                    // catch logs it and nothing plays.
                    MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(MusicService.playingSongsList.get(0)), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        shuffleAllList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MusicService.currentSongsList = ((Main) getContext()).innerContainerView.localSongsList;
                    Constants.whichFragment = ((Main) getContext()).innerContainerView.tempWhichFragment;
                    MusicService.playingSongsList = MusicService.currentSongsList;
                    Constants.selectedSongToPlay = null;
                    // The flag is forced off before shuffleEvent runs, so the event always starts
                    // from the unshuffled state no matter what the user had selected.
                    Constants.isShuffle = false;
                    MusicEventsManager.shuffleEvent(getContext(), true);

                    // Plays the middle entry of the shuffled order: 7 songs gives index 7 / 2 = 3,
                    // a single song gives index 0, and an empty list throws and is caught.
                    MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(MusicService.songsShuffle.get(MusicService.songsShuffle.size() / 2)), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        expandableTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Lets a tap anywhere on the text expand or collapse it, not only a tap on its
                    // own toggle control.
                    expandableTextView.getToggleView().performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until it meets an Activity; a
     * null context, or one that is neither an Activity nor a wrapper, yields null.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        }

        return null;
    }

    /**
     * A primaryColor of 0 counts as "no theme colour", so the buttons keep their default
     * background tint.
     */
    public void decideAllAlbumsDesign() {
        try {
            if (Constants.primaryColor != 0) {
                playAllList.getBackground().setTint(Constants.primaryColor);
                shuffleAllList.getBackground().setTint(Constants.primaryColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void decideSubTitleDesign() {
        if (Constants.primaryColor != 0) {
            // Keeps about a quarter of the bottom colour and mixes in black for the rest: a
            // channel of 255 becomes roughly 63, giving a dark version of the theme colour. The
            // check is on primaryColor, even though the blend uses primaryBottomColor.
            int bgColor = ColorUtils.blendARGB(Constants.primaryBottomColor, Color.BLACK, 0.75f);

            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.gray_rounded_stroked));
            DrawableCompat.setTint(drawable, bgColor);

            // Without a theme colour the title keeps the background from the layout.
            title.setBackground(drawable);
        }
    }

    /**
     * Dropping both fields makes the next showExtraAlbumsRecycler skip its reuse path, whose test
     * needs albumsList to be non-null, and build a new adapter.
     */
    public void hide() {
        albumsList = null;
        albumListAdapter = null;
    }

    public void initViewData(final int kind, final AdvancedArrayAdapter adapter) {
        try {
            Log.d(TAG, "initViewData: " + kind);
            int color;

            decideAllAlbumsDesign();
            decideSubTitleDesign();

            // The count comes from MusicService.currentSongsList, so that list has to be set for
            // this page before this call; a list of 12 shows " (12)".
            count.setText(" (" + MusicService.currentSongsList.size() + ")");

            // -1 is opaque white as an ARGB int, so this is the theme colour pushed 75% toward
            // white, a light tint used for the title prefixes.
            color = ColorUtils.blendARGB(Constants.primaryColor, -1, .75f);

            try {
                ((View) expandableTextView.getParent()).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Artist pages are skipped here because setViewAlbumCoverFromArtist picks their image
            // later in this method.
            if (!MusicService.currentSongsList.isEmpty() && kind != Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                setViewAlbumCover(ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0)));
            }

            if (kind == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                albumsContainer.setVisibility(View.GONE);

                try {
                    // adapter.getItem(0) throws on an empty adapter; the catch then leaves the
                    // title as it was.
                    Spannable s = new SpannableString(getStringByVersion(R.string.album_title) + " " + adapter.getItem(0).getAlbum());
                    // The span covers only the prefix: a 5-character prefix colours characters 0
                    // to 4, while the space and the album name keep the default colour.
                    s.setSpan(new ForegroundColorSpan(color), 0, getStringByVersion(R.string.album_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (kind == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                // With an album chosen inside the artist, the title reads like an album page;
                // without one, the whole "play all albums" label is white.
                if (Constants.currentlySelectedAlbumInArtist > -1) {
                    try {

                        Spannable s = new SpannableString(getStringByVersion(R.string.album_title) + " " + adapter.getItem(0).getAlbum());
                        s.setSpan(new ForegroundColorSpan(color), 0, getStringByVersion(R.string.album_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Spannable s = new SpannableString(getStringByVersion(R.string.play_all_albums));
                        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, getStringByVersion(R.string.play_all_albums).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs before the cover is loaded so the album list is settled first;
                // setViewAlbumCoverFromArtist also fills allAlbumsImage, which sits in the strip.
                showExtraAlbumsRecycler();

                try {
                    setViewAlbumCoverFromArtist();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (kind == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                albumsContainer.setVisibility(View.GONE);
                try {
                    // The genre name is taken from the first song; if that fails, for example on
                    // an empty adapter, the nested catch builds the same title from
                    // Constants.currentlySelectedGenre.
                    Spannable s = new SpannableString(getStringByVersion(R.string.genre_title) + " " + adapter.getItem(0).getGenre());
                    s.setSpan(new ForegroundColorSpan(color), 0, getStringByVersion(R.string.genre_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(s);
                } catch (Exception e) {
                    try {
                        Spannable s = new SpannableString(getStringByVersion(R.string.genre_title) + " " + Constants.currentlySelectedGenre);
                        s.setSpan(new ForegroundColorSpan(color), 0, getStringByVersion(R.string.genre_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(s);
                    } catch (Exception e1) {
                        try {
                            e1.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } else if (kind == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                albumsContainer.setVisibility(View.GONE);

                try {
                    // totalLength is the end of the coloured span and is set again in each branch
                    // below.
                    String t = Constants.currentlySelectedPlayList.getName();
                    int totalLength = t.length();
                    Spannable s;
                    // The built-in playlists are recognised by comparing the id string with the
                    // enum value turned into text, and they get an upper-cased localised name that
                    // is coloured in full.
                    if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                        t = getContext().getString(R.string.favourites).toUpperCase();
                        s = new SpannableString(t);
                        totalLength = t.length();
                    } else if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                        t = getContext().getString(R.string.recent_playlist).toUpperCase();
                        s = new SpannableString(t);
                        totalLength = t.length();
                    } else if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                        t = getContext().getString(R.string.play_next_playlist).toUpperCase();
                        s = new SpannableString(t);
                        totalLength = t.length();
                    } else {
                        // User playlists keep their own name after a prefix, and only the prefix
                        // is coloured.
                        t = getStringByVersion(R.string.playlist_title) + " " + t;
                        s = new SpannableString(t);
                        totalLength = getStringByVersion(R.string.playlist_title).length();
                    }
                    s.setSpan(new ForegroundColorSpan(color), 0, totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If anything above fails, the raw playlist name is shown without any span.
                    title.setText(Constants.currentlySelectedPlayList.getName());
                }

                try {
                    // Passing no bytes makes the method pick the image from the selected
                    // playlist's id.
                    setViewAlbumCoverFromBitmap(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The tag is hidden for REGULAR playlists and for the three built-ins; any
                    // other type shows its type string as the tag text.
                    if (Constants.currentlySelectedPlayList.getPlaylistType().equals("REGULAR")
                            || Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))
                            || Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))
                            || Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))
                    ) {
                        playlistTag.setVisibility(GONE);
                    } else {
                        playlistTag.setVisibility(View.VISIBLE);
                        playlistTag.setText(Constants.currentlySelectedPlayList.getPlaylistType());

                        playlistTag.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the tapped tile to the album id of the song stored at that position, then asks the
     * artists page to rebuild for that album. A null albumsList or a bad position throws and is
     * only logged.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object content) {
        try {
            // The plain album selection is reset so only the album-in-artist selection drives the
            // rebuilt page.
            Constants.currentlySelectedAlbum = -1;
            Constants.currentlySelectedAlbumInArtist = ArrayHelper.getSongFromId(albumsList.get(position)).getAlbumId();

            ((Main) getContext()).artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the album context menu for the song carried by the tile; it returns true even when the
     * cast or the menu fails, so the long press is always consumed.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object content) {
        try {
            Song song = (Song) content;
            AlertHelper.showAlbumContextMenu(getContext(), song, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Finds the selected album's index among the songs behind albumsList, redraws that tile and
     * scrolls to it. It returns true only when a non-negative index was found;
     * showExtraAlbumsRecycler uses this to skip a rebuild.
     */
    public boolean scrollToAlbum() {
        try {
            Log.d(TAG, "albums in artist: " + Constants.currentlySelectedAlbumInArtist);
            int listPos = ArrayHelper.indexOfAlbum(ArrayHelper.getSongsFromIds(albumsList), Constants.currentlySelectedAlbumInArtist);
            Log.d(TAG, "Scroll albums to: " + listPos);
            if (listPos >= 0) {
                // Rebinding the tile lets the adapter show its selected state for the album that
                // just became current.
                albumListAdapter.notifyItemChanged(listPos);
                albumsRecycler.scrollToPosition(listPos);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        this.extraViewContainer = extraViewContainer;
    }

    /**
     * A null song gives the placeholder image tinted with the theme colour; otherwise the song's
     * art loads untinted, with the placeholder shown if loading fails.
     */
    public void setViewAlbumCover(final Song streamSong) {
        Log.d(TAG, "setViewAlbumCover");
        headerImage.setVisibility(View.VISIBLE);

        if (streamSong == null) {
            try {
                Glide.with(getContext())
                        .load(R.drawable.img_2)
                        .centerCrop()
                        .into(headerImage);

                headerImage.setColorFilter(Constants.primaryColor);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Cancels any earlier Glide request for this view so a slower, older image cannot
                // land on top of the new one.
                Glide.with(getContext()).clear(headerImage);

                Glide.with(getContext())
                        .load(streamSong.getAlbumArtForDisplay(true))
                        .centerCrop()
                        .error(R.drawable.img_2)
                        .into(headerImage);

                headerImage.clearColorFilter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the artist's stored image and bio when the metadata map has an entry and no album is
     * chosen inside the artist; otherwise it falls back to the first song's album art. The header
     * and the all-albums icon get the same picture.
     */
    public void setViewAlbumCoverFromArtist() {
        try {
            Log.d(TAG, "setViewAlbumCoverFromArtist: " + Constants.currentlySelectedArtist);

            headerImage.setVisibility(View.VISIBLE);

            // extras[0] is used as the image source and extras[1] as HTML bio text; the empty
            // array only stands until a map entry replaces it.
            String[] extras = new String[2];
            boolean extrasExists = false;

            try {
                if (SongsMetaDataHelper.artistImagesMap != null && SongsMetaDataHelper.artistImagesMap.size() > 0) {
                    // Keys are looked up in lower case, so the selected artist name is lowered to
                    // match.
                    if (SongsMetaDataHelper.artistImagesMap.containsKey(Constants.currentlySelectedArtist.toLowerCase())) {
                        extras = SongsMetaDataHelper.artistImagesMap.get(Constants.currentlySelectedArtist.toLowerCase());
                        extrasExists = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "setViewAlbumCoverFromArtist extrasExists: " + extrasExists);

            // An album chosen inside the artist (any value other than -1) sends control to the
            // first-song art branch, even when artist data exists.
            if (extrasExists && extras != null && Constants.currentlySelectedAlbumInArtist == -1) {
                Log.d(TAG, "setViewAlbumCoverFromArtist: " + extras[0]);
                Log.d(TAG, "setViewAlbumCoverFromArtist bio: " + extras[1]);

                // The bio box is filled only in portrait; in landscape it stays hidden, as set by
                // initViewData, while the image is still loaded below.
                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {

                    ((View) expandableTextView.getParent()).setVisibility(View.VISIBLE);
                    try {
                        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_bottom_rounded));

                        int bgColor = Constants.primaryColor;
                        // A main_theme_color of 0 darkens the theme colour halfway to black for
                        // the bio background; any other value lightens it halfway to white.
                        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                            bgColor = ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f);
                        } else {
                            bgColor = ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.5f);
                        }
                        DrawableCompat.setTint(drawable, bgColor);

                        ((View) expandableTextView.getParent()).setBackground(drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    expandableTextView.setText(Html.fromHtml(extras[1]));

                    // If the text view is not collapsed after new text is set, the toggle is
                    // clicked after 200 ms to flip it.
                    if (!expandableTextView.isCollapsed()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    expandableTextView.getToggleView().performClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                    }
                }

                try {
                    // A non-empty stored image is loaded with no error fallback; a missing one
                    // uses the first song's art, with the placeholder for the header and the app
                    // icon for the small image if loading fails.
                    if (extras[0] != null && extras[0].length() > 0) {
                        Log.d(TAG, "setViewAlbumCoverFromArtist from extra: " + extras[0]);

                        Glide.with(getContext()).clear(headerImage);
                        Glide.with(getContext())
                                .load(extras[0])
                                .centerCrop()
                                .into(headerImage);

                        Glide.with(getContext()).clear(allAlbumsImage);
                        Glide.with(getContext())
                                .load(extras[0])
                                .centerCrop()
                                .into(allAlbumsImage);

                        headerImage.clearColorFilter();
                    } else {
                        // The first id in currentSongsList stands for the artist; an empty list
                        // throws here and the catch leaves both images as they were.
                        Object mediaPath = ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0)).getAlbumArtForDisplay(true);

                        Log.d(TAG, "setViewAlbumCoverFromArtist" + mediaPath);

                        Glide.with(getContext()).clear(headerImage);
                        Glide.with(getContext())
                                .load(mediaPath)
                                .centerCrop()
                                .error(R.drawable.img_2)
                                .into(headerImage);

                        Glide.with(getContext()).clear(allAlbumsImage);
                        Glide.with(getContext())
                                .load(mediaPath)
                                .centerCrop()
                                .error(R.mipmap.player_icon_small_color)
                                .into(allAlbumsImage);

                        headerImage.clearColorFilter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    // This fallback uses the radio banner, not the usual placeholder, when the
                    // header art fails to load.
                    Object mediaPath = ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0)).getAlbumArtForDisplay(true);
                    Log.d(TAG, "setViewAlbumCoverFromArtist: " + mediaPath);

                    Glide.with(getContext()).clear(headerImage);
                    Glide.with(getContext())
                            .load(mediaPath)
                            .centerCrop()
                            .error(R.drawable.radio_banner)
                            .into(headerImage);

                    Glide.with(getContext()).clear(allAlbumsImage);
                    Glide.with(getContext())
                            .load(mediaPath)
                            .centerCrop()
                            .error(R.mipmap.player_icon_small_color)
                            .into(allAlbumsImage);

                    headerImage.clearColorFilter();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the header image in order: the given bytes, then the play-next icon, then the
     * favourites icon, then the default placeholder. The two icons are tinted with the theme
     * colour, while the bytes and the placeholder are shown untinted.
     */
    public void setViewAlbumCoverFromBitmap(byte[] albumArt) {
        Log.d(TAG, "try setViewAlbumCoverFromBitmap");
        try {
            if (albumArt != null) {
                Log.d(TAG, "setViewAlbumCoverFromBitmap - " + albumArt.length);

                headerImage.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.transparent));
                Glide.with(getContext()).clear(headerImage);
                // dontAnimate skips the fade-in, so the new image replaces the old one at once.
                Glide.with(getContext())
                        .load(albumArt)
                        .dontAnimate()
                        .centerCrop()
                        .error(R.drawable.img_2)
                        .into(headerImage);
                headerImage.clearColorFilter();
            } else if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                Log.d(TAG, "setViewAlbumCoverFromBitmap play next");
                Glide.with(getContext()).clear(headerImage);
                Glide.with(getContext())
                        .load(R.drawable.ic_queue_multiple)
                        .dontAnimate()
                        .centerCrop()
                        .into(headerImage);
                headerImage.setColorFilter(Constants.primaryColor);
            } else if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                Log.d(TAG, "setViewAlbumCoverFromBitmap favorites");
                Glide.with(getContext()).clear(headerImage);
                Glide.with(getContext())
                        .load(R.drawable.ic_favorites_big)
                        .dontAnimate()
                        .centerCrop()
                        .into(headerImage);
                headerImage.setColorFilter(Constants.primaryColor);
            } else {
                Log.d(TAG, "setViewAlbumCoverFromBitmap default");
                Glide.with(getContext()).clear(headerImage);
                Glide.with(getContext())
                        .load(R.drawable.img_2)
                        .dontAnimate()
                        .centerCrop()
                        .into(headerImage);
                headerImage.clearColorFilter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the current strip when it already belongs to the selected artist and scrollToAlbum
     * finds the selected album; otherwise it builds a new list and adapter. An artist with no
     * albums sends the screen back to the artist list.
     */
    public void showExtraAlbumsRecycler() {
        try {
            // getArtist() is compared with equals, so the strip is reused only when the first
            // album's artist string matches the selection exactly.
            if (albumsList != null && !albumsList.isEmpty() && ArrayHelper.getSongFromId(albumsList.get(0)).getArtist().equals(Constants.currentlySelectedArtist)) {
                Log.d(TAG, "same artist - " + Constants.currentlySelectedArtist);

                albumsContainer.setVisibility(View.VISIBLE);

                ((Main) getContext()).getInnerContainerView().songListAdapter.notifyDataSetChanged();

                albumListAdapter.notifyDataSetChanged();

                // When no album matches, for example with no album chosen, control falls through
                // and the strip is rebuilt.
                if (scrollToAlbum()) return;
            }

            // A null or empty artist name leaves the strip in whatever state it already had.
            if (MusicService.songsList != null && Constants.currentlySelectedArtist != null && Constants.currentlySelectedArtist.length() > 0) {
                albumsContainer.setVisibility(View.VISIBLE);

                Log.d(TAG, "setArtistAlbumGridAdapter - " + Constants.currentlySelectedAlbumInArtist);

                albumsList = ArrayHelper.createArtistAlbumGridList(Constants.currentlySelectedArtist);
                if (albumsList.isEmpty()) {
                    Log.d(TAG, "hide from inside");

                    // With no albums for the artist, the screen goes back to the artist list and
                    // no adapter is created.
                    PlayerUiHelper.setArtists(getContext(), Constants.TYPE_FRAGMENT.ARTISTS.getValue());
                    return;
                }

                albumListAdapter = new AlbumGridAdapter(getContext(), this, R.layout.item_song_tile, albumsList, true);
                // With no item animator, the changes from notifyItemChanged in scrollToAlbum
                // redraw without animation.
                albumsRecycler.setItemAnimator(null);
                albumsRecycler.setLayoutManager(new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                albumsRecycler.setAdapter(albumListAdapter);

                // Scrolls the new strip to the selected album when there is one; its return value
                // is not needed here.
                scrollToAlbum();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
