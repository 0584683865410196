package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.data.ArrayHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

/**
 * "Up next" row of the big player: the next song's title, then the next_playlist button its
 * layout holds, which adds the playing song to play-next or takes it out again (Main's
 * ADD_REMOVE_QUEUE). decideNextSong asks AsyncManager which song follows; the answer comes back
 * through the LOAD_NEXT_SONG broadcast as a song id and is shown by finishDecidingNextSong.
 */
public class NextSongView extends LinearLayout {

    private static final String TAG = NextSongView.class.getName();
    private final TextView nextSongTitle;

    public NextSongView(Context context) {
        this(context, null);
    }

    public NextSongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        nextSongTitle = new TextView(context);
        nextSongTitle.setSingleLine(true);
        addView(nextSongTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.next_playlist).setOnClickListener(v -> {
            if (Constants.selectedSongToPlay != null)
                ((Main) getContext()).continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), Constants.selectedSongToPlay);
        });
    }

    public void decideNextSong() {
        IntentManager.startAsyncManager(getContext(), Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue(), null, null);
    }

    /**
     * A missing song (end of the list, or an unknown id) hides the row's container.
     */
    public void finishDecidingNextSong(WeakReference<Main> mainWeakReference, String songId) {
        try {
            Song song = songId == null ? null : ArrayHelper.getSongFromId(songId);
            View container = (View) getParent();
            if (song == null) {
                container.setVisibility(GONE);
                return;
            }
            Log.d(TAG, "next song: " + song.getTitle());
            nextSongTitle.setText(song.getTitle() + " - " + song.getArtist());
            container.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
