/*
 * Shows genres as song-style tiles, each with its name and a song count, by reusing the grid
 * adapter's tile layout and holder. The base adapter gets an empty string list, while the genres
 * are kept in their own list, which getSimpleItem, getSectionText and onBindViewHolder all index
 * by position. onCreateViewHolder sizes each new tile through decideDimensions. onBindViewHolder
 * then lets the base class bind first and overwrites the text, count and click handlers. Taps go
 * to onItemClick, while long presses and the alternate more button both go to onItemLongClick with
 * the Genre.
 */
package view.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.Genre;
import objects.Song;

public class GenreGridAdapter extends AdvancedGridAdapter {

	@SuppressWarnings("CanBeFinal")
	public GenreGridAdapter(Context context, OnAdapterItemClickListener listener, int mResource, LinkedList<Genre> objects) {
		// Rows come from the genres list rather than the list handed to the base adapter; this
		// constructor always uses the full-size layout, and the other one lets callers choose the
		// compact mini layout.
		super(context, listener, new LinkedList<String>());
		mini = false;
		genres = objects;
	}

	@SuppressWarnings("unused")
	public GenreGridAdapter(Context context, OnAdapterItemClickListener listener, int mResource, LinkedList<Genre> objects, boolean mini) {
		super(context, listener, new LinkedList<String>());
		this.mini = mini;
		genres = objects;
	}


	/**
	 * Always true here, so in decideDimensions mini tiles take the fixed-size branch rather than
	 * the narrow grid-tile branch.
	 */
	@Override
	public boolean showAsList() {
		return true;
	}

	@Override
	public void decideDimensions(View view, int position) {
		// Mini tiles get fixed sizes from dimension resources; normal tiles fill the row width
		// with wrapped height and zero margins and padding, so they stack as a flat list.
		if (mini) {
			if(! showAsList()) {
				RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
				layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
				layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.button_onmiddle_size);
				view.setLayoutParams(layoutParams);
			}else {
				RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
				layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.alert_button_height);
				layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.large_icon_hight);
				view.setLayoutParams(layoutParams);
			}
		}else{
			RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
			layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
			layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
			layoutParams.bottomMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			view.setLayoutParams(layoutParams);
			view.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public void setOneTimeViewAlbumCover(ImageView viewById, Song songItem) {
		// Genres have no cover art, so the image slot is hidden instead of loaded.
		viewById.setVisibility(View.GONE);
	}

	@Override
	public String getSectionText(int position) {
		// The index letter is the first character of the genre name, for example Rock gives R; an
		// empty or null name throws, which is caught and yields an empty label.
		try {
			return getSimpleItem(position).getName().substring(0, 1);
		}catch (Exception ex){
			ex.printStackTrace();
			return "";
		}
	}

	public Genre getSimpleItem(int position) {
		return genres.get(position);
	}


	@Override
	public void onBindViewHolder(final AdvancedGridAdapter.ViewHolder holder, final int position) {
		try {
			// Base binding runs first so the genre values set below override whatever it put on
			// the shared holder.
			super.onBindViewHolder(holder, position);

			holder.moreButtonAltContainer.setVisibility(View.GONE);
			holder.songText.setText(getSimpleItem(position).getName());

			// The count is hidden in mini mode but its text is still filled in.
			holder.count.setVisibility(! mini ? View.VISIBLE : View.GONE);
			int songCount = getSimpleItem(position).getCount();
			// Singular only when the count is not above 1: 1 gives "1 song", 0 gives "0 song", 12
			// gives "12 songs".
			holder.count.setText("" + songCount + (songCount > 1? (" " + "songs"): (" " + "song")));
			holder.count.setTextColor(Constants.primaryColor);

			// Handlers capture the position from this bind, so a click reports the row as it was
			// when last bound.
			holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(GenreGridAdapter.this, position, getSimpleItem(position));
					}
				}
			});
			holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						listener.onItemLongClick(GenreGridAdapter.this, position, getSimpleItem(position));
					}
					return true;
				}
			});
			// The more button takes the same onItemLongClick path as a long press, with the same
			// Genre.
			holder.moreButtonAlt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemLongClick(GenreGridAdapter.this, position, getSimpleItem(position));
					}
				}
			});
		} catch (Exception e) {
			// Any failure while binding is printed, and the row keeps whatever had been set before
			// the failure.
			e.printStackTrace();
		}
	}

	@Override
	public AdvancedGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		// The int RecyclerView passes here is the view type; it is forwarded unchanged to
		// decideDimensions and the holder.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_tile, parent, false);
		decideDimensions(v, position);
		return new AdvancedGridAdapter.ViewHolder(v, position);
	}


}
