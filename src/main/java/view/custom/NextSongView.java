package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.data.ArrayHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

/**
 * "Up next" row of the big player. decideNextSong asks AsyncManager which song follows; the
 * answer comes back through the LOAD_NEXT_SONG broadcast as a song id and is shown by
 * finishDecidingNextSong. The next_playlist icon marks a song that comes from the play-next queue.
 */
public class NextSongView extends RelativeLayout {

    private static final String TAG = NextSongView.class.getName();
    private TextView nextSongTitle;
    private ImageView nextPlaylist;

    public NextSongView(Context context) {
        super(context);
        init();
    }

    public NextSongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_next_song, this);
        nextSongTitle = findViewById(R.id.next_song_title);
        nextPlaylist = findViewById(R.id.next_playlist);
        nextPlaylist.setImageResource(R.drawable.ic_queue_multiple);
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
            nextPlaylist.setVisibility(MusicService.queueList != null && MusicService.queueList.contains(songId) ? VISIBLE : GONE);
            container.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
