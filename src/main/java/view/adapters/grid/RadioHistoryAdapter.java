/*
 * Shows up to twenty radio history entries as rows of song, artist, relative time and artwork.
 * setHistory replaces the backing list and redraws everything; onBindViewHolder fills each row's
 * text and loads artwork with Glide, using the stored "default_image" value when an entry has no
 * artwork URL. The Context is held weakly, and a row's image is loaded only while that Context is
 * still reachable.
 */
package view.adapters.grid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import managers.stream.RadioApiHelper;

import objects.RadioApiMetadata;

public class RadioHistoryAdapter extends RecyclerView.Adapter<RadioHistoryAdapter.ViewHolder> {
    private static String TAG = "view.adapters.grid.RadioHistoryAdapter";
    /**
     * setHistory copies at most this many entries from the front of the list, so a 35-entry
     * history shows entries 0 to 19.
     */
    private static final int MAX_HISTORY_ITEMS = 20;

    /**
     * Shared by every row: full disk caching, center-crop, and the same drawable as both
     * placeholder and error image.
     */
    private static final RequestOptions glideOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .placeholder(R.drawable.ic_radio_432_small)
            .error(R.drawable.ic_radio_432_small)
            .skipMemoryCache(false);

    private final List<RadioApiMetadata.HistoryEntry> historyEntries = new ArrayList<>();
    /**
     * Weak so the adapter does not keep the Context alive on its own; getContext returns null once
     * it has been collected.
     */
    private WeakReference<Context> contextRef;

    public RadioHistoryAdapter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void setHistory(List<RadioApiMetadata.HistoryEntry> entries) {
        try {
            // Cleared first, so a null argument leaves an empty list rather than the old entries.
            this.historyEntries.clear();
            if (entries != null) {
                for (int i = 0; i < entries.size() && i < MAX_HISTORY_ITEMS; i++) {
                    historyEntries.add(entries.get(i));
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_radio_history, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            RadioApiMetadata.HistoryEntry entry = getItem(position);
            // getItem returns null for any position outside the list, so such a row is left as it
            // is.
            if (entry == null) return;

            holder.songText.setText(entry.song != null ? entry.song : "");
            holder.artistText.setText(entry.artist != null ? entry.artist : "");
            holder.timeText.setText(RadioApiHelper.formatRelativeTime(entry));

            String artworkUrl = entry.artworkUrl;
            // The fallback is used only when the entry's URL is null or empty and the stored
            // default is non-null and non-empty.
            if ((artworkUrl == null || artworkUrl.length() == 0)
                    && MusicService.localDataBase.getString("default_image") != null
                    && MusicService.localDataBase.getString("default_image").length() > 0) {
                artworkUrl = MusicService.localDataBase.getString("default_image");
            }
            Context context = getContext();
            // With no Context, Glide is not called and the row keeps whatever image its view
            // already holds.
            if (context != null) {
                Glide.with(context)
                        .load(artworkUrl)
                        .apply(glideOptions)
                        .into(holder.artworkImage);
            }
        } catch (Exception e) {
            // Any failure is logged and stops only this row's binding; it is not rethrown to
            // RecyclerView.
            Log.e(TAG, "Error binding history row " + position, e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return historyEntries.size();
    }

    /**
     * Bounds-checked lookup; out-of-range positions give null instead of throwing.
     */
    public RadioApiMetadata.HistoryEntry getItem(int position) {
        if (position >= 0 && position < historyEntries.size()) {
            return historyEntries.get(position);
        }
        return null;
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView artworkImage;
        TextView songText;
        TextView artistText;
        TextView timeText;

        public ViewHolder(View convertView) {
            super(convertView);
            artworkImage = convertView.findViewById(R.id.radio_history_art);
            songText = convertView.findViewById(R.id.radio_history_song);
            artistText = convertView.findViewById(R.id.radio_history_artist);
            timeText = convertView.findViewById(R.id.radio_history_time);
        }
    }
}
