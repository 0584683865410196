/*
 * Shows media folders as rows with a check box so the user can pick folders. Each MediaFolder
 * carries its own selected flag: binding copies the flag to the check box, the check box handler
 * copies it back, and getSelectedDirectories and getSelectedDirectoriesPaths read the flags. A
 * list of paths, selectedDirectories, and an optional parent path are kept alongside and trimmed
 * as folders are unchecked or cleared. As in the plain folder adapter, the view type equals the
 * position, so each holder's handlers capture a fixed position.
 */
package view.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.MediaFolder;

import view.containers.MaterialRippleRelativeLayout;

public class FoldersListSelectableAdapter extends RecyclerView.Adapter<FoldersListSelectableAdapter.ViewHolder> {
    private static String TAG = FoldersListSelectableAdapter.class.getName();
    /**
     * Starts empty or is set by setSelectedDirectories; this class only removes entries from it,
     * and the folders' flags, not this list, decide what the getters return.
     */
    private ArrayList<String> selectedDirectories;
    private OnAdapterItemClickListener listener;
    /**
     * When non-null, stands for the whole list being selected at once; unchecking any row or
     * clearing drops it.
     */
    private String parentPathSelected;
    private Context context;
    private LinkedList<MediaFolder> directoryList;

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * With a non-null parent path every folder starts selected.
     */
    public FoldersListSelectableAdapter(final Context context, OnAdapterItemClickListener listener, final LinkedList<MediaFolder> listSong, final String parentPathSelected) {
        this.context = context;
        this.directoryList = listSong;
        this.listener = listener;
        this.parentPathSelected = parentPathSelected;
        this.selectedDirectories = new ArrayList<>();
        if (parentPathSelected != null) {
            selectAllDirectories();
        }
    }


    /**
     * Leaves the parent path null and every folder's selected flag as it already is.
     */
    public FoldersListSelectableAdapter(final Context context, OnAdapterItemClickListener listener, final LinkedList<MediaFolder> listSong) {
        this.context = context;
        this.directoryList = listSong;
        this.listener = listener;
        this.selectedDirectories = new ArrayList<>();
    }

    /**
     * Removes the parent path and each listed folder's path from selectedDirectories, then
     * unselects every folder and redraws. A list given to setSelectedDirectories is the same
     * object, so it shrinks in place.
     */
    public void clearSelectedDirectories() {
        selectedDirectories.remove(parentPathSelected);
        parentPathSelected = null;
        for (MediaFolder folder : directoryList) {
            selectedDirectories.remove(folder.toFile().getPath());
            folder.setSelected(false);
        }

        notifyDataSetChanged();
    }

