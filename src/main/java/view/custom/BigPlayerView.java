/*
 * Drives the expanded player screen from the global playback state in Constants and MusicService:
 * it inflates its layout, keeps the title, times, seek bar, controls, favourites icon and cover
 * art current, and mirrors changes into a linked PlayerView. Most transport buttons forward their
 * clicks to the matching PlayerView controls, and each handleSmallPlayer method updates the
 * PlayerView widget first and then calls its big-player counterpart. setSmallPlayerView must run
 * before initDetails, the seek listeners or any forwarded click, because all of them use
 * playerView. Refresh work is posted to a delayed main-thread executor, and almost every step
 * catches and logs its own exceptions so one failing widget does not stop the rest.
 */
package view.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.AnalyticsHelper;
import managers.background.ThreadPoolManager;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.StorageHelper;
import managers.data.TimeUtilities;

import objects.Constants;
import objects.Song;
import objects.StreamingPlaylistItem;

import org.adw.samples.discreteseekbar.DiscreteSeekBar;

import view.containers.CustomCardView;
import view.containers.ExtraViewContainer;
import view.containers.InnerContainerView;
import view.containers.SlidingUpPanelLayout;

public class BigPlayerView extends RelativeLayout {

    /**
     * Used as the log tag and also passed as the second argument to every
     * MusicPlayingHelper.isRadioActive call.
     */
    private static String TAG = BigPlayerView.class.getName();

    /**
     * Title, album, radio tags, elapsed time, "playing from" and total duration labels of the big
     * player.
     */
    private TextView carSongText,
            carAlbumText,
            carTagsText,
            carTimeText,
            carFromText,
            carDurationText;

    /**
     * Bound in init; no method of this class writes their text.
     */
    public TextView carKbps;
    public TextView carRate;
    public TextView carExtension;

    private CustomCardView carDetailsContainer;

    private MediaActionHelper mediaActionHelper;

    /**
     * Small rounded cover that setSmallAlbumCover fills; it is dimmed while its load is pending.
     */
    public SquareImageView songCover;

    public AppCompatTextView lyricsBig;
    private AppCompatTextView bypassBig;
    private ImageButton shuffleBig;
    private ImageButton playBig;
    private ImageButton repeatBig;
    private ImageView nextBig;
    private ImageView previousBig;
    private ImageView songBigCover;
    private ImageView songFavorites;
    private ImageView songEdit;
    private RelativeLayout playerBigSeekContainer;
    public DiscreteSeekBar bigSeekBar;
    public NextSongView nextSongView;
    public InnerContainerView bigInnerContainerView;
    /**
     * Last colour passed to decideSecondaryColorsAccordingToSong; initProgressDesign reads it for
     * the scrubber and the first thumb colour, so it must be set before that call.
     */
    private int secondaryColor;
    public LyricsView songLyricsView;
    private ImageView keepScreenBig;
    private View mRootView;

    /**
     * The art object last handed to Glide by setOneTimeViewAlbumCover; it is compared by
     * reference, so a cover is skipped only when getAlbumArtForDisplay returns the very same
     * object again.
     */
    private Object lastAlbumCover;

    /**
     * The collapsed player whose buttons receive forwarded clicks; null until setSmallPlayerView
     * is called.
     */
    private PlayerView playerView;

    /**
     * Title width read straight from the inflated XML. handleBigPlayerTextUI restores it before
     * each re-measure, so each new title starts from the original width and not from the width,
     * one pixel narrower, fixed for the previous title.
     */
    private int carSongTextBaseWidth;

    /**
     * All three constructors end in init, so the layout is inflated and wired whichever
     * constructor creates the view.
     */
    public BigPlayerView(Context context) {
        super(context);
        init();
    }

