/*
 * Shows a song's lyrics in a card overlay with an expandable edit and search menu, and saves
 * edited or downloaded lyrics back to the song. showLyrics binds a song, resets the views and
 * calls loadLyrics, which reads the audio tag and the app's database on a pool thread and posts
 * the result to finishUpdatingLyrics. An online search goes from lookForLyricsOnline to
 * lyricsSearchTask, falls back to altLyricsSearch on an empty result or an error, and ends in
 * finishLookingForLyricsOnline, which stores the text through startUpdatingLyrics. The lyricsText
 * field decides whether the plain TextView or the synced LyricView is shown, and the static
 * isInEdit flag drives decideButtons. While the player runs, the updateLyrics runnable on the
 * handler advances the synced view.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.net.URLEncoder;

import managers.UI.ImagesHelper;
import managers.UI.PlayerUiHelper;
import managers.background.LyricsScraper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnTouchOutsideViewListener;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import view.containers.ExpandableLayout;

/**
 * Both constructors inflate the layout and bind every listener at once, so the view is ready
 * straight after construction and needs no further setup call.
 */
public class LyricsView extends RelativeLayout {
    /**
     * Every check that picks between the plain and the synced reader tests this field, not the
     * views' text, so it must be set before any refresh method runs.
     */
    public String lyricsText;
    private CardView lyricsCard;
    private ExpandableLayout expandableMenuLayout;
    private ImageView lyricsMenuButton;
    private ImageView lyricsClose;
    private LinearLayout lyricsMenuContainer;
    private TextView
            lyricsEditButton;
    private TextView lyricsFindButton;
    private TextView lyricsSaveButton;
    private EditText lyricsEdit;
    private TextView lyricsTextView;
    private TextView saveLyrics;
    /**
     * Shown instead of lyricsTextView only when LyricsScraper.checkIfLRC accepts lyricsText.
     */
    public LyricView lyricsTextViewAdvanced;
    public NestedScrollView lyricsInnerContainer;
    private ProgressBar progress;
    private Song song;
    /**
     * Set only by showLyrics; when true, both initLyricsViews and decideButtons keep the close
     * icon GONE whatever the edit state.
     */
    private boolean hideClosebutton;
    private Runnable lyricsRunnable;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, and
     * updateLyrics runs there.
     */
    private Handler handler = new Handler();
    /**
     * Reset to 0 before each load, so newly loaded synced lyrics always start from their first
     * line.
     */
    private long position;
    private File temptLRCFile;
    private OnTouchOutsideViewListener mOnTouchOutsideViewListener;
    /**
     * Static, so one flag is shared by every LyricsView instance; the edit button sets it, and
     * startUpdatingLyrics and hideLyrics clear it.
     */
    private static boolean isInEdit;

    private final String TAG = LyricsView.class.getName();

    public LyricsView(Context context) {
        super(context);
        init();
    }

    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Edit mode hides both readers and shows the editor and the save controls; read mode restores
     * the edit button and lets lyricsText pick the reader.
     */
    private void decideButtons() {
        if (isInEdit) {
            saveLyrics.setVisibility(VISIBLE);
            lyricsClose.setVisibility(GONE);
            lyricsSaveButton.setVisibility(VISIBLE);
            lyricsEditButton.setVisibility(GONE);
            lyricsTextView.setVisibility(GONE);
            lyricsTextViewAdvanced.setVisibility(GONE);
            lyricsEdit.setVisibility(VISIBLE);
            // Focus goes to the editor so typing starts there without a further tap.
            lyricsEdit.requestFocus();
        } else {
            // INVISIBLE rather than GONE keeps the space the save label takes in the layout.
            saveLyrics.setVisibility(INVISIBLE);
            lyricsClose.setVisibility(VISIBLE);
            lyricsSaveButton.setVisibility(GONE);
            lyricsEditButton.setVisibility(VISIBLE);
            if (LyricsScraper.checkIfLRC(lyricsText)) {
                lyricsTextView.setVisibility(GONE);
                lyricsTextViewAdvanced.setVisibility(VISIBLE);
            } else {

                lyricsTextView.setVisibility(VISIBLE);
                lyricsTextViewAdvanced.setVisibility(GONE);
            }
            lyricsEdit.setVisibility(INVISIBLE);

        }
        // Checked last so it overrides the VISIBLE set in the read-mode branch.
        if (hideClosebutton) {
            lyricsClose.setVisibility(GONE);
        }
    }


