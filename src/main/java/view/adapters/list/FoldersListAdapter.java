/*
 * Shows a list of media folders in a RecyclerView. Each row has the folder name, its item count
 * and a folder icon, which is tinted with the primary color when the song selected for playback
 * sits inside that folder. getItemViewType returns the position, so every position gets its own
 * view type. That lets onCreateViewHolder receive the position as its type argument, and the click
 * handlers it wires capture that position once. Taps reach the OnAdapterItemClickListener as
 * onItemClick, while long presses and the more button both reach it as onItemLongClick with the
 * folder.
 */
package view.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;
import managers.data.StorageHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.MediaFolder;

import view.containers.MaterialRippleRelativeLayout;

public class FoldersListAdapter extends RecyclerView.Adapter<FoldersListAdapter.ViewHolder> {
    private static String TAG = FoldersListAdapter.class.getName();
    /**
     * May be null; every handler checks it before calling, so with no listener the rows do nothing
     * when touched.
     */
    private OnAdapterItemClickListener listener;
    private Context context;
    /**
     * The caller's list object itself is kept, not a copy, so getItem, getItemCount and binding
     * all index into that same list.
     */
    private LinkedList<MediaFolder> directoryList;

    /**
     * Returning the position makes each row its own view type, which is what lets
     * onCreateViewHolder treat its int argument as a position; a holder made for one position is
     * never reused for another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public FoldersListAdapter(final Context context, OnAdapterItemClickListener listener, final LinkedList<MediaFolder> listSong) {
        this.context = context;
        this.directoryList = listSong;
        this.listener = listener;
    }

    public MediaFolder getItem(final int position) {
        return directoryList.get(position);
    }

    /**
     * The int argument is the view type, which equals the position here; the listeners below
     * capture it, so a row's handlers always refer to the folder at the position the row was
     * created for.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int i) {
        View view0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_list, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view0);

        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d(TAG, "Clicked on - " + getItem(i).toFile().getPath());
                if (listener != null) {
                    listener.onItemClick(FoldersListAdapter.this, i, getItem(i));
                }
            }
        });

        viewHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (listener != null) {
                    listener.onItemLongClick(FoldersListAdapter.this, i, getItem(i));
                }
                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
        });

        // The more button raises the same long-click callback as a long press on the row, so both
        // lead to the same handling in the listener.
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onItemLongClick(FoldersListAdapter.this, i, getItem(i));
                }
            }
        });


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        // Any exception while binding is printed and swallowed, so the row may be left partly
        // filled.
        try {

            holder.txtTitle.setText(directoryList.get(i).toFile().getName());
            holder.fileCount.setText(directoryList.get(i).getCount() + " " + getContext().getString(R.string.file_menu_header));

            // The icon is tinted only when the playing song's path lies inside this folder.
            if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getPath().startsWith(directoryList.get(i).toFile().getPath() + File.separator)) {
                // The trailing separator in the test keeps a sibling with a longer name from
                // matching: a song at /music/rock2/a.mp3 does not start with /music/rock/, so the
                // folder /music/rock stays untinted.
                holder.folderIcon.setColorFilter(Constants.primaryColor);
            } else {
                // A transparent filter replaces any tint left from an earlier bind, so the folder
                // loses its color once the selected song is elsewhere.
                holder.folderIcon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Context getContext() {
        return context;
    }


    @Override
    public int getItemCount() {
        return directoryList.size();
    }

    /**
     * Inner class, so getContext() in its constructor reads the adapter's context, which the
     * adapter constructor has already set.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        MaterialRippleRelativeLayout mainLayout;
        AppCompatTextView txtTitle;
        AppCompatTextView fileCount;
        ImageView folderIcon;
        ImageView moreButton;

        public ViewHolder(View convertView) {
            super(convertView);
            mainLayout = convertView.findViewById(R.id.song_rl);
            txtTitle = convertView.findViewById(R.id.folder_name);
            fileCount = convertView.findViewById(R.id.fileCount);
            folderIcon = convertView.findViewById(R.id.folder_icon);
            moreButton = (ImageView) convertView.findViewById(R.id.more_alt);

            // The theme setting is read once when the holder is made: 0 takes the light branch and
            // any other value the dark one, so existing holders keep their colors after a theme
            // change.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                //light
                moreButton.setImageResource(R.drawable.ic_more);
                txtTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                fileCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                //dark
                moreButton.setImageResource(R.drawable.ic_more_black);
                txtTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                fileCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        }
    }

    /**
     * Splits the folder's stored count into sub-folders and audio files: it counts regular files
     * directly inside the folder whose extension checkIfAudio accepts, and treats the rest of
     * getCount() as directories. A count of 12 with 5 audio files gives 7 directories and 5 files.
     */
    private void setFolderCountText(FoldersListAdapter.ViewHolder holder, int position) {
        File file = getItem(position).toFile();
        if (file.exists() && file.isDirectory()) {
            int countDirectories = getItem(position).getCount();
            int countFiles = 0;
            // listFiles returns null when the folder can't be listed; the file count then stays 0
            // and the whole stored count is shown as directories.
            File[] directoryFiles = file.listFiles();
            if (directoryFiles != null) {
                for (File resultFile : directoryFiles) {
                    if (resultFile.isFile()) {
                        String extension = StorageHelper.getExtension(resultFile.getName());
                        if (StreamingPlaylistsManager.checkIfAudio(extension)) {
                            countFiles++;
                        }
                    }
                }
            }
            countDirectories = countDirectories - countFiles;

            holder.fileCount.setText(countDirectories + " " + getContext().getString(R.string.directories) + ", " + countFiles + " " + getContext().getString(R.string.files));
        } else {
            // A path that is missing or is not a directory shows zero for both figures.
            holder.fileCount.setText("0 " + getContext().getString(R.string.directories) + ", 0 " + getContext().getString(R.string.files));
        }

    }
}