    public BigPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BigPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The drawable id is kept as the button's tag, and a request for the icon already shown
     * returns at once, so repeated state refreshes do not restart the fade. Otherwise the button
     * fades out over 100, then its image is swapped and it fades back in over 50.
     */
    private void animateBigPlay(final int drawable) {

        // The tag holds a boxed Integer, so equals compares the resource id by value against the
        // autoboxed argument.
        if (playBig.getTag() != null) {
            if (playBig.getTag().equals(drawable)) {
                return;
            }
        }

        // The tag is updated before the fade starts, so a second call for the same icon during the
        // fade is ignored.
        playBig.setTag(drawable);

        // The image swap runs in the end action, while alpha is still near 0, so the new icon only
        // appears as the fade-in runs.
        playBig.animate().alpha(0F).setDuration(100).withEndAction(new Runnable() {

            @Override
            public void run() {
                try {
                    playBig.animate().alpha(1F).setDuration(50);
                    playBig.setImageResource(drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Loads a string resource, replaces each match of the player_name string with the header_radio
     * string, and replaces the literal 432 with 528 when whichPitch equals LOVE. All user-facing
     * texts in this class pass through here, except the favourites and recents playlist names.
     */
    private String getStringByVersion(int string) {
        String str = getContext().getString(string);

        // replaceAll treats the player_name text as a regular expression pattern, not as plain
        // text.
        str = str.replaceAll(getContext().getString(R.string.player_name), getContext().getString(R.string.header_radio));

        // Only the LOVE value triggers the replacement; for example, any text holding 432 comes
        // back with 528 at each place it occurs.
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()
                && Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
            //LOVE
            str = str.replaceAll("432", "528");
        }

        return str;
    }

    /**
     * Inflates the layout into this view, binds the widgets, sets the lyrics button and overlay
     * background, and attaches click listeners. The context must be Main; if it is not, the cast
     * throws, the catch swallows it, and setOnClicks never runs.
     */
    private void init() {
        try {
            // Inflates with this view as the root, so every findViewById below searches the
            // inflated layout.
            inflate(getContext(), R.layout.view_big_player, this);

            carDetailsContainer = findViewById(R.id.details_container);

            songLyricsView = findViewById(R.id.lyrics_view);
            carFromText = findViewById(R.id.car_from_text);
            carSongText = findViewById(R.id.carSong_Text);
            // Read right after inflation, before handleBigPlayerTextUI overwrites the title's
            // layout width.
            carSongTextBaseWidth = carSongText.getLayoutParams().width;
            carAlbumText = findViewById(R.id.carArtist_Text);
            carTagsText = findViewById(R.id.radio_tags);
            carRate = findViewById(R.id.big_rate);
            carKbps = findViewById(R.id.big_kbps);
            carExtension = findViewById(R.id.big_extension);
            carTimeText = findViewById(R.id.carTime_Text);
            carDurationText = findViewById(R.id.carDuration_Text);

            bypassBig = findViewById(R.id.carBypass_Indicator);
            songBigCover = findViewById(R.id.carModeImage);
            songCover = findViewById(R.id.small_image);
            lyricsBig = findViewById(R.id.lyrics_button);
            keepScreenBig = findViewById(R.id.keep_screen_image);
            repeatBig = findViewById(R.id.carRepeat_Button);
            previousBig = findViewById(R.id.carPrevious_Button);
            playBig = findViewById(R.id.carPlay_Button);
            nextBig = findViewById(R.id.carNext_Button);
            shuffleBig = findViewById(R.id.carShuffle_Button);
            songEdit = findViewById(R.id.car_edit);
            songFavorites = findViewById(R.id.car_favorites);

            playerBigSeekContainer = findViewById(R.id.wave_container);
            bigSeekBar = findViewById(R.id.song_big_progress);
            nextSongView = findViewById(R.id.next_song);
            bigInnerContainerView = findViewById(R.id.big_inner_container);

            // The lyrics button is shown only in portrait and only for a selected song that is not
            // radio; with no selected song it keeps its XML visibility, and landscape always hides
            // it.
            if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) ==
                    Configuration.ORIENTATION_PORTRAIT) {

                if (Constants.selectedSongToPlay != null) {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        lyricsBig.setVisibility(VISIBLE);
                    }
                }

            } else {
                lyricsBig.setVisibility(GONE);
            }

            // Stored theme value 0 gives the darken_screen overlay and any other value the
            // lighten_screen one; initProgressDesign uses the same test to choose the track
            // colour.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                bigInnerContainerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darken_screen));
            } else {
                bigInnerContainerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lighten_screen));
            }

            // Runs last, so listeners are attached only after every view field is bound.
            setOnClicks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the repeat and shuffle icons from storage, then links the two seek bars: dragging
     * either bar moves the other, seeks the player and requests the PLAY state. Both listeners
     * react only when fromUser is true, so the cross-updating setProgress calls and initDurations'
     * updates never trigger another seek or bounce between the bars. initDetails installs these
     * listeners again on every run.
     */
    private void initPlayersAndButtons() {
        Log.d(TAG, "initPlayersAndButtons");

        // Both helpers reload their flags from MusicService.localDataBase before drawing, so the
        // icons match the stored settings.
        handleSmallPlayerRepeatButtonUi();
        handleSmallPlayerShuffleUi();

        try {
            playerView.songProgressBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        try {
                            // progress is in the units initDurations used for the bar's max;
                            // newProgress is a percentage used only in the log, for example
                            // progress 30000 of 120000 logs 25.0.
                            float totalDuration = (float) AudioPlayer432.getDuration();
                            Log.d(TAG, "progress: " + progress);
                            Log.d(TAG, "totalDuration: " + totalDuration);
                            float newProgress = (progress / totalDuration) * 100;
                            Log.d(TAG, "newProgress: " + newProgress);

                            bigSeekBar.setProgress(progress);

                            // Only the small bar's listener forces the lyrics to the new time, and
                            // only when the lyrics view is visible and its advanced text view
                            // exists.
                            if (songLyricsView != null) {
                                if (songLyricsView.getVisibility() == VISIBLE) {
                                    if (songLyricsView.lyricsTextViewAdvanced != null) {
                                        songLyricsView.lyricsTextViewAdvanced.forceScrollToTime(progress);
                                    }
                                }
                            }

                            // The seek is followed by a PLAY state request, so dragging while
                            // paused also asks for playback.
                            MusicService.player.seekTo(progress, true);
                            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PLAY.getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
            // Mirror of the listener above for the big bar: it moves the small bar, seeks and
            // requests PLAY, but does not move the lyrics.
            bigSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        try {
                            float totalDuration = (float) AudioPlayer432.getDuration();
                            Log.d(TAG, "progress: " + progress);
                            Log.d(TAG, "totalDuration: " + totalDuration);
                            float newProgress = (progress / totalDuration) * 100;
                            Log.d(TAG, "newProgress: " + newProgress);

                            playerView.songProgressBar.setProgress(progress);

                            MusicService.player.seekTo(progress, true);
                            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PLAY.getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The parameter shadows the field: the stored secondaryColor gives the first thumb colour and
     * the scrubber, while the argument, a darkened shade from the callers, gives the second thumb
     * colour.
     */
    private void initProgressDesign(int secondaryColor) {
        try {
            Log.d(TAG, "initProgressDesign");

            bigSeekBar.setThumbColor(this.secondaryColor, secondaryColor);
            bigSeekBar.setScrubberColor(this.secondaryColor);
            // Theme value 0 gives a light track and any other value a dark one, the same test init
            // uses for the overlay.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                bigSeekBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                bigSeekBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires every button of the big player. Repeat, play, shuffle and bypass forward to
     * playerView's buttons with performClick, so the toggle logic runs once in PlayerView and both
     * players stay in step; next and previous call MusicEventsManager directly.
     */
    private void setOnClicks() {
        //Favorites
        try {
            // Toggles the favourite state of what is playing: a live radio station by its
            // stationuuid in the stored favourite_radio_stations list, a local song by its id in
            // PITCHER_FAVORITES_PLAYLIST.
            songFavorites.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Log.d(TAG, "Save Remove Favorites");
                        if (Constants.selectedSongToPlay == null) {
                            return;
                        }
                        // The radio branch reads the station from the radio page of Main, so the
                        // context must be Main and radioPage must hold the current item.
                        if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {

                            StreamingPlaylistItem currentStreamingPlaylistItem = ((Main) getContext()).radioPage.currentStreamingPlaylistItem;

                            // With no stored list, or an empty one, the station is added at once
                            // without a membership check.
                            if (MusicService.localDataBase.getList("favourite_radio_stations") != null && !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()) {

                                // Copies the stored list into a LinkedList that is used only for
                                // the contains check below.
                                List<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));

                                Log.d(TAG, "showRadioContextMenu");
                                Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
                                // Stations are identified by the stationuuid field of the item's
                                // JSON; optString yields an empty string when the field is absent.
                                if (favouriteStationPaths.contains(currentStreamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                                    Log.d(TAG, "favouriteStationPaths contains");
                                    StorageHelper.removeFavouriteRadioStation(getContext(), currentStreamingPlaylistItem, ((Main) getContext()).radioPage);

                                    PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.removed_radio_favorite), Toast.LENGTH_SHORT);
                                } else {
                                    Log.d(TAG, "favouriteStationPaths not contains");
                                    StorageHelper.putFavouriteRadioStation(getContext(), currentStreamingPlaylistItem, ((Main) getContext()).radioPage);

                                    PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                                }
                            } else {
                                StorageHelper.putFavouriteRadioStation(getContext(), currentStreamingPlaylistItem, ((Main) getContext()).radioPage);

                                PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                            }

                            if (1 == 0) {
                                getExtraViewContainer().initSubscriptionView();
                            }
                        } else if (Constants.selectedSongToPlay != null) {
                            // Local songs are looked up by id in the favourites playlist; the
                            // toasts reuse the radio favourite strings for songs too.
                            if (PlayListsManager.isSongInFavorites(getContext(), Constants.selectedSongToPlay.getId())) {
                                PlayListsManager.removeSongFromPlaylist(getContext(), "PITCHER_FAVORITES_PLAYLIST", Constants.selectedSongToPlay.getId());

                                PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.removed_radio_favorite), Toast.LENGTH_SHORT);
                            } else {
                                PlayListsManager.insertSongToPlayList(getContext(), "PITCHER_FAVORITES_PLAYLIST", Constants.selectedSongToPlay.getId());

                                PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                            }

                            // Repaints the heart icon after the playlist change so it matches the
                            // new membership.
                            initFavorites();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Lyrics
        lyricsBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the lyrics panel for the selected song; on show, the lyrics inner
                // container becomes the sliding panel's scrollable view, so vertical drags inside
                // the lyrics are treated as scrolling by the panel.
                try {
                    Log.d(TAG, "Show Lyrics");
                    if ((Constants.selectedSongToPlay != null)) {
                        if (songLyricsView.getVisibility() == VISIBLE) {
                            songLyricsView.hideLyrics();
                        } else {
                            songLyricsView.showLyrics(Constants.selectedSongToPlay, false);

                            ((Main) getContext()).slidingLayout.setScrollableView(songLyricsView.lyricsInnerContainer);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        repeatBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (getContext() != null) {
                        // Forwards to the small player's repeat button, which holds the repeat
                        // logic.
                        playerView.btnRepeat.performClick();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        keepScreenBig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the keep-screen flag on Main's window, updates the icon and toasts the new
                // state, then stores it under keep_screen_on; initDetails redraws the icon from
                // Constants.isKeepScreen.
                try {
                    if (Constants.isKeepScreen) {
                        keepScreenBig.setImageResource(R.drawable.screen_dont_keep_light);
                        ((Main) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Constants.isKeepScreen = false;

                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.dont_keep_screen_on), Toast.LENGTH_SHORT);
                    } else {
                        keepScreenBig.setImageResource(R.drawable.screen_keep);
                        ((Main) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Constants.isKeepScreen = true;

                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.keep_screen_on), Toast.LENGTH_SHORT);
                    }
                    // Saved after both branches, so the stored value always matches
                    // Constants.isKeepScreen as set just above.
                    MusicService.localDataBase.putBoolean("keep_screen_on", Constants.isKeepScreen);

                    Log.w(TAG, "keepScreenBig: " + Constants.isKeepScreen);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //Next
        nextBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Next and previous go straight to MusicEventsManager with the view's context, not
                // through playerView.
                MusicEventsManager.nextEvent(getContext());
            }
        });

        //Play / Pause
        playBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (getContext() != null) {
                        // Forwards to the small player's play button, so play and pause handling
                        // lives in one place.
                        playerView.btnPlay.performClick();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //Back
        previousBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MusicEventsManager.previousEvent(getContext());
            }
        });

        //Shuffle
        shuffleBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    playerView.btnShuffle.performClick();
                }
            }
        });
        //Bypass
        bypassBig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    playerView.bypass.performClick();
                }
            }
        });
        //Song context menu
        songEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Opens the context menu for whatever Constants.selectedSongToPlay holds, with
                    // null as the third argument and false as the fourth.
                    AlertHelper.showSongContextMenu(new WeakReference<>((Main) getContext()), Constants.selectedSongToPlay, null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Switches the layout between radio and song modes, then lets playerView do the same. Radio
     * hides next, previous, repeat and shuffle with INVISIBLE, which keeps their layout space,
     * removes lyrics and edit, shows the tags, and hides the parents of the seek container and the
     * next-song view. Song mode restores them and reapplies the portrait-only lyrics rule from
     * init.
     */
    private void showHideButtonsLayout() {
        try {
            Log.d(TAG, "showHideButtonsLayout: " + MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG));

            // isRadioActive is evaluated again here instead of reusing the logged value, so both
            // reflect the same selected song.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                nextBig.setVisibility(INVISIBLE);
                previousBig.setVisibility(INVISIBLE);
                repeatBig.setVisibility(INVISIBLE);
                shuffleBig.setVisibility(INVISIBLE);
                lyricsBig.setVisibility(GONE);
                songEdit.setVisibility(GONE);

                carTagsText.setVisibility(VISIBLE);

                ((View) playerBigSeekContainer.getParent()).setVisibility(GONE);
                ((View) nextSongView.getParent()).setVisibility(GONE);
            } else {
                // Edit and the transport buttons return to VISIBLE, while the lyrics button
                // follows the orientation rule below.
                nextBig.setVisibility(VISIBLE);
                previousBig.setVisibility(VISIBLE);
                repeatBig.setVisibility(VISIBLE);
                shuffleBig.setVisibility(VISIBLE);
                songEdit.setVisibility(VISIBLE);

                carTagsText.setVisibility(GONE);

                ((View) playerBigSeekContainer.getParent()).setVisibility(VISIBLE);

                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) ==
                        Configuration.ORIENTATION_PORTRAIT) {

                    if (Constants.selectedSongToPlay != null) {
                        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            lyricsBig.setVisibility(VISIBLE);
                        }
                    }

                } else {
                    lyricsBig.setVisibility(GONE);
                }

                // The next-song view is refreshed only in portrait with a player present; in
                // landscape with a song playing its container is neither shown nor hidden here and
                // keeps its last visibility.
                if (Constants.selectedSongToPlay != null && MusicService.player != null && !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {

                    if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) ==
                            Configuration.ORIENTATION_PORTRAIT) {
                        nextSongView.decideNextSong();
                    }
                } else {
                    ((View) nextSongView.getParent()).setVisibility(GONE);
                }
            }

            // playerView is updated last; an exception earlier in this method skips it.
            playerView.showHideButtonsLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The primary colour goes to the title, artist, duration and elapsed-time labels; the "playing
     * from" and tags labels keep their colours.
     */
    public void decidePrimaryColorsAccordingToSong(int primaryColor) {
        Log.d(TAG, "decidePrimaryColorsAccordingToSong: " + primaryColor);
        try {
            //Title
            carSongText.setTextColor(primaryColor);
            //Artist
            carAlbumText.setTextColor(primaryColor);
            //Duration
            carDurationText.setTextColor(primaryColor);
            //time
            carTimeText.setTextColor(primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the colour for initProgressDesign, tints the transport buttons and the next-song
     * view's next_playlist icon, then darkens the colour halfway toward black for the thumb. For
     * example, 0xFFFF0000 blends to 0xFF7F0000, since (int)(255 × 0.5) is 127 and alpha stays 255.
     */
    public void decideSecondaryColorsAccordingToSong(int secondaryColor) {
        Log.d(TAG, "decideSecondaryColorsAccordingToSong");
        try {
            this.secondaryColor = secondaryColor;
            nextBig.setColorFilter(secondaryColor);

            nextBig.setColorFilter(secondaryColor);
            previousBig.setColorFilter(secondaryColor);
            repeatBig.setColorFilter(secondaryColor);
            shuffleBig.setColorFilter(secondaryColor);
            playBig.setColorFilter(secondaryColor);

            // The next_playlist icon is looked up inside nextSongView on each call, not cached.
            final ImageView nextPlaylist = nextSongView.findViewById(R.id.next_playlist);
            nextPlaylist.setColorFilter(secondaryColor);

            int shadow_progress = ColorUtils.blendARGB(secondaryColor, Color.BLACK, 0.5f);
            initProgressDesign(shadow_progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Main's extraViewContainer; if the context is not Main, the cast fails, is logged,
     * and null is returned.
     */
    public ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the big bypass label from the player's current pitch state: bypassed shows bypass_440
     * and otherwise bypass_432, both through getStringByVersion. Nothing changes when there is no
     * player or no selected song, and unlike the small label no typeface is set.
     */
    public void handleBigPlayerBypassButton() {
        try {
            if (MusicService.player != null) {
                boolean isBypassedPitch = MusicService.player.isBypassedPitch();
                if (Constants.selectedSongToPlay != null) {
                    if (isBypassedPitch) {
                        bypassBig.setText(getStringByVersion(R.string.bypass_440));
                    } else {
                        bypassBig.setText(getStringByVersion(R.string.bypass_432));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleBigPlayerLyricsUI() {
        // Fires the song-played analytics event first, so a null selected song throws here and the
        // lyrics step is skipped; the exception is logged under the tag "Playing Button". Visible
        // lyrics are reloaded for the current song; otherwise Constants.disableGestures is
        // cleared.
        try {
            //Track It
            AnalyticsHelper.SongPlayedEvent(getContext(), Constants.selectedSongToPlay.getTitle(), Constants.selectedSongToPlay.getArtist());

            if ((songLyricsView != null)) {
                if (songLyricsView.getVisibility() == VISIBLE) {
                    songLyricsView.showLyrics(Constants.selectedSongToPlay, false);
                } else {
                    Constants.disableGestures = false;
                }
            } else {
                Constants.disableGestures = false;
            }
        } catch (Exception e) {
            try {
                Log.d("Playing Button", e.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Picks the big play icon and the lyrics loop state. The branches are checked in order:
     * anything playing gives pause and resumes the lyrics loop; paused radio gives play; an
     * existing player that is not paused gives pause; any other case gives play and pauses the
     * lyrics loop.
     */
    public void handleBigPlayerPlayButtonUi(boolean setPlay) {
        try {
            Log.d(TAG, "handleBigPlayerPlayButtonUi setPlay " + setPlay);

            // These flags are read once up front. For example, paused radio with no
            // MusicService.player reaches the second branch and shows the play icon.
            boolean wasRadio = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
            boolean wasPlayer = MusicService.player != null;
            boolean playerPaused = MusicService.player != null && MusicService.player.isPlayerPaused();

            Log.d(TAG, "Player paused: " + playerPaused);

            // The lyrics loop is started or paused only while the lyrics view is visible, so a
            // hidden lyrics panel is left untouched.
            if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                animateBigPlay(R.drawable.btn_pause);

                if (songLyricsView.getVisibility() == VISIBLE) {
                    songLyricsView.lyricUpdateLoop();
                }
            } else if (wasRadio && isPaused) {
                animateBigPlay(R.drawable.btn_play);

                if (songLyricsView.getVisibility() == VISIBLE) {
                    songLyricsView.lyricPauseLoop();
                }
            } else if (wasPlayer && !playerPaused) {
                animateBigPlay(R.drawable.btn_pause);

                if (songLyricsView.getVisibility() == VISIBLE) {
                    songLyricsView.lyricUpdateLoop();
                }
            } else {
                if (setPlay) {
                    animateBigPlay(R.drawable.btn_play);

                    if (songLyricsView.getVisibility() == VISIBLE) {
                        songLyricsView.lyricPauseLoop();
                    }
                } else {
                    animateBigPlay(R.drawable.btn_play);

                    if (songLyricsView.getVisibility() == VISIBLE) {
                        songLyricsView.lyricPauseLoop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads Constants.isRepeat as it stands: 1 shows img_btn_repeat_1, 2 shows btn_repeat_focused,
     * and any other value, including 0 or out-of-range numbers, shows btn_repeat.
     * handleSmallPlayerRepeatButtonUi reloads the value from storage before calling this.
     */
    public void handleBigPlayerRepeatButton() {
        try {
            //repeat
            if (Constants.isRepeat == 1) {
                repeatBig.setImageResource(R.drawable.img_btn_repeat_1);
            } else if (Constants.isRepeat == 2) {
                repeatBig.setImageResource(R.drawable.btn_repeat_focused);
            } else {
                repeatBig.setImageResource(R.drawable.btn_repeat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized covers only the posting; the Runnable runs later on the main thread after the
     * executor's delay of 200, outside the lock. The next-song view is refreshed only for
     * non-radio playback with the panel EXPANDED or ANCHORED, and otherwise its container is
     * hidden.
     */
    public synchronized void handleBigPlayerShuffleButton() {
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "handleBigPlayerShuffleButton");
                    try {
                        // When the panel is open, the inner recycler becomes the panel's
                        // scrollable view before the next song is decided.
                        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            if (((Main) getContext()).slidingLayout != null &&
                                    (((Main) getContext()).slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                                            ((Main) getContext()).slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {

                                ((Main) getContext()).slidingLayout.setScrollableView(bigInnerContainerView.recycler);

                                nextSongView.decideNextSong();
                            } else {
                                ((View) nextSongView.getParent()).setVisibility(GONE);
                            }
                        } else {
                            ((View) nextSongView.getParent()).setVisibility(GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The shuffle icon is set in its own try block, so a failure in the next-song
                    // step above does not leave a stale icon.
                    try {
                        if (Constants.isShuffle) {
                            shuffleBig.setImageResource(R.drawable.btn_shuffle_focused);
                        } else {
                            shuffleBig.setImageResource(R.drawable.btn_shuffle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title, re-measures its width for the marquee, then sets the album and, for radio,
     * the station tags. Each of the three steps has its own try block, so a failure in one still
     * lets the others run.
     */
    public void handleBigPlayerTextUI() {
        try {
            carSongText.setText(Constants.selectedSongToPlay.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Restoring the base width first lets the coming layout pass measure the new title
            // from the XML width.
            ViewGroup.LayoutParams baseParams = carSongText.getLayoutParams();
            baseParams.width = carSongTextBaseWidth;
            carSongText.setLayoutParams(baseParams);
            // The listener waits for the next global layout, when the restored width has been
            // measured, and removes itself after one run.
            carSongText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // Turns the measured width into a fixed pixel width one smaller, for
                        // example 600 measured becomes 599. The cast requires a LinearLayout
                        // parent; any other parent throws inside the caught block.
                        int width = carSongText.getMeasuredWidth() - 1;
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) carSongText.getLayoutParams();
                        layoutParams.width = width;

                        carSongText.setLayoutParams(layoutParams);

                        // A TextView's marquee only scrolls while the view is selected, and a
                        // repeat limit of -1 makes it repeat without end.
                        carSongText.setSelected(true);
                        carSongText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        carSongText.setSingleLine(true);
                        carSongText.setMarqueeRepeatLimit(-1);

                        carSongText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            carAlbumText.setText(Constants.selectedSongToPlay.getAlbum());
            // Radio tags come from the radio page's current station item, so that item must be set
            // while radio is active.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                StreamingPlaylistItem currentStreamingPlaylistItem = ((Main) getContext()).radioPage.currentStreamingPlaylistItem;
                carTagsText.setText(currentStreamingPlaylistItem.getItemTags());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the small play button and then the big one; when radio is paused it first hides the
     * next-song container. The four flags serve the logging and that radio check.
     */
    public void handleSmallPlayerPlayButtonUi(boolean setPlay) {
        try {
            Log.d(TAG, "handleSmallPlayerPlayButtonUi: " + setPlay);

            boolean wasRadio = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
            boolean wasPlayer = MusicService.player != null;
            boolean playerPaused = MusicService.player != null && MusicService.player.isPlayerPaused();

            Log.d(TAG, "Radio active: " + wasRadio);
            Log.d(TAG, "Radio paused: " + isPaused);
            Log.d(TAG, "Player active: " + wasPlayer);
            Log.d(TAG, "Player paused: " + playerPaused);

            // Paused radio has no upcoming track, so the next-song container is hidden before the
            // buttons are redrawn.
            if (wasRadio && isPaused) {
                Log.d(TAG, "btn_play");
                ((View) nextSongView.getParent()).setVisibility(GONE);
            }

            // The small player draws first and the big player second, both from the same global
            // state.
            playerView.handlePlayerPlayButtonUi(setPlay);

            handleBigPlayerPlayButtonUi(setPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSmallPlayerRepeatButtonUi() {
        // Reloads Constants.isRepeat from storage, draws the small repeat icon with the same
        // 1/2/other mapping as the big one, then updates the big button.
        try {
            //repeat
            Constants.isRepeat = MusicService.localDataBase.getInt("repeat");
            if (getContext() != null) {
                if (Constants.isRepeat == 1) {
                    playerView.btnRepeat.setImageResource(R.drawable.img_btn_repeat_1);
                } else if (Constants.isRepeat == 2) {
                    playerView.btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
                } else {
                    playerView.btnRepeat.setImageResource(R.drawable.btn_repeat);
                }
            }

            handleBigPlayerRepeatButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads Constants.isShuffle from storage, sets the small shuffle icon, then schedules the
     * big button update, which runs later through the delayed executor.
     */
    public void handleSmallPlayerShuffleUi() {
        try {
            Constants.isShuffle = MusicService.localDataBase.getBoolean("shuffle");
            if (!Constants.isShuffle) {
                playerView.btnShuffle.setImageResource(R.drawable.btn_shuffle);
            } else {
                Log.d("handleShuffleUi", "Try Shuffle");
                playerView.btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
            }

            handleBigPlayerShuffleButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When forceChangeUI is true, isBypassedPitchAfterChanging decides the small label and the
     * player's own flag is only logged; otherwise the player's flag decides. The 432 label is bold
     * and the 440 label normal. The big label is then always set from the player's reported state,
     * and all adapters are notified even when there is no player.
     */
    public void handleSmallPlayerSongBypassUi(boolean forceChangeUI, boolean isBypassedPitchAfterChanging) {
        try {
            if (MusicService.player != null) {
                boolean isBypassedPitch = MusicService.player.isBypassedPitch();
                Log.d(TAG, "handleSmallPlayerSongBypassUi: " + isBypassedPitch);

                if (forceChangeUI) {
                    if (isBypassedPitchAfterChanging) {
                        playerView.bypass.setText(getStringByVersion(R.string.bypass_440));
                        playerView.bypass.setTypeface(null, Typeface.NORMAL);
                    } else {
                        playerView.bypass.setText(getStringByVersion(R.string.bypass_432));
                        playerView.bypass.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    if (isBypassedPitch) {
                        playerView.bypass.setText(getStringByVersion(R.string.bypass_440));
                        playerView.bypass.setTypeface(null, Typeface.NORMAL);
                    } else {
                        playerView.bypass.setText(getStringByVersion(R.string.bypass_432));
                        playerView.bypass.setTypeface(null, Typeface.BOLD);
                    }
                }

                // Called inside the player check, so the big label is skipped together with the
                // small one when MusicService.player is null.
                handleBigPlayerBypassButton();
            }

            PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early without a selected song; otherwise updates the small player's title and album
     * in its own try block, then the big texts.
     */
    public void handleSmallPlayerTextUI() {
        try {
            if (Constants.selectedSongToPlay == null) {
                return;
            }
            try {
                playerView.setPlayingText(Constants.selectedSongToPlay.getTitle(), Constants.selectedSongToPlay.getAlbum());
            } catch (Exception e) {
                e.printStackTrace();
            }

            handleBigPlayerTextUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full refresh of the big player for the selected song, posted to the main thread with delay
     * 200. The steps run in a fixed order: show the details container, link the seek bars, then
     * set the source text, lyrics, play, bypass, repeat, shuffle, cover, button layout, favourites
     * and keep-screen icon, and finally create the media action helper once.
     */
    public synchronized void initDetails() {
        Log.d(TAG, "initDetails");
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The container is shown only when it exists and a song is selected; with
                        // no selected song, the title log on the next line throws and the rest of
                        // the refresh is skipped.
                        if (Constants.selectedSongToPlay != null && carDetailsContainer != null) {

                            if (carDetailsContainer.getVisibility() != VISIBLE) {
                                carDetailsContainer.setVisibility(VISIBLE);
                            }
                        }

                        Log.d(TAG, "title: " + Constants.selectedSongToPlay.getTitle());
                        Log.d(TAG, "artist: " + Constants.selectedSongToPlay.getArtist());

                        // Seek listeners go on first, so they are in place before later steps
                        // redraw the widgets.
                        initPlayersAndButtons();
                        setFrom();
                        handleBigPlayerLyricsUI();
                        handleSmallPlayerPlayButtonUi(false);
                        handleSmallPlayerSongBypassUi(false, false);
                        handleSmallPlayerRepeatButtonUi();
                        handleSmallPlayerShuffleUi();
                        setOneTimeViewAlbumCover(Constants.selectedSongToPlay);
                        showHideButtonsLayout();
                        initFavorites();

                        Log.w(TAG, "isKeepScreen: " + Constants.isKeepScreen);
                        if (Constants.isKeepScreen) {
                            keepScreenBig.setImageResource(R.drawable.screen_keep);
                        } else {
                            keepScreenBig.setImageResource(R.drawable.screen_dont_keep_light);
                        }

                        // Created once with the next and previous views and reused by later runs.
                        if (mediaActionHelper == null) {
                            mediaActionHelper = new MediaActionHelper(nextBig, previousBig);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the bar's max to the total and its position to the current value. Both are cast to int,
     * so values past Integer.MAX_VALUE wrap. The times are formatted with microSecondsToTimer.
     * progressBarPosition is computed but never used, and it is 0 when totalDuration is 0.
     */
    public void initDurations(final long totalDuration, long currentDuration) {
        //Big Player
        try {
            bigSeekBar.setMax((int) totalDuration);

            final long progressBarPosition = totalDuration != 0 ? (currentDuration / totalDuration) : 0;

            // Progress set here reaches the bar's listeners with fromUser false, so updating the
            // position never triggers a seek.
            bigSeekBar.setProgress((int) currentDuration);

            carDurationText.setText(TimeUtilities.microSecondsToTimer(totalDuration));
            carTimeText.setText(TimeUtilities.microSecondsToTimer(currentDuration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the heart icon: a favourite gets the filled icon at full opacity tinted with the
     * stored primary_color, and anything else gets the empty icon at 0.75 opacity tinted
     * background_light. Radio stations are checked by stationuuid in favourite_radio_stations, and
     * local songs by id in the favourites playlist.
     */
    public void initFavorites() {
        Log.d(TAG, "initFavorites");
        try {
            // For radio, a missing or empty stored list gives the empty icon without looking up
            // the current station.
            if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                StreamingPlaylistItem currentStreamingPlaylistItem = ((Main) getContext()).radioPage.currentStreamingPlaylistItem;
                if (MusicService.localDataBase.getList("favourite_radio_stations") != null && MusicService.localDataBase.getList("favourite_radio_stations").size() > 0) {

                    Log.d(TAG, "initFavorites has favorites: " + MusicService.localDataBase.getList("favourite_radio_stations").size());

                    // The stored list is fetched again for each check, so an entry saved by the
                    // click handler is already visible here.
                    if (MusicService.localDataBase.getList("favourite_radio_stations").contains(currentStreamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                        Log.d(TAG, "initFavorites contains");

                        songFavorites.setAlpha(1F);
                        songFavorites.clearColorFilter();
                        songFavorites.setImageResource(R.drawable.ic_favorite);
                        songFavorites.setColorFilter(MusicService.localDataBase.getInt(getContext(), "primary_color"));
                    } else {
                        Log.d(TAG, "initFavorites not contains");

                        songFavorites.setAlpha(0.75F);
                        songFavorites.clearColorFilter();
                        songFavorites.setImageResource(R.drawable.ic_favorite_empty);
                        songFavorites.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                    }
                } else {
                    songFavorites.setAlpha(0.75F);
                    songFavorites.clearColorFilter();
                    songFavorites.setImageResource(R.drawable.ic_favorite_empty);
                    songFavorites.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                }
            } else {
                // Guarding against a null song here gives the empty icon when nothing is selected.
                if ((Constants.selectedSongToPlay != null) && (PlayListsManager.isSongInFavorites(getContext(), Constants.selectedSongToPlay.getId()))) {

                    songFavorites.setAlpha(1F);
                    songFavorites.clearColorFilter();
                    songFavorites.setImageResource(R.drawable.ic_favorite);
                    songFavorites.setColorFilter(MusicService.localDataBase.getInt(getContext(), "primary_color"));
                } else {
                    songFavorites.setAlpha(0.75F);
                    songFavorites.clearColorFilter();
                    songFavorites.setImageResource(R.drawable.ic_favorite_empty);
                    songFavorites.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In portrait only, tints the white_top_rounded drawable with Constants.primaryColor, not with
     * the argument, and sets it as the background of the info area; landscape keeps the XML
     * background.
     */
    public void initFooterDesign(int secondaryColor) {
        try {
            int shadow_footer = ColorUtils.blendARGB(secondaryColor, Color.BLACK, 0.5f);

            LinearLayout smallPlayerContainer = findViewById(R.id.footer_container);
            LinearLayout carInfo = findViewById(R.id.infoCarMode_ll);

            if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) ==
                    Configuration.ORIENTATION_PORTRAIT) {
                Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.white_top_rounded);

                // Wrap the drawable to support tinting on all API levels
                background = DrawableCompat.wrap(background);

                // Apply the dynamic color
                DrawableCompat.setTint(background, Constants.primaryColor);
                carInfo.setBackground(background);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initHeaderDesign(int secondaryColor) {
        try {
            int shadow_header = ColorUtils.blendARGB(secondaryColor, Color.BLACK, 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen into radio mode: hides the lyrics, shows the pause icon at once, redoes
     * the layout, texts, play buttons and cover, then lets playerView show the station.
     */
    public void radioStartUI() {
        try {
            if (Constants.selectedSongToPlay != null) {
                Log.d(TAG, "radioStartUI");
                Log.d(TAG, "title:" + Constants.selectedSongToPlay.getTitle());
                Log.d(TAG, "artist:" + Constants.selectedSongToPlay.getArtist());
                Log.d(TAG, "link:" + Constants.selectedSongToPlay.getAlbumArtLink());
            }

            songLyricsView.hideLyrics();
            // A later play-button update that chooses the same pause icon returns early in
            // animateBigPlay because the tag already matches, so the icon does not flicker.
            animateBigPlay(R.drawable.btn_pause);

            showHideButtonsLayout();
            handleSmallPlayerTextUI();
            handleSmallPlayerPlayButtonUi(false);
            setOneTimeViewAlbumCover(Constants.selectedSongToPlay);

            // playerView is updated last, after the big player's own widgets.
            playerView.updateRadio(Constants.selectedSongToPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the button layout for the stopped state, then updates the play buttons with setPlay
     * true.
     */
    public void radioStopUI() {
        try {
            Log.d(TAG, "radioStopUI");

            showHideButtonsLayout();
            handleSmallPlayerPlayButtonUi(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the "playing from" label. Live radio takes precedence over whichFragment, so radio
     * always shows radio_playing1 and the path. Album, artist, genre, playlist and folder screens
     * each add their own name; any other fragment keeps playing_from_all.
     */
    public void setFrom() {
        try {
            int playingFragment = Constants.whichFragment;
            Log.d(TAG, "playingFragment - " + playingFragment);

            String from = getStringByVersion(R.string.playing_from_all);

            // Example: whichFragment ARTISTS_INNER with currentlySelectedAlbumInArtist 0 first
            // builds the artist label, then replaces it with the album label below.
            if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                from = getStringByVersion(R.string.radio_playing1) + " "
                        + Constants.selectedSongToPlay.getPath();
            } else if (playingFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                from = getStringByVersion(R.string.playing_from_album) + " "
                        + Constants.selectedSongToPlay.getAlbum();
            } else if (playingFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                from = getStringByVersion(R.string.playing_from_artist) + " "
                        + Constants.selectedSongToPlay.getArtist();
                // Any value above -1 means an album is chosen inside the artist screen, so the
                // album name replaces the artist name.
                if (Constants.currentlySelectedAlbumInArtist > -1) {
                    from = getStringByVersion(R.string.playing_from_album) + " "
                            + Constants.selectedSongToPlay.getAlbum();
                }
            } else if (playingFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                from = getStringByVersion(R.string.playing_from_genre) + " "
                        + Constants.selectedSongToPlay.getGenre();
            } else if (playingFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                // Requires Constants.currentlySelectedPlayList to be set; if it is null, the
                // exception leaves the label unchanged.
                String playlistName = Constants.currentlySelectedPlayList.getName();

                // Ids are compared as strings against String.valueOf of the enum values; the two
                // built-in lists use localized names in upper case, read with getString and not
                // through getStringByVersion.
                if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                    playlistName = getContext().getString(R.string.favourites).toUpperCase();
                }
                if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                    playlistName = getContext().getString(R.string.recent_playlist).toUpperCase();
                }

                from = getStringByVersion(R.string.playing_from_playlist) + " "
                        + playlistName;
            } else if (playingFragment == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
                from = getStringByVersion(R.string.playing_from_folder) + " "
                        + Constants.currentFolder.getName();
            }

            carFromText.setText(from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the selected song's art into the big cover and the small player's cover, then
     * refreshes the small rounded cover. It returns without work for a null song, an unbound view
     * or art identical by reference to the last load; the reference is updated before the delayed
     * load is posted.
     */
    public void setOneTimeViewAlbumCover(final Song song) {
        Log.d(TAG, "setOneTimeViewAlbumCover");

        try {
            if (song == null) {
                Log.d(TAG, "song is null");
                return;
            }
            if (songBigCover == null) {
                Log.d(TAG, "songBigCover is null");
                return;
            }

            // Identity comparison, not equals: a new but equal art object still passes and is
            // reloaded.
            if (lastAlbumCover == song.getAlbumArtForDisplay(false)) {
                Log.d(TAG, "songBigCover is same");
                return;
            } else {
                lastAlbumCover = song.getAlbumArtForDisplay(false);

                // The Glide work runs later on the main thread; setSmallAlbumCover below is called
                // right away and schedules its own delayed load.
                ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Clearing both targets first drops pending or finished requests, so
                            // an older cover cannot arrive after the new one.
                            Glide.with(getContext()).clear(songBigCover);
                            Glide.with(getContext()).clear(playerView.albumCover);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The radio icon replaces the default app icon as the fallback when
                            // radio is active; error only shows it when loading fails, not while
                            // the load is in progress.
                            int placeHolder = R.mipmap.player_icon_small_color;
                            if (MusicPlayingHelper.isRadioActive(song, TAG)) {
                                placeHolder = R.drawable.ic_radio_432_small;
                            }

                            Log.d(TAG, "setOneTimeViewAlbumCover: " + song.getAlbumArtForDisplay(false));

                            Glide.with(getContext()).load(song.getAlbumArtForDisplay(false))
                                    .error(placeHolder)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(songBigCover);

                            // The small player's cover is center-cropped and gets a thumbnail
                            // request at half size while the full image loads.
                            Glide.with(getContext()).load(song.getAlbumArtForDisplay(false))
                                    .centerCrop()
                                    .thumbnail(0.5f)
                                    .error(placeHolder)
                                    .into(playerView.albumCover);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reached only when the art changed, so the small rounded cover refreshes together
                // with the big one.
                setSmallAlbumCover(song);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dims the small cover to 0.3 at once, then posts a Glide load with the same placeholder rule
     * as the big cover, rounded corners and a cross-fade. A null song returns before the view is
     * dimmed.
     */
    public void setSmallAlbumCover(final Song song) {
        Log.d(TAG, "setSmallAlbumCover");
        if (song == null) {
            Log.d(TAG, "song is null");
            return;
        }
        songCover.setAlpha(0.3F);
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        int placeHolder = R.mipmap.player_icon_small_color;
                        if (MusicPlayingHelper.isRadioActive(song, TAG)) {
                            placeHolder = R.drawable.ic_radio_432_small;
                        }
                        // The corner radius reuses the margins_light_theme dimension, converted to
                        // whole pixels by the int cast.
                        int radius = (int) getContext().getResources().getDimension(R.dimen.margins_light_theme);

                        // Transformations apply in order: fit, then center-crop, then round the
                        // corners with the radius above.
                        MultiTransformation multi = new MultiTransformation<>(new FitCenter(), new CenterCrop(), new RoundedCorners(radius));

                        DrawableCrossFadeFactory factory =
                                new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

                        Log.d(TAG, "setSmallAlbumCover: " + song.getAlbumArtForDisplay(false));

                        // The ObjectKey signature uses the current time, so every call makes a new
                        // cache key and Glide does not reuse a cached result for this view.
                        Glide.with(getContext()).load(song.getAlbumArtForDisplay(false))
                                .error(placeHolder)
                                .thumbnail(0.5f)
                                .transition(DrawableTransitionOptions.withCrossFade(factory))
                                .signature(new ObjectKey(System.currentTimeMillis()))
                                .transform(multi)
                                .into(songCover);

                        // into only starts the asynchronous load, so full opacity comes back right
                        // away, before the new image has arrived.
                        songCover.setAlpha(1F);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Must be called before initDetails, the seek bars' use or any forwarded click, because all of
     * them dereference playerView.
     */
    public void setSmallPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }
}
