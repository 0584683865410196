/*
 * Shows an artist's biography, picture and an optional extra line inside a dismissible dialog.
 * Construction inflates the layout, binds the child views, colors them from the stored theme
 * setting and the primary color, then starts a background load. The worker takes the bio and
 * artwork from radio metadata or from cached artist extras. If either is missing it falls back to
 * a fetched bio, to stored image extras and finally to a library song's album art, then posts the
 * results back to the view. applyArtistInfo hides the spinner, loads the image with Glide and
 * renders the bio as HTML whose links open through AlertHelper's custom tabs.
 */
package view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.data.SongsMetaDataHelper;
import managers.stream.RadioApiHelper;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.Song;

public class ArtistBioView extends RelativeLayout {
    private static String TAG = "view.custom.ArtistBioView";

    /**
     * The dialog that both close buttons dismiss; it stays null with the layout constructors, so
     * the buttons then do nothing.
     */
    private LovelyCustomDialog lovelyCustomDialog;
    /**
     * Used for the title and for every lookup; it is null with the layout constructors, and then
     * the title falls back and findLibrarySongByArtist returns null.
     */
    private String artistName;
    /**
     * Selects the radio-metadata branch in loadArtistInfo instead of the cached-extras branch.
     */
    private boolean radioSession;

    private CardView bioCard;
    private RelativeLayout bioHeader;
    private TextView bioTitle;
    private ImageView bioImage;
    private TextView bioMeta;
    private TextView bioText;
    private ProgressBar bioProgress;
    private TextView bioEmpty;
    private TextView bioOk;

    /**
     * The fields are assigned before init because init reads artistName for the title and starts
     * the load that reads both artistName and radioSession.
     */
    public ArtistBioView(Context context, LovelyCustomDialog dialog, String artistName, boolean radioSession) {
        super(context);
        this.lovelyCustomDialog = dialog;
        this.artistName = artistName;
        this.radioSession = radioSession;
        init();
    }

    /**
     * These constructors leave artistName null and radioSession false, so init shows the fallback
     * title and runs the non-radio load with a null name.
     */
    public ArtistBioView(Context context) {
        super(context);
        init();
    }