    private void init() {
        // Inflating with this as parent attaches the layout's children here, which is what lets
        // initLyricsViews find them by id.
        inflate(getContext(), R.layout.view_lyrics, this);
        initLyricsViews();
    }

    /**
     * The close icon marks an expanded menu; menuOpen puts back the edit icon once it collapses.
     */
    private void menuClose() {
        Drawable draw = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.mipmap.ic_close));
        DrawableCompat.setTint(draw, Color.WHITE);
        lyricsMenuButton.setImageDrawable(draw);
    }

    private void menuOpen() {
        Drawable draw = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_edit));
        DrawableCompat.setTint(draw, Color.WHITE);
        lyricsMenuButton.setImageDrawable(draw);
    }

    /**
     * Unwraps nested ContextWrapper layers until an Activity appears, for example a theme wrapper
     * around an Activity returns that Activity after one recursive step; a chain ending in any
     * other context gives null.
     */
    private Activity scanForActivity(Context cont) {

        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    /**
     * Fallback lookup used when the scraper finds nothing or fails; it runs a GET request on the
     * thread pool and hands every result back through post so views change only on the UI thread.
     */
    public void altLyricsSearch() {
        Log.d("checkForMissingLyricsTask", "altLyricsSearch");
        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
            String[] response;

            @Override
            public void run() {
                try {

                    // Reads the song fields when the task runs, not when it was queued.
                    String artist = song.getArtist();
                    String title = song.getTitle();

                    // Artist and title are URL-encoded to form the query string; spaces become '+'.
                    String url = "http://api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist="
                            + URLEncoder.encode(artist, "UTF-8") + "&song=" + URLEncoder.encode(title, "UTF-8");


                    Log.d("checkForMissingLyricsTask", "URL - " + url);

                    // A response whose first element is "error" is treated as no result: the
                    // progress stops and the lyrics shown stay.
                    response = NetworkHelper.createGETRequest(getContext(), url, null);

                    if (response != null) {
                        // Index 0 carries the status checked here and index 1 carries the body
                        // that is parsed.
                        if (!response[0].equalsIgnoreCase("error")) {
                            try {
                                Log.d("Response From Server On Existing Detilas", response[1]);
                                final String parsed = SongsMetaDataHelper.parseLyricsAnswer(response[1]);
                                Log.d(TAG, "lyrics: " + parsed);
                                // The parsed text is applied on the UI thread, where
                                // finishLookingForLyricsOnline saves it; an empty result only
                                // resets the views and keeps the current lyrics.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (parsed != null && parsed.length() > 0) {
                                            lyricsText = parsed;
                                            finishLookingForLyricsOnline();
                                        } else {
                                            initLyricsViews();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // A parse failure only hides the progress bar, leaving the current
                                // lyrics untouched.
                                e.printStackTrace();
                                post(() -> progress.setVisibility(GONE));
                            }


                        } else {
                            post(() -> progress.setVisibility(GONE));
                        }
                    } else {
                        // A null response is handled like an error: the spinner stops and nothing
                        // else changes.
                        post(() -> progress.setVisibility(GONE));
                    }
                } catch (Exception e) {
                    // Failures before the request, such as in URL building, are only logged.
                    e.printStackTrace();
                }
            }

        });


    }

    /**
     * Non-empty text is saved to the tag and the database and then shown; empty or null text only
     * resets the views.
     */
    public void finishLookingForLyricsOnline() {
        if (lyricsText != null && lyricsText.length() > 0) {

            startUpdatingLyrics(lyricsText);


        } else {
            initLyricsViews();
        }
    }

    /**
     * Refreshes the readers for new text: stops pending callbacks, hides the spinner, and fills
     * both the plain view and the editor so a later edit starts from the shown text.
     */
    public void finishUpdatingLyrics(String lyricsString) {
        try {

            Log.d(TAG, "finishUpdatingLyrics: " + lyricsString);
            position = 0;
            if (lyricsRunnable != null) {
                lyricsTextViewAdvanced.removeCallbacks(lyricsRunnable);
            }
            progress.setVisibility(GONE);
            if (lyricsString != null) {

                lyricsTextView.setText(lyricsString);
                lyricsEdit.setText(lyricsString);
                try {
                    if (LyricsScraper.checkIfLRC(lyricsString)) {
                        // Synced text is loaded into the LyricView and moved to position 0, its
                        // start.
                        lyricsTextViewAdvanced.loadLyrics(lyricsString);
                        lyricsTextViewAdvanced.setCurrentTimeMillis(position);

                        lyricsTextView.setVisibility(GONE);
                        lyricsTextViewAdvanced.setVisibility(VISIBLE);
                    } else {
                        lyricsTextView.setVisibility(VISIBLE);
                        lyricsTextViewAdvanced.setVisibility(GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Null text clears both views instead of showing the word null.
                lyricsTextView.setText("");
                lyricsEdit.setText("");
            }
            // The editor stays hidden here; only decideButtons in edit mode shows it.
            lyricsEdit.setVisibility(INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the update loop first so no queued tick reaches the LyricView after reset, then clears
     * the content, leaves edit mode, re-enables gestures and hides the view.
     */
    public void hideLyrics() {
        stopLyricLoop();
        try {
            menuOpen();
            lyricsTextView.setText("");
            lyricsTextViewAdvanced.reset();
            lyricsEdit.setText("");
            progress.setVisibility(GONE);
            lyricsEdit.setVisibility(INVISIBLE);
            // lyricsText still holds the last shown lyrics, so the reader chosen here matches
            // them.
            if (LyricsScraper.checkIfLRC(lyricsText)) {
                lyricsTextView.setVisibility(GONE);
                lyricsTextViewAdvanced.setVisibility(VISIBLE);
            } else {
                lyricsTextView.setVisibility(VISIBLE);
                lyricsTextViewAdvanced.setVisibility(GONE);
            }
            if (lyricsRunnable != null) {
                lyricsTextViewAdvanced.removeCallbacks(lyricsRunnable);
            }
            // Deletes temptLRCFile only when it is set and still exists on disk.
            if (temptLRCFile != null)
                if (temptLRCFile.exists()) {
                    temptLRCFile.delete();
                }
            // Cleared so the next showLyrics opens in read mode.
            isInEdit = false;
            Constants.disableGestures = false;
            setVisibility(INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            // If clearing fails the view is removed from layout with GONE instead of just
            // INVISIBLE.
            setVisibility(GONE);
        }

    }

    /**
     * Each child is looked up only while its field is null, so repeated calls reuse the bindings;
     * every call then resets the menu and reader state, applies the theme and sets the listeners
     * again, replacing the previous ones.
     */
    public void initLyricsViews() {

        if (lyricsCard == null) {
            lyricsCard = (CardView) findViewById(R.id.lyrics_card);
        }
        if (lyricsInnerContainer == null) {
            lyricsInnerContainer = (NestedScrollView) findViewById(R.id.lyrics_inner_container);
        }
        if (expandableMenuLayout == null) {
            expandableMenuLayout = (ExpandableLayout) findViewById(R.id.expandable_menu_layout);
        }
        if (lyricsMenuContainer == null) {
            lyricsMenuContainer = (LinearLayout) findViewById(R.id.lyrics_menu_container);
        }
        if (lyricsMenuButton == null) {
            lyricsMenuButton = (ImageView) findViewById(R.id.lyrics_menu);
        }
        if (lyricsClose == null) {
            lyricsClose = (ImageView) findViewById(R.id.lyrics_close);
        }
        if (saveLyrics == null) {
            saveLyrics = (TextView) findViewById(R.id.save_lyrics);
        }
        if (lyricsEditButton == null) {
            lyricsEditButton = (TextView) findViewById(R.id.lyrics_edit);
        }
        if (lyricsFindButton == null) {
            lyricsFindButton = (TextView) findViewById(R.id.lyrics_find);
        }
        if (lyricsSaveButton == null) {
            lyricsSaveButton = (TextView) findViewById(R.id.lyrics_save);
        }
        if (lyricsTextView == null) {
            lyricsTextView = (TextView) findViewById(R.id.lyrics_text);
        }
        if (lyricsTextViewAdvanced == null) {
            lyricsTextViewAdvanced = (LyricView) findViewById(R.id.lyrics_text_advanced);
        }
        if (lyricsEdit == null) {
            lyricsEdit = (EditText) findViewById(R.id.lyrics_edit_text);
        }
        if (progress == null) {
            progress = (ProgressBar) findViewById(R.id.progress);
        }
        // The menu always starts collapsed after a reset.
        expandableMenuLayout.setExpanded(false);
        if (LyricsScraper.checkIfLRC(lyricsText)) {
            lyricsTextView.setVisibility(GONE);
            lyricsTextViewAdvanced.setVisibility(VISIBLE);
        } else {
            lyricsTextView.setVisibility(VISIBLE);
            lyricsTextViewAdvanced.setVisibility(GONE);
        }
        lyricsEdit.setVisibility(INVISIBLE);
        saveLyrics.setVisibility(INVISIBLE);
        if (hideClosebutton) {
            lyricsClose.setVisibility(GONE);
        } else {
            lyricsClose.setVisibility(VISIBLE);
        }
        progress.setVisibility(GONE);
        // Runs after the read-mode defaults, so an active edit mode (isInEdit is static) still
        // wins.
        decideButtons();

        // A stored theme value of 0 gives a dark card with white text; any other value gives a
        // light card with black text, both at 0.9 alpha.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            lyricsTextView.setTextColor(Color.WHITE);
            lyricsEdit.setTextColor(Color.WHITE);
            lyricsCard.setCardBackgroundColor(ImagesHelper.adjustAlpha(0.9f, Color.DKGRAY));
            lyricsMenuContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
        } else {
            lyricsTextView.setTextColor(Color.BLACK);
            lyricsEdit.setTextColor(Color.BLACK);
            lyricsCard.setCardBackgroundColor(ImagesHelper.adjustAlpha(0.9f, Color.WHITE));
            lyricsMenuContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

        }
        lyricsMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icon shows the state after the toggle below: an expanded menu is about to
                // collapse, so it gets the edit icon.
                if (expandableMenuLayout.isExpanded()) {
                    menuOpen();
                } else {
                    menuClose();
                }
                // The keyboard is hidden so it doesn't cover the menu or linger after an edit.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lyricsEdit.getWindowToken(), 0);
                expandableMenuLayout.toggle();

            }
        });
        lyricsEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets edit mode before decideButtons, which reads the flag to swap in the editor.
                isInEdit = true;
                decideButtons();
                menuOpen();
                expandableMenuLayout.setExpanded(false);


            }
        });
        lyricsFindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true so the user sees a toast when artist or title is missing.
                lookForLyricsOnline(song, true);
                menuOpen();
                expandableMenuLayout.setExpanded(false);
            }
        });
        lyricsSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lyricsEdit.getWindowToken(), 0);
                // startUpdatingLyrics clears isInEdit, so the decideButtons call after it shows
                // read mode with the saved text.
                startUpdatingLyrics(lyricsEdit.getText().toString());
                decideButtons();
                menuOpen();
                expandableMenuLayout.setExpanded(false);
            }
        });
        lyricsClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = scanForActivity(getContext());
                // Closing is left to the host Activity's back handling.
                activity.onBackPressed();
            }
        });

        saveLyrics.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the menu save button so both controls take the same save path.
                lyricsSaveButton.performClick();
            }
        });

        // Collapses an open menu on an outside touch through performClick, which also swaps the
        // icon and hides the keyboard.
        mOnTouchOutsideViewListener = new OnTouchOutsideViewListener() {
            @Override
            public void onTouchOutside(View changedView, MotionEvent event) {
                try {
                    if (expandableMenuLayout != null) {
                        if (expandableMenuLayout.isExpanded()) {
                            lyricsMenuButton.performClick();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


    }

    /**
     * Captures the song at call time so the result can be checked against the song shown when it
     * arrives.
     */
    public void loadLyrics() {

        final Song current = song;
        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    // Any tag read failure leaves text null with no log.
                    AudioFile f = AudioFileIO.read(new File(current.getPath()));
                    Tag tag = SongsMetaDataHelper.getAudioTag(f, current.getPath());
                    text = tag.getFirst(FieldKey.LYRICS);
                } catch (Exception e) {

                }

                try {

                    // Lyrics saved in the app's database win over the tag's; the tag's show when
                    // the database has none for the song.
                    String saved = current.getLyrics(getContext());
                    if (saved != null && saved.length() > 0)
                        text = saved;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String result = text;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops stale results: if showLyrics(A) is followed by showLyrics(B)
                        // before A's read ends, A's post finds song is B and returns.
                        if (current != song) {
                            return;
                        }
                        lyricsText = result;
                        finishUpdatingLyrics(result);
                    }
                });
            }
        });


    }

    /**
     * Stores the song, then searches only when artist and title are both non-empty; when the
     * network is offline nothing happens, with no toast.
     */
    public void lookForLyricsOnline(Song song, boolean showToast) {
        if (song != null) {

            try {
                this.song = song;
                if (song.getArtist() != null && song.getArtist().length() != 0) {
                    if (song.getTitle() != null && song.getTitle().length() != 0) {
                        if (!NetworkHelper.isNetworkOffline(getContext())) {
                            // The spinner is shown before the async search and hidden by whichever
                            // result path runs.
                            progress.setVisibility(VISIBLE);
                            lyricsSearchTask();
                        }

                    } else {
                        try {
                            if (showToast) {
                                Toast.makeText(getContext(), "Music Track Should Have Artist and " +
                                        "Album To " +
                                        "Search For Album Cover", Toast.LENGTH_LONG)

                                        .show();
                            }

                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        if (showToast) {
                            Toast.makeText(getContext(), "Music Track Should Have Artist and Album To Search For Album Cover", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (showToast) {
                    Toast.makeText(getContext(), "Music Track Should Have Artist and Album To Search For Album Cover", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void lyricPauseLoop() {
        // Removing the pending tick ends the 100 ms chain before the LyricView loop is paused.
        handler.removeCallbacks(updateLyrics);
        if (lyricsTextViewAdvanced != null) {
            lyricsTextViewAdvanced.pauseLyricLoop();
        }
    }

    public void lyricUpdateLoop() {
        // Removing before posting keeps at most one updateLyrics chain queued, so two calls don't
        // double the 100 ms rate.
        handler.removeCallbacks(updateLyrics);
        handler.post(updateLyrics);
    }

    /**
     * Needs a song with artist and title, as checked by lookForLyricsOnline; found text is posted
     * to the UI thread, and an empty result or an error moves on to altLyricsSearch.
     */
    public void lyricsSearchTask() {

        String artist = song.getArtist();
        String title = song.getTitle();
        LyricsScraper scraper = new LyricsScraper();
        scraper.searchLyrics(artist, title, new LyricsScraper.LyricsCallback() {
            @Override
            public void onLyricsFound(String lyrics) {

                if (lyrics != null && !lyrics.isEmpty()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("scraper lyricsSearchTask", "lyrics: " + lyrics);
                            lyricsText = lyrics;
                            finishLookingForLyricsOnline();
                        }
                    });
                } else {
                    altLyricsSearch();
                }

            }

            @Override
            public void onError(Exception e) {
                altLyricsSearch();
            }
        });


    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update chain so it won't keep running against a detached view.
        handler.removeCallbacks(updateLyrics);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        try {

            // isInEditMode is true in the layout editor preview, where the shared gesture flag is
            // left alone.
            if (!isInEditMode()) {
                // Gestures stay disabled while the overlay is visible and come back on any other
                // visibility.
                if (visibility == VISIBLE) {
                    Constants.disableGestures = true;
                } else {
                    Constants.disableGestures = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Advances the synced lyrics every 100 ms while the player is playing.
    private Runnable updateLyrics = new Runnable() {
        @Override
        public void run() {


            if (MusicService.player != null) {

                // When the player is paused or null the runnable does not repost, so the chain
                // ends until lyricUpdateLoop starts it again.
                if (!MusicService.player.isPlayerPaused()) {
                    if (lyricsTextViewAdvanced != null) {
                        lyricsTextViewAdvanced.startLyricLoop();
                    }
                    handler.postDelayed(this, 100);
                }
            }


        }


    };

    /**
     * Acts on the LyricView only when lyricsText is synced text.
     */
    public void pauseLyrics() {

        if (LyricsScraper.checkIfLRC(lyricsText)) {
            lyricsTextViewAdvanced.pause();
        }
    }

    /**
     * Acts on the LyricView only when lyricsText is synced text.
     */
    public void resetLyrics() {

        if (LyricsScraper.checkIfLRC(lyricsText)) {
            lyricsTextViewAdvanced.reset();
        }
    }

    /**
     * Acts on the LyricView only when lyricsText is synced text.
     */
    public void resumeLyrics() {

        if (LyricsScraper.checkIfLRC(lyricsText)) {
            lyricsTextViewAdvanced.resume();
        }
    }

    /**
     * Only assigns the song; loading is left to the caller.
     */
    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * A null song is ignored; on setup failure a toast is shown and the overlay hidden, and
     * loadLyrics runs only after setup succeeds.
     */
    public void showLyrics(final Song song, boolean hideClosebutton) {
        if (song == null) {
            return;
        }
        try {
            this.hideClosebutton = hideClosebutton;


            menuOpen();
            setSong(song);

            setVisibility(VISIBLE);
            initLyricsViews();
            lyricsTextView.setText("");
            lyricsTextViewAdvanced.setText("");
            lyricsTextViewAdvanced.reset();
            // Set here as well as in onVisibilityChanged, so the flag stays on even when the view
            // was already visible.
            Constants.disableGestures = true;


        } catch (Exception e) {
            e.printStackTrace();
            PlayerUiHelper.showSpecialToast(getContext(),
                    "This media file might be corrupted or not supported..", Toast.LENGTH_SHORT);

            hideLyrics();
            Constants.disableGestures = false;
            return;
        }

        loadLyrics();


    }


    /**
     * Saves the text to the audio tag, then to the database and the Song, then updates lyricsText
     * and the views, then shows a toast; the spinner shown first is hidden by
     * finishUpdatingLyrics.
     */
    public void startUpdatingLyrics(final String lyricsString) {

        try {

            Log.d(TAG, "startUpdatingLyrics: " + lyricsString);
            progress.setVisibility(VISIBLE);
            try {
                AudioFile f = AudioFileIO.read(new File(song.getPath()));
                Log.d(TAG, lyricsString);

                Tag tag = SongsMetaDataHelper.getAudioTag(f, song.getPath());
                tag.setField(FieldKey.LYRICS, lyricsString);
                f.commit();
                AudioFileIO.write(f);

            } catch (Exception e) {


            }
            try {

                SongsMetaDataHelper.updateSongLyrics(getContext(), song, lyricsString);
                // Empty text too, so lyrics saved empty don't come back from the Song object.
                song.setLyrics(lyricsString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears edit mode before the views are refreshed, so finishUpdatingLyrics and the
            // later decideButtons call show the read-only layout for the new text.
            isInEdit = false;
            lyricsText = lyricsString;
            finishUpdatingLyrics(lyricsString);
            PlayerUiHelper.showSpecialToast(getContext(), song.getTitle() + " has been updated", Toast.LENGTH_SHORT);

        } catch (Exception e) {
            PlayerUiHelper.showSpecialToast(getContext(),
                    "This media file might be corrupted or not supported..", Toast.LENGTH_SHORT);
            e.printStackTrace();

        }
    }

    /**
     * Ends both this view's 100 ms chain and the LyricView's own loop; used by hideLyrics before
     * clearing.
     */
    public void stopLyricLoop() {
        handler.removeCallbacks(updateLyrics);
        if (lyricsTextViewAdvanced != null) {
            lyricsTextViewAdvanced.stopLyricLoop();
        }
    }


}
