/*
 * Shows a row of text filters and keeps one of them selected by index, drawing it in the primary
 * colour and bold while the others are light and normal. A tap first stores the new index through
 * setSelectedFilter, which rebinds every row. It then passes the position and filter text to the
 * listener's onItemClick, so the listener can already read the new selection.
 */
package view.adapters.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.List;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

public class RadioFilterAdapter extends RecyclerView.Adapter<RadioFilterAdapter.ViewHolder> {
	private final static String TAG = RadioFilterAdapter.class.getName();
	private Context context;
	private List<String> filterList;
	private OnAdapterItemClickListener listener;
	/**
	 * Starts at 0, so the first filter is highlighted before any selection is made; -1 means none
	 * is selected.
	 */
	private int selected;


	public RadioFilterAdapter(Context context, OnAdapterItemClickListener listener, List<String> filterList ) {
		this.context = context;
		this.filterList = filterList;
		this.listener = listener;
	}


	public Context getContext() {
		return context;
	}

	@Override
	public int getItemCount() {
		return filterList.size();
	}

	public String getSelectedFilter() {
		// A negative index, such as the -1 that indexOf returns for an unknown name, yields an
		// empty string.
		return selected < 0? "" : filterList.get(selected);
	}

	public int getSelectedFilterPosition() {
		return selected;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		try {
			holder.radioFilterTitle.setText("" + filterList.get(position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Log.d(TAG, "Clicked on Filter");
					// The selection is updated before the listener runs, so getSelectedFilter
					// returns the tapped filter inside onItemClick.
					setSelectedFilter(position);
					if (listener != null) {
						listener.onItemClick(RadioFilterAdapter.this, position, filterList.get(position));
					}
				}
			});
			// Both branches set colour and typeface because a recycled row may still carry the
			// highlight.
			if(selected == position){
				Log.d(TAG, "selected: " + filterList.get(position));
				holder.radioFilterTitle.setTextColor(Constants.primaryColor);
				holder.radioFilterTitle.setTypeface(null, Typeface.BOLD);
			}else{
				holder.radioFilterTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
				holder.radioFilterTitle.setTypeface(null, Typeface.NORMAL);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radio_filter_tile, parent, false);
		return new ViewHolder(v);
	}

	public void setSelectedFilter(int selected) {
		this.selected = selected;
		// Rebinds all rows, so the old highlight is cleared in the same pass that draws the new
		// one.
		notifyDataSetChanged();
	}

	public void setSelectedFilter(String selected) {
		try {
			// An unknown name gives -1, which clears every highlight and makes getSelectedFilter
			// return an empty string.
			setSelectedFilter(filterList.indexOf(selected));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		AppCompatTextView radioFilterTitle;


		public ViewHolder(View convertView) {
			super(convertView);
			// Find by ID the controls
			radioFilterTitle = (AppCompatTextView) convertView.findViewById(R.id.radio_filter_title);
		}
	}
}
