/*
 * Song list for a playlist, bound by AdvancedArrayAdapter, which adds a queue number to each row
 * when the open playlist is the play-next queue.
 */
package view.adapters.list;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.Song;

public class PlayListSongsListAdapter extends AdvancedArrayAdapter {
    private final String TAG = PlayListSongsListAdapter.class.getName();

    public PlayListSongsListAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> listSong) {
        super(context, listener,resource, listSong);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        try {
            super.onBindViewHolder(holder, i);
            final Song song = getItem(i);
            // Only for the play-next playlist, each song's queue id is set to its row position.
            // The row at position 0 therefore shows no number and the row at position 3 shows 3.
            // Other playlists keep songQueue as the base bind left it.
            if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                song.setQueueId(i);
                if (song.getQueueId() > 0) {
                    holder.songQueue.setVisibility(View.VISIBLE);
                    holder.songQueue.setText("" + song.getQueueId());
                } else {
                    holder.songQueue.setVisibility(View.GONE);
                    holder.songQueue.setText("");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
