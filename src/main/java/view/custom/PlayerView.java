/*
 * A composite player bar that inflates the player layout, binds its child views to fields, wires
 * their clicks to the music, radio and cast managers, and refreshes icons, labels, colors and
 * button visibility when callers ask. Construction runs init, which finds the views, styles them,
 * attaches listeners, applies the radio or song button set and the stored mini-player preference,
 * and registers a layout listener that reports height changes to the sliding panel through
 * updatePlayerToPanel. The view keeps little state of its own; it reads global state from
 * Constants.selectedSongToPlay, MusicService.player, the cast engine and the keys "mini_player"
 * and "main_theme_color" in MusicService.localDataBase. Many handlers cast getContext() to Main,
 * so the view must be inflated by that activity. Most methods catch and print exceptions, so a
 * failure leaves the UI partly updated instead of crashing.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastEngine;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.TimeUtilities;

import objects.Constants;
import objects.Song;

import org.adw.samples.discreteseekbar.DiscreteSeekBar;

import view.containers.ExtraViewContainer;
import view.containers.SlidingUpPanelLayout;

/**
 * The view is itself a global layout listener whose callback forwards to updatePlayerToPanel, the
 * same method the listener added in init calls.
 */
public class PlayerView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    public ImageView albumCover;
    public TextView songLabel,
            albumName;
    public ProgressBar radioProgressBar;
    public DiscreteSeekBar songProgressBar;
    public TextView lyrics,
            songCurrentDurationLabel,
            songTotalDurationLabel;
    private LinearLayout player_layout;
    public ImageView hidePlayerDetails;
    public ImageButton btnPlay, btnNext, btnPrevious,
            btnRepeat, btnShuffle, btnPlaylist;
    /**
     * Created on the first setPlayingText call from the next and previous buttons, and kept for
     * the life of the view.
     */
    private MediaActionHelper mediaActionHelper;
    private LinearLayout songNameContainer;
    private LinearLayout songDetailsContainer;
    private LinearLayout playerRegularLayout;
    /**
     * Stays null until setExtraViewContainer is called; the playlist button passes it on as it
     * stands.
     */
    private ExtraViewContainer extraViewContainer;
    public TextView rate,
            kbps;
    public AppCompatTextView bypass;
    private String TAG = PlayerView.class.getName();
    /**
     * height holds the last positive measured height reported to the panel, and
     * updatePlayerToPanel compares against it to avoid repeated panel updates.
     */
    public int height, width;
    /**
     * Layout width of songLabel captured on the first setPlayingText call and restored on later
     * calls. Without the restore, each call would measure the previously narrowed label and shrink
     * it again, for example 300 to 299, then 298.
     */
    private Integer songLabelBaseWidth;
    /** While casting, the play icons follow the state the device reports. */
    public final CastEngine.Listener castListener = new CastEngine.Listener() {
        @Override public void onDevicesChanged() { }

        // post queues the refresh on the view's UI thread, so views are only touched there
        // whatever thread delivers the cast callback.
        @Override public void onSessionChanged(CastEngine.SessionState state, CastDevice432 active) {
            post(new Runnable() {
                @Override public void run() { handlePlayerPlayButtonUi(false); }
            });
        }

        @Override public void onRemotePositionChanged(long positionMs) { }
    };

    /**
     * Each constructor calls init after the superclass has finished, so layout inflation and view
     * lookup are the same for code and XML creation.
     */
    public PlayerView(Context context) {
        super(context);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Loads a string resource, replaces the player name text with the radio header text, and when
     * the pitch mode is LOVE also swaps the literal "432" for "528"; under NONE only the first
     * replacement happens.
     */
    private String getStringByVersion(int id) {
        String string;
        // replaceAll reads the player name text as a regular expression and the header text as a
        // replacement pattern, so characters such as $ or \ in those resources are not taken
        // literally.
        string = getContext().getString(id).replaceAll(getContext().getString(R.string.player_name), getContext().getString(R.string.header_radio));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue())
                string = string.replaceAll("432", "528");
        }
        return string;
    }

    private void init() {
        // inflate attaches view_player to this view; every findViewById below depends on that
        // having happened first.
        inflate(getContext(), R.layout.view_player, this);
        if (player_layout == null)
            player_layout = (LinearLayout) findViewById(R.id.player_layout);


        if (albumCover == null)
            albumCover = (ImageView) findViewById(R.id.albumCover);

        if (songLabel == null) {
            songLabel = (TextView) findViewById(R.id.songName);
        }

        if (albumName == null) {
            albumName = (TextView) findViewById(R.id.album_name);
        }

        if (songProgressBar == null) {
            songProgressBar = (DiscreteSeekBar) findViewById(R.id.songProgressBar);
        }

        if (lyrics == null) {
            lyrics = (TextView) findViewById(R.id.lyrics);
        }

        if (songCurrentDurationLabel == null) {
            songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        }

        if (songTotalDurationLabel == null) {
            songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        }

        if (bypass == null) {
            bypass = (AppCompatTextView) findViewById(R.id.bypass);
        }
        if (songDetailsContainer == null) {
            songDetailsContainer = (LinearLayout) findViewById(R.id.songDetails_ll);
        }

        if (songNameContainer == null) {
            songNameContainer = (LinearLayout) findViewById(R.id.song_name_ll);
        }

        if (hidePlayerDetails == null)
            hidePlayerDetails = (ImageView) findViewById(R.id.player_minimize);

        if (btnPlay == null) {
            btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        }

        if (btnNext == null) {
            btnNext = (ImageButton) findViewById(R.id.btnNext);
        }

        if (btnPrevious == null) {
            btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        }

        if (btnRepeat == null) {
            btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
        }

        if (btnShuffle == null) {
            btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
        }

        if (btnPlaylist == null) {
            btnPlaylist = (ImageButton) findViewById(R.id.btnPlaylist);
        }

        if (playerRegularLayout == null) {
            playerRegularLayout = (LinearLayout) findViewById(R.id.playerRegularLayout);
        }
        if (rate == null)
            rate = (TextView) findViewById(R.id.rate);
        if (kbps == null)
            kbps = (TextView) findViewById(R.id.kbps);


        // These steps read the fields bound above, so they must run after the lookups;
        // showHideButtonsLayout also reads the current song from Constants.
        initRadio();
        initPlayerColor();
        initMediaControllersOnClicks();
        showHideButtonsLayout();


        // Runs on every layout pass of the tree; updatePlayerToPanel acts only when the height has
        // changed, so repeated calls do little work.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    updatePlayerToPanel();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Applies the stored mini-player choice without forcing, so a first launch follows the
        // saved flag.
        decidePlayerHeight(false);
    }


    private void initMediaControllersOnClicks() {
        // One try wraps every registration, so if a lookup returned null the listeners after that
        // point are not attached.
        try {
            // The handle, the details block and the label below all forward to songNameContainer,
            // so a single handler expands the sliding panel.
            findViewById(R.id.player_handle).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    songNameContainer.performClick();
                }
            });

            songDetailsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    songNameContainer.performClick();
                }
            });

            songNameContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "songNameContainer onPanelAnchored set expanded because we have song");
                    ((Main) getContext()).slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            });

            // Forwards to the large player's lyrics view so both lyrics entries share one handler.
            lyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) getContext()).bigPlayerView.lyricsBig.performClick();
                }
            });


            albumCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Radio takes precedence: the cover opens the current station; otherwise it
                    // opens the selected song's album, and with no song selected the tap does
                    // nothing.
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        PlayerUiHelper.goSelectedRadioStation(new WeakReference<Main>((Main) getContext()), null);
                    } else//we have a selected song, try to locate the album
                        if (Constants.selectedSongToPlay != null) {
                            PlayerUiHelper.goSelectedSongAlbum(new WeakReference<Main>((Main) getContext()), Constants.selectedSongToPlay, true);
                        }
                }
            });

            hidePlayerDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Toggles the stored flag and then reapplies the layout. In landscape the
                        // flag still flips but decidePlayerHeight keeps the full layout.
                        if (MusicService.localDataBase.getBoolean("mini_player")) {
                            MusicService.localDataBase.putBoolean("mini_player", false);
                        } else {
                            MusicService.localDataBase.putBoolean("mini_player", true);
                        }
                        decidePlayerHeight(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //play button
            btnPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.d(TAG, "Play in player");
                    // Order matters (CastTransportDecision): an active cast session takes the tap
                    // and the remote plays or pauses; then a paused radio resumes and a running one
                    // stops before the local player is considered. With no player at all, play is
                    // started.
                    CastEngine engine = CastEngine.peekInstance();
                    // casting is computed once and reused below; the remote state queries sit
                    // behind casting &&, so they are never made on a null engine.
                    boolean casting = engine != null && engine.isSessionActive();
                    // Arguments in order: radio active, radio paused, casting, remote playing,
                    // remote paused, local player exists, player paused, player playing.
                    switch (CastTransportDecision.decideTapAction(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG),
                            MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay),
                            casting, casting && engine.isRemotePlaying(), casting && engine.isRemotePaused(),
                            MusicService.player != null, MusicService.player != null && MusicService.player.isPlayerPaused(),
                            MusicService.player != null && MusicService.player.isPlayerPlaying())) {
                        case RADIO_START:
                            ((Main) getContext()).radioPage.startRadioByService(false);
                            break;
                        case RADIO_STOP:
                            ((Main) getContext()).radioPage.stopRadioByService();
                            break;
                        case PLAY_PLAYBACK:
                            // Play and pause go to the remote device while casting and to the
                            // local event manager otherwise.
                            if (casting) engine.setRemotePlaying(true);
                            else MusicEventsManager.playEvent(getContext(), true);
                            break;
                        case PAUSE_PLAYBACK:
                            if (casting) engine.setRemotePlaying(false);
                            else MusicEventsManager.pauseEvent(getContext(), true, false);
                            break;
                        // Any other decision leaves playback untouched.
                        default:
                            break;
                    }
                    // Only the cast path refreshes the play icon here, from the state the engine
                    // reports.
                    if (casting) handlePlayerPlayButtonUi(false);
                }
            });

            //next button
            btnNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MusicEventsManager.nextEvent(getContext());
                }
            });

            //previous button
            btnPrevious.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MusicEventsManager.previousEvent(getContext());
                }
            });

            //repeat button
            btnRepeat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MusicEventsManager.repeatEvent(getContext(), true);
                }
            });

            //shuffle button
            btnShuffle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The message comes from the flag's value before shuffleEvent runs, so a true
                    // flag shows "Shuffle is OFF".
                    PlayerUiHelper.showSpecialToast(getContext(), (Constants.isShuffle) ? "Shuffle is OFF" : "Shuffle is ON", Toast.LENGTH_SHORT);
                    MusicEventsManager.shuffleEvent(getContext(), true);
                }
            });

            bypass.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // After the bypass event, the Main activity's adapters are notified so lists
                    // can reflect the new state.
                    MusicEventsManager.bypassEvent(getContext(), true);
                    PlayerUiHelper.notifyAdaptersSpecific(new WeakReference<Main>((Main) getContext()));
                }
            });

            //playlist button
            btnPlaylist.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Passes extraViewContainer, which is null if the setter has not been called
                    // yet.
                    AlertHelper.createEmptyPlayList(getContext(), extraViewContainer, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRadio() {
        // Range 0 to 100; the bar starts invisible, taking space but not drawn.
        radioProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
        radioProgressBar.setMax(100);
        radioProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Only portrait can show the mini layout; forceMini applies it without touching the stored
     * flag. The mini layout turns the minimize arrow by 180 degrees, hides the name block and
     * shows a small play button.
     */
    public void decidePlayerHeight(boolean forceMini) {
        try {
            Log.d(TAG, "decidePlayerHeight: " + forceMini);
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                if (forceMini || MusicService.localDataBase.getBoolean("mini_player")) {
                    hidePlayerDetails.setRotation(180);
                    findViewById(R.id.general_name_rl).setVisibility(View.GONE);
                    findViewById(R.id.btn_play_mini).setVisibility(View.VISIBLE);
                    // The listener is set again on each mini call, replacing the previous one.
                    // Forwarding to btnPlay gives the small button the same cast, radio and local
                    // logic as the main one.
                    findViewById(R.id.btn_play_mini).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (getContext() != null)
                                    btnPlay.performClick();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    hidePlayerDetails.setRotation(0);
                    findViewById(R.id.general_name_rl).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_play_mini).setVisibility(View.GONE);
                }
            } else {
                hidePlayerDetails.setRotation(0);
                findViewById(R.id.general_name_rl).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_play_mini).setVisibility(View.GONE);

            }
            // requestLayout starts a layout pass, which reaches updatePlayerToPanel through the
            // global layout listener and sends the new height to the panel.
            requestLayout();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return int screen orientation
     */
    public int getScreenOrientation() {
        try {
            Activity activity = ((Main) getContext());
            if (activity == null)
                return Configuration.ORIENTATION_PORTRAIT;
            Display getOrient = activity.getWindowManager().getDefaultDisplay();
            int orientation;
            if (getOrient.getWidth() == getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_SQUARE;
            } else {
                if (getOrient.getWidth() < getOrient.getHeight()) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
            return orientation;
        } catch (Exception e) {
            e.printStackTrace();
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * handles Play Pause button based on status of the song
     *
     * @param isPlay - play pause button drawable
     */
    public void handlePlayerPlayButtonUi(boolean isPlay) {
        try {
            Log.d(TAG, "handlePlayerPlayButtonUi: " + isPlay);
            boolean isRadioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isRadioPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
            boolean isPlayerActive = MusicService.player != null;
            boolean isPlayerPaused = (MusicService.player != null && MusicService.player.isPlayerPaused());
            Log.d(TAG, "Radio active: " + isRadioActive);
            Log.d(TAG, "Radio paused: " + isRadioPaused);
            Log.d(TAG, "Player active: " + isPlayerActive);
            Log.d(TAG, "Player paused: " + isPlayerPaused);
            // Looked up on every call instead of being cached in a field.
            ImageButton btnPlaymini = findViewById(R.id.btn_play_mini);

            // Checks run in priority order: while casting the remote decides; then anything
            // playing shows pause, then a paused radio shows play, then an active unpaused player
            // shows pause; otherwise play is shown whatever isPlay is.
            CastEngine engine = CastEngine.peekInstance();
            if (engine != null && engine.isSessionActive()) {
                // The icon depends only on whether the remote is playing; the third argument
                // passes false.
                int icon = CastTransportDecision.decidePlayIcon(true, engine.isRemotePlaying(), false)
                        == CastTransportDecision.PlayIcon.SHOW_PAUSE ? R.drawable.btn_pause : R.drawable.btn_play;
                btnPlay.setImageResource(icon);
                btnPlaymini.setImageResource(icon);
            } else if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                Log.d(TAG, "btn_pause");
                btnPlay.setImageResource(R.drawable.btn_pause);
                btnPlaymini.setImageResource(R.drawable.btn_pause);
            } else if (isRadioActive && isRadioPaused) {
                btnPlay.setImageResource(R.drawable.btn_play);
                btnPlaymini.setImageResource(R.drawable.btn_play);
                Log.d(TAG, "btn_play");
            } else if (isPlayerActive && !isPlayerPaused) {
                Log.d(TAG, "btn_pause");
                btnPlay.setImageResource(R.drawable.btn_pause);
                btnPlaymini.setImageResource(R.drawable.btn_pause);
            } else if (isPlay) {
                Log.d(TAG, "btn_play");
                btnPlay.setImageResource(R.drawable.btn_play);
                btnPlaymini.setImageResource(R.drawable.btn_play);
            } else {
                Log.d(TAG, "btn_play");
                btnPlay.setImageResource(R.drawable.btn_play);
                btnPlaymini.setImageResource(R.drawable.btn_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both values are cast from long to int for the seek bar, so values above Integer.MAX_VALUE
     * wrap. Both labels use the same converter, so the two arguments must share a unit.
     */
    public void initDurations(long totalDuration, long currentDuration) {
        try {
            songProgressBar.setMax((int) totalDuration);
            songProgressBar.setProgress((int) currentDuration);
            songTotalDurationLabel.setText("" + TimeUtilities.microSecondsToTimer(totalDuration));
            songCurrentDurationLabel.setText("" + TimeUtilities.microSecondsToTimer(currentDuration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A bottom color of 0 means unset and falls back to the primary color, so a fully transparent
     * black bottom color can never be chosen.
     */
    public void initFirstButtonsLayout() {
        int color = Constants.primaryColor;
        if (Constants.primaryBottomColor != 0)
            color = Constants.primaryBottomColor;
        initFirstButtonsLayout(color);
    }

    public void initFirstButtonsLayout(int color) {
        // Blends halfway toward white channel by channel, truncating: 0xFF0000FF becomes
        // 0xFF7F7FFF, with red 0*0.5+255*0.5=127.5 to 127 and alpha kept at 255.
        int calculatedColor = ColorUtils.blendARGB(color, Color.WHITE, 0.5f);

        btnPlay.setColorFilter(calculatedColor);
        btnNext.setColorFilter(calculatedColor);
        btnPrevious.setColorFilter(calculatedColor);
        btnRepeat.setColorFilter(calculatedColor);
        btnShuffle.setColorFilter(calculatedColor);
        btnPlaylist.setColorFilter(calculatedColor);
        hidePlayerDetails.setColorFilter(calculatedColor);
    }


    /**
     * Colors the buttons first and then the seek bar; both derive their color from the same
     * primary and bottom colors.
     */
    public void initPlayerColor() {
        initFirstButtonsLayout();
        initProgressDesign();
    }

    public void initProgressDesign() {
        // The light background color is set first as the default; the theme branch below
        // replaces it when the theme can be read.
        songProgressBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
        try {
            int color = Constants.primaryColor;
            if (Constants.primaryBottomColor != 0)
                color = Constants.primaryBottomColor;
            // Theme value 0 blends three quarters toward white, anything else three quarters
            // toward black. For 0xFF0000FF that gives 0xFFBFBFFF, with red 255*0.75=191.25 to 191,
            // or 0xFF00003F, with blue 255*0.25=63.75 to 63.
            int _color = MusicService.localDataBase.getInt("main_theme_color") == 0 ? ColorUtils.blendARGB(color, Color.WHITE, 0.75f) : ColorUtils.blendARGB(color, Color.BLACK, 0.75f);
            songProgressBar.setIndicatorPopupEnabled(false);
            // The thumb uses the same color in its normal and pressed states, and the value popup
            // is off.
            songProgressBar.setThumbColor(_color, _color);
            // The scrubber gets the same color in both branches; only the track differs, light for
            // theme 0 and dark otherwise.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                songProgressBar.setScrubberColor(_color);
                songProgressBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                songProgressBar.setScrubberColor(_color);
                songProgressBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onGlobalLayout() {
        updatePlayerToPanel();
    }

    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        this.extraViewContainer = extraViewContainer;
    }


    /**
     * isLarge and isXLarge are fixed true, so the condition reduces to creating the media helper
     * once.
     */
    public void setPlayingText(String text, String album) {

        boolean isLarge = true;
        boolean isXLarge = true;

        if ((isLarge || isXLarge) && mediaActionHelper == null) {
            mediaActionHelper = new MediaActionHelper(btnNext, btnPrevious);
        }

        // The text is set before the width is reset so the one-shot listener below measures the
        // new title.
        songLabel.setText(text);
        try {
            LinearLayout.LayoutParams baseLp = (LinearLayout.LayoutParams) songLabel.getLayoutParams();
            if (songLabelBaseWidth == null) {
                songLabelBaseWidth = baseLp.width;
            } else {
                baseLp.width = songLabelBaseWidth;
                songLabel.setLayoutParams(baseLp);
            }
            // One listener is added per call and removes itself after its first run, so calls do
            // not pile listeners up. It pins the width to the measured width minus one pixel and
            // turns on an endless marquee.
            songLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        int newWidth = songLabel.getMeasuredWidth() - 1;
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) songLabel.getLayoutParams();
                        lp.width = newWidth;
                        songLabel.setLayoutParams(lp);
                        // A TextView only scrolls its marquee while selected, so this call is
                        // needed alongside the ellipsize mode.
                        songLabel.setSelected(true);
                        songLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        songLabel.setSingleLine(true);
                        songLabel.setMarqueeRepeatLimit(-1);

                        songLabel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Taps on the title or album forward to the details container, which
                        // forwards to songNameContainer and expands the panel.
                        songLabel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                songDetailsContainer.performClick();
                            }
                        });
                        albumName.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                songDetailsContainer.performClick();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set outside the try, so the album updates even if the width logic fails.
        albumName.setText(album);
    }

    /**
     * Skips unchanged values, so repeated calls with the same visibility neither relayout nor
     * touch the panel; a real change is applied and the height is pushed to the panel.
     */
    @Override
    public void setVisibility(final int visibility) {
        try {
            Log.i(TAG, "new visibility: " + visibility);
            Log.i(TAG, "PlayerView.this.getVisibility(): " + PlayerView.this.getVisibility());
            if (this.getVisibility() == visibility) {
                Log.i(TAG, "Animate not needed");
                return;
            }
            super.setVisibility(visibility);
            updatePlayerToPanel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * hide/show player main buttons depending on radio or song playing
     */
    public void showHideButtonsLayout() {
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            // Each branch checks only btnNext, relying on the other views changing in step with
            // it, so a repeat call with the same state does nothing.
            if (btnNext.getVisibility() != View.INVISIBLE) {
                btnNext.setVisibility(View.INVISIBLE);
                btnPrevious.setVisibility(View.INVISIBLE);
                btnRepeat.setVisibility(View.INVISIBLE);
                btnShuffle.setVisibility(View.INVISIBLE);
                songProgressBar.setVisibility(View.INVISIBLE);
                songCurrentDurationLabel.setVisibility(View.INVISIBLE);
                songTotalDurationLabel.setVisibility(View.INVISIBLE);
                // forceMini makes radio use the compact layout in portrait without changing the
                // user's saved preference.
                decidePlayerHeight(true);
            }
        } else if (Constants.selectedSongToPlay != null && !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            if (btnNext.getVisibility() != View.VISIBLE) {
                btnNext.setVisibility(View.VISIBLE);
                btnPrevious.setVisibility(View.VISIBLE);
                btnRepeat.setVisibility(View.VISIBLE);
                btnShuffle.setVisibility(View.VISIBLE);
                songProgressBar.setVisibility(View.VISIBLE);
                songCurrentDurationLabel.setVisibility(View.VISIBLE);
                songTotalDurationLabel.setVisibility(View.VISIBLE);
            }
        } else if (Constants.selectedSongToPlay == null) {
            // Only the VISIBLE state triggers hiding here, so views hidden earlier by the radio
            // branch keep INVISIBLE rather than becoming GONE.
            if (btnNext.getVisibility() == View.VISIBLE) {
                btnNext.setVisibility(View.INVISIBLE);
                btnPrevious.setVisibility(View.INVISIBLE);
                btnRepeat.setVisibility(View.INVISIBLE);
                btnShuffle.setVisibility(View.INVISIBLE);
                songProgressBar.setVisibility(View.GONE);
                songCurrentDurationLabel.setVisibility(View.GONE);
                songTotalDurationLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only after the first layout, when the height is positive, and only if the height
     * differs from the stored one or from the panel's. Example: stored 0, laid out at 180, so it
     * stores 180 and calls setFullPlayer; the next pass at 180 with a 180 panel does nothing,
     * while a panel changed elsewhere is synced again.
     */
    public void updatePlayerToPanel() {
        try {
            int currentHeight = getHeight();
            if (currentHeight > 0 && (height != currentHeight || ((Main) PlayerView.this.getContext()).slidingLayout.getPanelHeight() != currentHeight)) {
                Log.d(TAG, "updatedHeight: " + currentHeight);
                height = currentHeight;
                ((Main) getContext()).setFullPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update radio player with streaming song
     *
     * @param streamingSong - streaming song
     */
    public void updateRadio(Song streamingSong) {
        if (streamingSong == null)
            return;
        Log.d(TAG, "updateRadio - " + streamingSong.getTitle());
        showHideButtonsLayout();
        setPlayingText((streamingSong.getTitle().length() > 0) ? //check if title exist otherwise leave label
                streamingSong.getTitle() : getStringByVersion(R.string.radio_playing_title)
                , (streamingSong.getAlbum() != null && streamingSong.getAlbum().length() > 0) ? //check if album exist otherwise leave label
                        streamingSong.getAlbum() : getStringByVersion(R.string.radio_playing_title));
    }

}
