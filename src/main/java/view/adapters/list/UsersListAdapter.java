/*
 * A RecyclerView adapter that shows users as a name and a circular image loaded with Glide. Clicks
 * report the adapter, the position and the user to an optional OnAdapterItemClickListener.
 * getItemViewType returns the position itself, and onCreateViewHolder gets that value as its
 * viewType and builds the click handler around it. So each holder belongs to one position, and its
 * clicks report that position.
 */
package view.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.User;

import view.containers.MaterialRippleRelativeLayout;

public class UsersListAdapter extends RecyclerView.Adapter<UsersListAdapter.ViewHolder> {

    private static String TAG = UsersListAdapter.class.getName();
    private Context context;
    private LinkedList<User> users;
    private OnAdapterItemClickListener listener;

    public UsersListAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<User> users) {
        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Making every position its own type means holders are never shared between rows, so the
     * position captured in onCreateViewHolder's click listener always matches the row it serves.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.name.setText(getItem(position).getName());

            // Glide crops the image to a circle and shows fade_on when the load fails. Any
            // exception is printed, which leaves the row partly bound.
            Glide.with(context).load(getItem(position).getImage())
                    .error(R.drawable.fade_on)
                    .transform(new CircleCrop())
                    .into(holder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_list, parent, false);
        ViewHolder holder = new ViewHolder(v);

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read from the list when the click happens, not when the holder was
                // created.
                Log.d(TAG, "Clicked on - " + getItem(position).getName());

                // A null listener is allowed; the click is then only logged.
                if(listener != null) {
                    listener.onItemClick(UsersListAdapter.this, position, getItem(position));
                }
            }
        });

        return holder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView name;
        ImageView image;
        MaterialRippleRelativeLayout mainLayout;

        public ViewHolder(View convertView) {
            super(convertView);

            mainLayout = convertView.findViewById(R.id.user_rl);
            name = convertView.findViewById(R.id.name);
            image = convertView.findViewById(com.bumptech.glide.R.id.image);
        }
    }
}