    public MediaFolder getItem(final int position) {
        return directoryList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int i) {
        View view0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_list_selectable, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view0);

        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d(TAG, "Clicked on - " + getItem(i).toFile().getPath());
                // With the directory_folders setting off, tapping a row toggles its check box:
                // performClick flips the check state and runs the check box handler below. With it
                // on, the tap goes to the listener as an item click.
                if (!MusicService.localDataBase.getBoolean("directory_folders")) {
                    viewHolder.selected.performClick();
                } else {
                    if (listener != null) {
                        listener.onItemClick(FoldersListSelectableAdapter.this, i, getItem(i));
                    }
                }
            }
        });

        viewHolder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's new state is copied into the folder first, so the selected getters
                // already see it when the listener runs.
                getItem(i).setSelected(viewHolder.selected.isChecked());
                if (!viewHolder.selected.isChecked()) {
                    selectedDirectories.remove(getItem(i).toFile().getPath());
                    // Unchecking any one row cancels a whole-parent selection, so the parent path
                    // is removed and forgotten.
                    if (parentPathSelected != null) {
                        selectedDirectories.remove(parentPathSelected);
                        parentPathSelected = null;
                    }
                }
                // Every toggle, checked or unchecked, is reported as onItemLongClick with a null
                // item, so the listener learns of the change but is given no folder.
                listener.onItemLongClick(FoldersListSelectableAdapter.this, i, null);
            }
        });


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        try {
            holder.txtTitle.setText(directoryList.get(i).toFile().getName());
            holder.fileCount.setText("Files: " + directoryList.get(i).getCount());

            if (getItem(i).isSelected()) {
                Log.d(TAG, "Selected - " + getItem(i).toFile().getPath());
            }

            // setChecked does not fire the click listener, so rebinding cannot loop back into the
            // selection handler.
            holder.selected.setChecked(getItem(i).isSelected());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets the flag on every folder but leaves selectedDirectories unchanged.
     */
    public void selectAllDirectories() {
        for (MediaFolder folder : directoryList) {
            folder.setSelected(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return directoryList.size();
    }

    /**
     * Built from the folders' flags, so it reflects check box changes; null entries are skipped.
     */
    public ArrayList<String> getSelectedDirectoriesPaths() {
        ArrayList<String> folderPaths = new ArrayList<>();
        for (MediaFolder folder : directoryList) {
            if (folder != null && folder.isSelected()) {
                folderPaths.add(folder.toFile().getPath());
            }
        }
        Log.d(TAG, "Selected Folders To Filter: " + folderPaths.size());

        return folderPaths;
    }

    public ArrayList<MediaFolder> getSelectedDirectories() {
        ArrayList<MediaFolder> folderPaths = new ArrayList<>();
        for (MediaFolder folder : directoryList) {
            if (folder != null && folder.isSelected()) {
                folderPaths.add(folder);
            }
        }
        Log.d(TAG, "Selected Folders To Filter: " + folderPaths.size());

        return folderPaths;
    }

    /**
     * A null list is ignored and the current state kept. Otherwise the list becomes
     * selectedDirectories and each folder is selected if its path equals any entry. For paths [A,
     * B], folder A matches on A and is added to selectedFolders, so the miss on B does not
     * unselect it; folder C misses both and ends unselected. An empty list unselects every folder.
     */
    public void setSelectedDirectories(ArrayList<String> selectedDirs) {
        if (selectedDirs == null) {
            return;
        }
        this.selectedDirectories = selectedDirs;
        LinkedList<MediaFolder> selectedFolders = new LinkedList<>();
        for (MediaFolder folder : directoryList) {
            if (selectedDirs != null && !selectedDirs.isEmpty()) {
                for (String path : selectedDirs) {
                    Log.d(TAG, "Selected Folder To Filter From Load: " + path);
                    if (folder != null && path.equals(folder.toFile().getPath())) {
                        folder.setSelected(true);
                        selectedFolders.add(folder);
                        Log.d(TAG, "Folder To Filter: " + folder.toFile().getPath());
                    } else if (!selectedFolders.contains(folder)) {
                        folder.setSelected(false);
                    }
                }
            } else {
                folder.setSelected(false);
            }
        }
        notifyDataSetChanged();
        Log.d(TAG, "Selected Folders To Filter From Load: " + selectedDirs.size());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        MaterialRippleRelativeLayout mainLayout;
        AppCompatTextView txtTitle;
        AppCompatTextView fileCount;
        AppCompatCheckBox selected;

        public ViewHolder(final View convertView) {
            super(convertView);
            mainLayout = convertView.findViewById(R.id.song_rl);
            selected = convertView.findViewById(R.id.selected);
            txtTitle = convertView.findViewById(R.id.folder_name);
            fileCount = convertView.findViewById(R.id.fileCount);

            // The check box tint follows the theme setting read at creation: 0 uses the light
            // system color, any other value the dark one.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                //light
                CompoundButtonCompat.setButtonTintList(selected,
                        ContextCompat.getColorStateList(getContext(), android.R.color.background_light));
            } else {

                //dark
                CompoundButtonCompat.setButtonTintList(selected,
                        ContextCompat.getColorStateList(getContext(), android.R.color.background_dark));
            }
        }
    }
}
