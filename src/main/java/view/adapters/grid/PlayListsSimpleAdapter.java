/*
 * Binds playlists into detailed rows. Four special entries, found by comparing each id with the
 * string form of a Constants.PLAYLIST_IDS value, get their own titles, icons, counts and
 * highlighting. Counts come from the playlist itself or, for the play-next and recents entries,
 * from the shared lists on MusicService. Theme and album-art choices are read from
 * MusicService.localDataBase on every bind. Taps on any row go to onItemClick; long presses and
 * the more button reach onItemLongClick only for rows of type REGULAR plus favourites and recents,
 * never for the create or play-next entries.
 */
package view.adapters.grid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.PlayList;

import view.containers.MaterialRippleRelativeLayout;

public class PlayListsSimpleAdapter extends RecyclerView.Adapter<PlayListsSimpleAdapter.ViewHolder> {
	private final static String TAG = PlayListsSimpleAdapter.class.getName();
	private Context context;
	/**
	 * Set only by the four-argument constructor; when true the more button is never made visible,
	 * though taps and long presses still work.
	 */
	private boolean inPickerMode;
	private LinkedList<PlayList> playLists;
	private OnAdapterItemClickListener listener;

	public PlayListsSimpleAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<PlayList> playLists) {
		this.context = context;
		this.playLists = playLists;
		this.listener = listener;
	}

	public PlayListsSimpleAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<PlayList> playLists, boolean inPickerMode) {
		this(context, listener, playLists);
		this.inPickerMode = inPickerMode;
	}

	/**
	 * Throws for a null list or an out-of-range position; inside onBindViewHolder such a failure
	 * is caught by its try block.
	 */
	private PlayList getItem(int position) {
		return playLists.get(position);
	}

	private String getStringByVersion(int id) {
		// replaceAll treats the player_name text as a regular-expression pattern, and each match
		// becomes the header_radio text.
		String replacedPitch = getContext().getString(id).replaceAll(getContext().getString(R.string.player_name), getContext().getString(R.string.header_radio));
		// Only when whichPitch equals the LOVE value is each literal 432 replaced by 528; any
		// other value, NONE included, leaves the text as is.
		replacedPitch = (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) && Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue() ?
			replacedPitch.replaceAll("432", "528") : replacedPitch;
		return replacedPitch;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getItemCount() {
		// size() is never negative, so a non-null list reports its size (zero when empty), and
		// only a null list reports 1.
		return (playLists != null && playLists.size() >= 0) ? playLists.size() : 1;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		try {
			holder.playlistIcon.setColorFilter(Constants.primaryColor);
			holder.favIcon.setColorFilter(Constants.primaryColor);

			// Favourites and recents show a localized, upper-cased title instead of the stored
			// name.
			if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
				holder.playlistName.setText(getContext().getString(R.string.favourites).toUpperCase());
			} else if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
				holder.playlistName.setText(getContext().getString(R.string.recent_playlist).toUpperCase());
			} else {
				holder.playlistName.setText(getItem(position).getName());
			}

			// Read on every bind, so a change to this setting shows once rows are rebound.
			if (MusicService.localDataBase.getBoolean("hide_album_art")) {
				holder.playlistIconContainer.setVisibility(View.GONE);
			} else {
				holder.playlistIconContainer.setVisibility(View.VISIBLE);
			}

			// Create, play-next and favourites rows get the darkened highlight with light text
			// whatever the theme; other rows use a transparent background, and main_theme_color
			// picks the text and more-icon colours, with 0 giving light text and the plain icon.
			if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue())) || getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())) || getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
				holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darken_screen_light));
				holder.playlistName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
				holder.playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
			} else {
				holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
				if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
					holder.moreButton.setImageResource(R.drawable.ic_more);
					holder.playlistName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
					holder.playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
				} else {
					holder.moreButton.setImageResource(R.drawable.ic_more_black);
					holder.playlistName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
					holder.playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
				}
			}

			// Each branch sets visibilities explicitly because holders are recycled between
			// different kinds of row.
			if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()))) {
				// A count of 1 means the create row is the only entry, and only then does its
				// title play the three_times_glow animation.
				if (getItemCount() == 1) {
					holder.playlistName.startAnimation(AnimationUtils.loadAnimation(context, R.anim.three_times_glow));
				}
				holder.playListCount.setVisibility(View.VISIBLE);
				// The create row leaves itself out of the count: with 4 rows the text is " 3 "
				// followed by the playlists string.
				holder.playListCount.setText(" " + (getItemCount() - 1) + " " + getStringByVersion(R.string.playlists));
				holder.moreAltContainer.setVisibility(View.INVISIBLE);
				holder.playlistTag.setVisibility(View.GONE);
				holder.playlistIcon.setImageResource(R.drawable.play_list_add);
			} else if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
				holder.playlistIcon.setImageResource(R.drawable.play_list_next);
				holder.playlistTag.setVisibility(View.GONE);
				holder.moreAltContainer.setVisibility(View.INVISIBLE);
				// Play-next counts the live queue and hides the count while the queue is null or
				// empty.
				if (MusicService.queueList != null && MusicService.queueList.size() > 0) {
					holder.playListCount.setVisibility(View.VISIBLE);
					holder.playListCount.setText(MusicService.queueList.size() + " " + getStringByVersion(R.string.songs));
				} else {
					holder.playListCount.setVisibility(View.INVISIBLE);
				}
			} else if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
				holder.playlistIcon.setImageResource(R.drawable.ic_favorite);
				holder.playListCount.setVisibility(View.VISIBLE);
				holder.playlistTag.setVisibility(View.GONE);
				holder.moreAltContainer.setVisibility(View.INVISIBLE);
				holder.playListCount.setText(getItem(position).getNumber() + " " + getStringByVersion(R.string.songs));
			}else if (getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
				// Recents prefer the live recentSongsList size and fall back to the playlist's
				// stored number when that list is null.
				Log.d(TAG, "Recently Added in adapter: " + (MusicService.recentSongsList != null? MusicService.recentSongsList.size(): 0));
				holder.playlistIcon.setImageResource(R.drawable.play_list_icon);
				holder.playListCount.setVisibility(View.VISIBLE);
				holder.playListCount.setText((MusicService.recentSongsList != null? MusicService.recentSongsList.size(): getItem(position).getNumber()) + " " + getStringByVersion(R.string.songs));
			} else {
				holder.playlistIcon.setImageResource(R.drawable.play_list_icon);
				holder.playListCount.setVisibility(View.VISIBLE);
				holder.playListCount.setText(getItem(position).getNumber() + " " + getStringByVersion(R.string.songs));
			}

			// A typed playlist (any type other than REGULAR) that is not favourites, recents or
			// play-next shows its type as a tag and loses its long-press and more-button handlers,
			// so only a tap acts on it.
			if ((!getItem(position).getPlaylistType().equals("REGULAR")) && !getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())) && !getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())) && !getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
				holder.playlistTag.setText(getItem(position).getPlaylistType());
				holder.playlistTag.setVisibility(View.VISIBLE);
				holder.moreAltContainer.setVisibility(View.INVISIBLE);
				holder.songMainLayout.setOnLongClickListener(null);
				holder.moreButton.setOnClickListener(null);

				// A primaryColor of 0 leaves the tag's current text colour.
				if(Constants.primaryColor != 0){
					holder.playlistTag.setTextColor(Constants.primaryColor);
				}
			} else if (!getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue())) && !getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
				holder.playlistTag.setVisibility(View.GONE);
				if ((!getItem(position).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) && !inPickerMode) {
					holder.moreAltContainer.setVisibility(View.VISIBLE);
				}
				holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (listener != null) {
							listener.onItemLongClick(PlayListsSimpleAdapter.this, position, getItem(position));
						}
						return true;
					}
				});
				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onItemLongClick(PlayListsSimpleAdapter.this, position, getItem(position));
						}
					}
				});
			} else {
				// Create and play-next rows clear both handlers so a recycled holder keeps none
				// from a previous row.
				holder.songMainLayout.setOnLongClickListener(null);
				holder.moreButton.setOnClickListener(null);
			}

			// Set for every row, with the position captured at this bind.
			holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onItemClick(PlayListsSimpleAdapter.this, position, getItem(position));
					}
				}
			});
		} catch (Exception ex) {
			// A failure anywhere in binding is printed and leaves the row only partly updated.
			ex.printStackTrace();
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_detailed, parent, false);
		return new ViewHolder(v);
	}

	/**
	 * Inner class so its constructor can read inPickerMode; in picker mode the more container is
	 * hidden when the holder is created, and binding never makes it visible.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView playlistName;
		TextView playListCount;
		TextView playlistTag;
		ImageView playlistIcon;
		ImageView moreButton;
		ImageView favIcon;
		RelativeLayout playlistIconContainer;
		MaterialRippleRelativeLayout songMainLayout;
		MaterialRippleRelativeLayout moreAltContainer;

		public ViewHolder(View convertView) {
			super(convertView);
			// Find by ID the controls
			songMainLayout = (MaterialRippleRelativeLayout) convertView.findViewById(R.id.song_rl);
			playlistIconContainer = (RelativeLayout) convertView.findViewById(R.id.list_icon_container);
			playlistIcon = (ImageView) convertView.findViewById(R.id.list_icon);
			favIcon = (ImageView) convertView.findViewById(R.id.fav_icon);
			playlistName = (TextView) convertView.findViewById(R.id.playListName);
			playListCount = (TextView) convertView.findViewById(R.id.playListCount);
			playlistTag = (TextView) convertView.findViewById(R.id.list_tag);
			moreAltContainer = (MaterialRippleRelativeLayout) convertView.findViewById(R.id.more_alt_container);
			moreButton = (ImageView) convertView.findViewById(R.id.more_alt);

			if(inPickerMode){
				moreAltContainer.setVisibility(View.INVISIBLE);
			}
		}
	}
}