    public ArtistBioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArtistBioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The order matters: the layout is inflated before findViewById, applyTheme needs the bound
     * views, and the load starts last, once every view it updates exists.
     */
    private void init() {
        inflate(getContext(), R.layout.view_artist_bio, this);

        bioCard = findViewById(R.id.artist_bio_card);
        bioHeader = findViewById(R.id.artist_bio_header);
        bioTitle = findViewById(R.id.artist_bio_title);
        bioImage = findViewById(R.id.artist_bio_image);
        bioMeta = findViewById(R.id.artist_bio_meta);
        bioText = findViewById(R.id.artist_bio_text);
        bioProgress = findViewById(R.id.artist_bio_progress);
        bioEmpty = findViewById(R.id.artist_bio_empty);
        bioOk = findViewById(R.id.artist_bio_ok);

        applyTheme();

        // A null or empty artist name shows the generic about-artist string instead.
        bioTitle.setText(artistName != null && artistName.length() > 0 ? artistName : AlertHelper.getStringByVersion(getContext(), R.string.radio_about_artist));

        View.OnClickListener closeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failing dismiss is only logged, so a tap never crashes the view.
                try {
                    if (lovelyCustomDialog != null) {
                        lovelyCustomDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        bioOk.setOnClickListener(closeListener);

        // The separate close view may be absent from the layout, so it gets the shared listener
        // only when found.
        View bioClose = findViewById(R.id.artist_bio_close);
        if (bioClose != null) {
            bioClose.setOnClickListener(closeListener);
        }

        // Without LinkMovementMethod the ClickableSpans set by rewriteLinksToInAppBrowser would
        // not respond to taps.
        bioText.setMovementMethod(LinkMovementMethod.getInstance());

        loadArtistInfo();
    }

    private void applyTheme() {
        try {
            // A stored theme value of 0 means dark; any other value gives the light palette.
            boolean darkTheme = (MusicService.localDataBase.getInt("main_theme_color") == 0);
            // A primary color of zero counts as unset and falls back to a fixed gray accent.
            int accent = Constants.primaryColor != 0 ? Constants.primaryColor : 0xFF969494;

            int base = darkTheme ? Color.parseColor("#1A1A1A") : Color.parseColor("#F7F7F7");
            // Mixes 8% accent into the base, e.g. red channel on dark with the gray fallback:
            // 26*0.92 + 150*0.08 = 35.92, truncated to 35.
            int tint = ColorUtils.blendARGB(base, accent, 0.08f);
            bioCard.setCardBackgroundColor(tint);

            // This inner try lets a failed header drawable still leave the text colors below
            // applied.
            try {
                Drawable mainDraw = ContextCompat.getDrawable(getContext(), R.drawable.gray_rounded_top);
                mainDraw = DrawableCompat.wrap(mainDraw);
                // The header uses the accent darkened by a quarter toward black.
                DrawableCompat.setTint(mainDraw, ColorUtils.blendARGB(accent, Color.BLACK, 0.25f));
                bioHeader.setBackground(mainDraw);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (darkTheme) {
                bioText.setTextColor(Color.WHITE);
                bioMeta.setTextColor(Color.WHITE);
                bioEmpty.setTextColor(Color.WHITE);
            } else {
                bioText.setTextColor(Color.BLACK);
                bioMeta.setTextColor(Color.BLACK);
                bioEmpty.setTextColor(Color.BLACK);
            }
            bioText.setLinkTextColor(accent);
            bioOk.setTextColor(accent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner and empty state are reset on the calling thread before the lookups run on the
     * pool.
     */
    private void loadArtistInfo() {
        try {
            bioEmpty.setVisibility(GONE);
            bioText.setText("");
            bioProgress.setVisibility(VISIBLE);

            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    // These stay null unless a step fills them; if a step throws, whatever was
                    // gathered before it is still posted.
                    String loadedBio = null;
                    Object loadedArt = null;
                    String loadedMeta = null;

                    try {
                        if (radioSession) {
                            RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
                            if (meta != null) {
                                if (meta.hasBio()) {
                                    loadedBio = meta.bio;
                                }
                                if (meta.artworkUrl != null && meta.artworkUrl.length() > 0) {
                                    // Only a leading http: is replaced, so the image request uses
                                    // https.
                                    loadedArt = meta.artworkUrl.replaceFirst("^http:", "https:");
                                }
                            }
                            // The extra line is filled only for radio sessions, so applyArtistInfo
                            // hides bioMeta otherwise.
                            loadedMeta = RadioApiHelper.getNowPlayingExtraLine();
                            // A missing or whitespace-only radio bio falls back to
                            // ArtistArtFetcher.
                            if (loadedBio == null || loadedBio.trim().length() == 0) {
                                loadedBio = ArtistArtFetcher.getArtistBio(getContext(), artistName);
                            }
                        } else {
                            // cached extras: [0] artist image, [1] bio
                            String[] extras = ArtistArtFetcher.getCachedArtistExtras(getContext(), artistName);
                            // A null extras array leaves both art and bio null, which sends both
                            // to their fallbacks below.
                            loadedArt = extras != null ? extras[0] : null;
                            loadedBio = extras != null ? extras[1] : null;
                            if (loadedBio == null || loadedBio.trim().length() == 0) {
                                loadedBio = ArtistArtFetcher.getArtistBio(getContext(), artistName);
                            }
                        }

                        // Art fallback chain: stored image extras first, then album art from a
                        // library song by the same artist.
                        if (loadedArt == null || (loadedArt instanceof String && ((String) loadedArt).trim().length() == 0)) {
                            String[] imgExtras = SongsMetaDataHelper.getArtistImageExtras(artistName);
                            if (imgExtras != null && imgExtras[0] != null && imgExtras[0].length() > 0) {
                                loadedArt = imgExtras[0];
                            }
                        }

                        if (loadedArt == null || (loadedArt instanceof String && ((String) loadedArt).trim().length() == 0)) {
                            Song s = findLibrarySongByArtist(artistName);
                            if (s != null) {
                                Object art = s.getAlbumArtForDisplay(false);
                                // An Integer result is not taken, so art stays empty and
                                // applyArtistInfo shows default_thumb.
                                if (art != null && !(art instanceof Integer)) {
                                    loadedArt = art;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Final copies are needed for capture by the posted runnable.
                    final String finalBio = loadedBio;
                    final Object finalArt = loadedArt;
                    final String finalMeta = loadedMeta;

                    // post runs applyArtistInfo on the view's UI thread, where the views may be
                    // touched.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            applyArtistInfo(finalBio, finalArt, finalMeta);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyArtistInfo(String bio, Object art, String meta) {
        try {
            bioProgress.setVisibility(GONE);

            try {
                // Any non-null art that is not a blank string counts, so non-String art from a
                // library song goes straight to Glide.
                boolean hasArt = art != null && !(art instanceof String && ((String) art).trim().length() == 0);
                // The image is shown in both branches and hidden only if setting up Glide throws.
                bioImage.setVisibility(VISIBLE);
                if (hasArt) {
                    Object artLoad = art;
                    if (artLoad instanceof String) {
                        // Repeats the https rewrite because art from image extras or the cached
                        // branch was not rewritten earlier.
                        artLoad = ((String) artLoad).replaceFirst("^http:", "https:");
                    }
                    Glide.with(getContext())
                            .load(artLoad)
                            .error(R.drawable.default_thumb)
                            .centerCrop()
                            .into(bioImage);
                } else {
                    Glide.with(getContext())
                            .load(R.drawable.default_thumb)
                            .centerCrop()
                            .into(bioImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                bioImage.setVisibility(GONE);
            }

            // An empty or null extra line hides the meta row.
            if (meta != null && meta.length() > 0) {
                bioMeta.setText(meta);
                bioMeta.setVisibility(VISIBLE);
            } else {
                bioMeta.setVisibility(GONE);
            }

            if (bio != null && bio.trim().length() > 0) {
                try {
                    // fromHtml turns anchors into URLSpans; if parsing or rewriting throws, the
                    // raw bio text is shown instead.
                    Spanned spanned = Html.fromHtml(bio);
                    CharSequence rewritten = rewriteLinksToInAppBrowser(spanned);
                    bioText.setText(rewritten);
                } catch (Exception e) {
                    bioText.setText(bio);
                }
                bioEmpty.setVisibility(GONE);
            } else {
                bioText.setText("");
                // A null or blank bio clears the text and shows the empty message.
                bioEmpty.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyArtistInfo error", e);
        }
    }

    /**
     * Returns the first song whose artist matches case-insensitively; it iterates a copy of the
     * shared list, and any exception, including during the copy, yields null.
     */
    private Song findLibrarySongByArtist(String artist) {
        try {
            if (artist == null || MusicService.songsList == null) return null;
            LinkedList<Song> snapshot = new LinkedList<>(MusicService.songsList);
            for (Song s : snapshot) {
                if (s != null && s.getArtist() != null && s.getArtist().equalsIgnoreCase(artist)) {
                    return s;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Swaps each URLSpan for a ClickableSpan that opens the same URL through AlertHelper's custom
     * tabs, keeping the span's range and flags.
     */
    private CharSequence rewriteLinksToInAppBrowser(CharSequence src) {
        try {
            // Plain text has no spans to rewrite and is returned unchanged.
            if (!(src instanceof Spanned)) {
                return src;
            }
            final SpannableStringBuilder ssb = new SpannableStringBuilder(src);
            int len = ssb.length();
            // The spans are collected into an array first, so removing and adding spans inside the
            // loop does not disturb the iteration.
            URLSpan[] spans = ssb.getSpans(0, len, URLSpan.class);
            for (final URLSpan span : spans) {
                final String url = span.getURL();
                int start = ssb.getSpanStart(span);
                int end = ssb.getSpanEnd(span);
                // Start, end and flags are read before removal so the replacement covers exactly
                // the same text.
                int flags = ssb.getSpanFlags(span);
                ssb.removeSpan(span);
                ClickableSpan cs = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            // Each ClickableSpan captures its own url, so every link opens its own
                            // target.
                            AlertHelper.openUrlWithCustomTabs(getContext(), url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                ssb.setSpan(cs, start, end, flags);
            }
            return ssb;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the original text with its URLSpans is returned instead.
            return src;
        }
    }
}
