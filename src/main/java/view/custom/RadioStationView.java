/*
 * Shows one radio stream as either a plain row or a large header card, with a title, optional
 * 432hz and bitrate badges, a vote count, tags, an icon loaded with Glide, and a bass visualiser
 * that runs only for the stream playing now. Callers bind data through setStation for a row or
 * setBigStation for the card. Both store the StreamingPlaylistItem that the vote card, the
 * long-press menu and the double-tap listener read later. setPlay and setNotPlay then switch the
 * visualiser on or off. In the row case setPlay compares the playing path with the stored item's
 * URL, so it needs an earlier bind. Failures in voting, menus, image loading and visualiser checks
 * are caught and printed, not thrown.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;

import managers.UI.AlertHelper;
import managers.callbacks.MusicCallback;
import managers.data.MusicPlayingHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.StreamingPlaylistItem;

import view.containers.MaterialRippleRelativeLayout;

public class RadioStationView extends RelativeLayout {

    //Logging
    private static String TAG = "view.custom.RadioStationView";
    //ui
    public TextView songText, votes, badge432, bitrate;
    public ImageView songPhoto, songPhotoSquare, votesImage;
    public RelativeLayout songLayout;
    public CardView votesCardView, addStationCardView;
    public MaterialRippleRelativeLayout songMainLayout;
    public BassVisualizer visualiserBarsView;
    public SubLabelView subLabelView;
    /**
     * Becomes true once setBigStation runs and is never cleared in this class; it picks which
     * branch setPlay takes.
     */
    public boolean bigStation;
    private boolean clickable;
    /**
     * Null until setStation or setBigStation runs; the vote card, long-press menu, double tap,
     * reVote and setPlay all read this one reference.
     */
    private StreamingPlaylistItem streamingPlaylistItem;
    /**
     * Only setBigStation assigns it, so a view bound only through setStation hands null to the
     * context menu.
     */
    private MusicCallback musicCallback;
    private TextView songTags;

    public RadioStationView(Context context) {
        super(context);
        init();
    }

    public RadioStationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioStationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each of the three constructors calls this, so every instance inflates the same layout,
     * caches its children and gets the same listeners. The badges, bitrate label and both cards
     * start hidden until a bind shows them.
     */
    private void init() {

        inflate(getContext(), R.layout.view_radio_station, this);
        songText = (TextView) findViewById(R.id.song_title);
        songTags = (TextView) findViewById(R.id.song_tags);
        songLayout = (RelativeLayout) findViewById(R.id.song_icon_container);

        songPhoto = (ImageView) findViewById(R.id.song_icon);
        songPhotoSquare = (ImageView) findViewById(R.id.song_icon_square);

        votesCardView = (CardView) findViewById(R.id.votes_container);
        addStationCardView = (CardView) findViewById(R.id.add_station_container);
        votes = (TextView) findViewById(R.id.votes);
        votesImage = (ImageView) findViewById(R.id.votes_image);
        badge432 = (TextView) findViewById(R.id.badge_432);
        bitrate = (TextView) findViewById(R.id.bitrate);
        subLabelView = (SubLabelView) findViewById(R.id.sub_label_radio_station);
        visualiserBarsView = (BassVisualizer) findViewById(R.id.radio_visualiser);
        badge432.setVisibility(View.GONE);
        votesCardView.setVisibility(View.GONE);
        addStationCardView.setVisibility(View.GONE);
        bitrate.setVisibility(View.GONE);
        // Votes for whatever item is stored at click time, with the same null and -1 arguments the
        // double-tap path uses.
        votesCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    StreamingHelper.voteForRadioStation(getContext(), null, streamingPlaylistItem, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens a fixed web address in whichever app handles ACTION_VIEW; if no app can, the
        // exception is printed and nothing opens.
        addStationCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri myUri = Uri.parse("https://www.radio-browser.info/add");
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, myUri);
                    getContext().startActivity(intent2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returning true consumes the long press, so no click follows it, even when showing the
        // menu fails.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "try context");
                try {
                    AlertHelper.showRadioContextMenu(getContext(), musicCallback, streamingPlaylistItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    private Activity scanForActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity)cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper)cont).getBaseContext());
        }
        return null;
    }

    /**
     * Fills the title, the 432hz badge and the bitrate label from the stored item. Both bind
     * methods call this right after storing a non-null item.
     */
    private void setTexts() {
        songText.setText(streamingPlaylistItem.getItemName());
        try {
            String title;
            // The badge follows the globally playing song's title when one exists, not this row's
            // own name, so while something plays every view shows the same badge state. For
            // example, a playing title "Calm 432Hz Mix" lowercases to contain "432hz" and shows
            // the badge.
            if (Constants.selectedSongToPlay != null) {
                title = Constants.selectedSongToPlay.getTitle();
            } else {
                title = streamingPlaylistItem.getItemName();
            }
            if (title.toLowerCase().contains("432hz")) {
                Log.d(TAG, "Playlist Title: " + title);
                badge432.setText("432hz");
                badge432.setVisibility(View.VISIBLE);
            } else {
                badge432.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            badge432.setVisibility(View.GONE);
        }

        // A bitrate of 0 or less hides the label; 128 shows as "128Kbps".
        if (streamingPlaylistItem.getItemBitRate() > 0) {
            bitrate.setVisibility(View.VISIBLE);
            bitrate.setText(streamingPlaylistItem.getItemBitRate() + "Kbps");
        } else {
            bitrate.setVisibility(View.GONE);
        }
        songText.setVisibility(View.VISIBLE);
    }

    public StreamingPlaylistItem getStreamingPlaylistItem() {
        return streamingPlaylistItem;
    }

    /**
     * Refreshes only the vote text from the stored item's current count and does nothing before a
     * bind.
     */
    public void reVote() {
        if (streamingPlaylistItem == null) {
            return;
        }
        Log.d(TAG, "vote: " + streamingPlaylistItem.getItemVotes());
        votes.setText(streamingPlaylistItem.getItemVotes() + "");
    }

    /**
     * Binds the item in the large-card style, with a bigger title of up to two lines, the sub
     * label hidden, and both the vote card with its icon and the add-station card shown. A null
     * item returns before anything changes, so the earlier binding stays and bigStation keeps its
     * value.
     */
    public void setBigStation(MusicCallback musicCallback, final StreamingPlaylistItem streamingPlaylistItem) {
        if (streamingPlaylistItem == null) {
            return;
        }
        this.musicCallback = musicCallback;
        bigStation = true;
        this.streamingPlaylistItem = streamingPlaylistItem;
        setTexts();

        Log.d(TAG, "name: " + streamingPlaylistItem.getItemName());
        Log.d(TAG, "url: " + streamingPlaylistItem.getItemUrl());
        Log.d(TAG, "favicon: " + streamingPlaylistItem.getItemUrl());
        Log.d(TAG, "bitrate: " + streamingPlaylistItem.getItemBitRate());

        songPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);


        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps these sizes from being
        // scaled by density a second time.
        badge432.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_text_size));
        bitrate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_text_size));
        votes.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_text_size));

        songText.setMaxLines(2);
        songText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.indicator_text));
        subLabelView.setVisibility(View.GONE);
        votesCardView.setVisibility(View.VISIBLE);
        addStationCardView.setVisibility(View.VISIBLE);
        votesImage.setVisibility(View.VISIBLE);
        votes.setText(streamingPlaylistItem.getItemVotes() + "");
        try {
            songPhoto.setBackgroundColor(Constants.primaryColor);
            songPhotoSquare.setBackgroundColor(Constants.primaryColor);
            setImage(streamingPlaylistItem.getItemIcon());
            songTags.setVisibility(View.VISIBLE);

            // Null tags become an empty string, so the visible tag line never shows the text
            // "null".
            songTags.setText("" + (streamingPlaylistItem.getItemTags() != null ? streamingPlaylistItem.getItemTags() : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any Glide request still pending on the icon first, so an image from an earlier
     * binding cannot land after the new one. It then loads the given address, with two fallbacks.
     * Null or empty input falls back to the stored default_image setting when that is non-empty.
     * If the load fails, Glide shows the radio_banner drawable.
     */
    public void setImage(String image) {
        try {
            Glide.with(getContext()).clear(songPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String finalImage = image;
            if ((finalImage== null) || finalImage.length() == 0) {
                if (MusicService.localDataBase.getString("default_image") != null &&
                        MusicService.localDataBase.getString("default_image").length() > 0) {
                    finalImage = MusicService.localDataBase.getString("default_image");
                }
            }
            Glide.with(getContext()).load(finalImage).error(R.drawable.radio_banner).into(songPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides and pauses the visualiser; setPlay also ends here whenever its conditions do not hold.
     */
    public void setNotPlay() {
        Log.d(TAG, "setNotPlay (bigStation): " + bigStation);
        visualiserBarsView.setVisibility(View.GONE);
        visualiserBarsView.pause(true);
    }

    /**
     * Runs the visualiser only when a radio stream is active and the visualiser_select setting
     * matches this view's style, 1 for the large card and 0 for rows; every other combination
     * calls setNotPlay. For example, a row with visualiser_select set to 1 always stops its bars.
     */
    public void setPlay() {
        Log.d(TAG, "setPlay (bigStation): " + bigStation);
        try {
            if (bigStation &&
                    MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    MusicService.localDataBase.getInt("visualiser_select") == 1){
                Log.d(TAG, "setPlay on big");
                visualiserBarsView.setVisibility(View.VISIBLE);
                visualiserBarsView.resume(true);
            }
            else if (!bigStation &&
                    MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    MusicService.localDataBase.getInt("visualiser_select") == 0) {
                // A row animates only for the station playing now, meaning the playing path equals
                // this item's URL or the item is marked selected.
                if ((Constants.selectedSongToPlay != null &&
                        Constants.selectedSongToPlay.getPath().equals(streamingPlaylistItem.getItemUrl())) ||
                        streamingPlaylistItem.isSelected()) {
                    Log.d(TAG, "setPlay on current: " + Constants.selectedSongToPlay.getPath());
                    visualiserBarsView.setVisibility(View.VISIBLE);
                    visualiserBarsView.resume(true);
                } else {
                    setNotPlay();
                }
            }
            else {
                setNotPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the item in the row style. The hide_vote setting decides whether the vote card shows,
     * and the vote icon stays hidden either way. The count is written in both branches, so a card
     * hidden now still holds the current number if it is shown later. A null item returns with the
     * earlier binding kept.
     */
    public void setStation(StreamingPlaylistItem streamingPlaylistItem) {
        if (streamingPlaylistItem == null) {
            return;
        }
        this.streamingPlaylistItem = streamingPlaylistItem;
        setTexts();
        if (!MusicService.localDataBase.getBoolean("hide_vote")) {
            votesCardView.setVisibility(View.VISIBLE);
            votesImage.setVisibility(View.GONE);
            votes.setText(streamingPlaylistItem.getItemVotes() + "");
        } else {
            votesCardView.setVisibility(View.GONE);
            votesImage.setVisibility(View.GONE);
            votes.setText(streamingPlaylistItem.getItemVotes() + "");
        }
    }

    /**
     * Double tap votes for the stored item the same way the vote card does; returning false from a
     * confirmed single tap leaves that tap unhandled by this listener.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "try vote double");
            StreamingHelper.voteForRadioStation(getContext(), null, streamingPlaylistItem, -1);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }
}
