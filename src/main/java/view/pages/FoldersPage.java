/*
 * A browsing page that lists the audio folders and song files under the current folder and plays,
 * edits or deletes them. loadLists reads the folder on a pool thread and posts the result back to
 * the view thread. finishDirectoryLoading stores the lists, and setAdapters builds the merged list
 * and can call onBackPressed when the folder is empty. Navigation state lives in shared Constants
 * fields: currentFolder, isInSD and the two root paths. The persisted keys "is_in_sd",
 * "directory_folders" and "last_folder_path" carry the chosen storage, display mode and location
 * across restarts.
 */
package view.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.ImagesHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

import objects.Constants;
import objects.MediaFolder;
import objects.Song;

import view.adapters.list.FilesListAdapter;
import view.adapters.list.FoldersListAdapter;
import view.containers.RecyclerContainer;

/**
 * Views are bound in init(), which must run before any method touching pathIndicator, back or the
 * storage buttons; otherwise those calls fail inside their try blocks or throw.
 */
public class FoldersPage extends BasePage {

    private final static String TAG = FoldersPage.class.getCanonicalName();

    public FilesListAdapter filesAdapter;
    public FoldersListAdapter directoriesAdapter;
    public RecyclerViewMergeAdapter mergeAdapter;

    /**
     * Child folders of the current folder, sorted by name in finishDirectoryLoading; positions in
     * this list are the click positions used by onItemClick.
     */
    public LinkedList<MediaFolder> localDirectoryList;
    /**
     * Song ids, not paths: each element is passed to ArrayHelper.getSongFromId and is also handed
     * to MusicService as the queue.
     */
    public LinkedList<String> localSongsList;
    public RecyclerContainer filesRecycler;
    public LinearLayout back;
    /**
     * Static, so the saved scroll position is shared by every instance and outlives this view;
     * saveState overwrites it and restoreState reads it after each adapter rebuild.
     */
    public static Bundle backupBundleRecyclerViewState;
    private TextView pathIndicator, externalButton, internalButton;
    private SwitchCompat foldersDirectory;
    /**
     * Read and cleared in setAdapters, where a true value opens the add-to-playlist dialog once
     * for the loaded songs.
     */
    private boolean addFolderToPlaylist = false;
    /**
     * Set by canGoBack to the path of the folder being left, so setAdapters can scroll the parent
     * listing back to that child.
     */
    private String lastDirectory = "";

    public FoldersPage(Context context) {
        super(context);
    }

    public FoldersPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoldersPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns false at the internal or SD root, true otherwise, and records lastDirectory as a
     * side effect. A null currentFolder throws at the substring call and ends in the catch,
     * returning false.
     */
    private boolean canGoBack() {
        try {
            if (Constants.currentFolder != null &&
                    Constants.currentFolder.getPath().equals(Constants.mostParentPath.getPath())) {
                return false;
            }

            // The SD check runs only when an SD root exists; without one, only the internal root
            // stops navigation.
            if ((Constants.mostParentSDPath != null) && (Constants.currentFolder != null
                    && Constants.currentFolder.getPath().equals(Constants.mostParentSDPath.getPath()))) {
                return false;
            }

            // For an absolute path indexOf("/") is 0, so the whole path is kept, e.g. "/a/b" stays
            // "/a/b". setAdapters then matches it with endsWith against the parent's children.
            lastDirectory = Constants.currentFolder.getPath().substring(Constants.currentFolder.getPath().indexOf("/"));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Leaves directoriesAdapter null for an empty or null list, so callers add it to the merge
     * adapter only when non-null.
     */
    private void setDirectoryAdapter() {
        directoriesAdapter = null;

        if (localDirectoryList != null && !localDirectoryList.isEmpty()) {
            directoriesAdapter = new FoldersListAdapter(getContext(), this, localDirectoryList);
        }
    }

    /**
     * The dimmed button (alpha 0.5) marks the storage currently shown; the path label is dimmed
     * only in internal mode.
     */
    private void setExternalUI() {
        Log.d(TAG, "setExternal");
        externalButton.setAlpha(0.5f);
        internalButton.setAlpha(1f);
        pathIndicator.setAlpha(1f);
    }

    private void setInternalUI() {
        Log.d(TAG, "setInternal");
        externalButton.setAlpha(1f);
        internalButton.setAlpha(0.5f);
        pathIndicator.setAlpha(0.5f);
    }

    /**
     * Plays the first song of the loaded folder after a "play folder" request. It acts only when
     * the folders page is active and Constants.autoPlay is set, and it returns true when it
     * consumed that flag.
     */
    @Override
    public boolean autoPlay() {
        if (Constants.whichFragment != Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
            return false;
        }

        // The flag is cleared first so a later reload of the same folder does not start playback
        // again.
        if (Constants.autoPlay) {
            Constants.autoPlay = false;
            MusicService.currentSongsList = localSongsList;
            MusicService.playingSongsList = MusicService.currentSongsList;
            ArrayHelper.handleShuffleArray(getContext());

            // Skips restarting playback when the first song is already the selected song; with no
            // selection it always plays the first one. An empty localSongsList throws at get(0).
            if (Constants.selectedSongToPlay != null &&
                    !localSongsList.get(0).equals(Constants.selectedSongToPlay.getId())) {

                MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(
                        localSongsList.get(0)), false);
            } else if (Constants.selectedSongToPlay == null) {
                MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(
                        localSongsList.get(0)), false);
            }

            return true;
        }

        return false;
    }

    /**
     * Callback entry used when another component delivers a loaded folder; only LOADED_FILES with
     * a non-null File is handled. It rebuilds adapters from the lists already held, without
     * re-reading the folder.
     */
    @Override
    public void continueLoad(int from, Object object) {
        if (from == Constants.TYPE_CALLBACK.LOADED_FILES.getValue()) {
            if (object != null) {
                Constants.currentFolder = (File) object;

                Log.d(TAG, "Path to Load - " + Constants.currentFolder.getPath());

                pathIndicator.setText((Constants.isInSD ? getStringByVersion(R.string.sd) : getStringByVersion(R.string.internal)) +
                        " :" + Constants.currentFolder.toString());

                setAdapters();
            }
        }
    }

    /**
     * Long-press menu whose items depend on the target. A file gets play, edit metadata, add to
     * playlist, ringtone and delete (positions 0 to 4). A folder gets open, play folder and add to
     * playlist (0 to 2). The switch below branches on both the index and file.isDirectory() to
     * tell the two menus apart.
     */
    public void createSpecialDialog(final Song song, final File file, final int position) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getContext(), R.layout.item_simple_text);

        // For folders, song is null, so every song-only branch must stay behind a
        // !file.isDirectory() check.
        if (!file.isDirectory()) {
            arrayAdapter.add(getStringByVersion(R.string.play_song));
            arrayAdapter.add(getStringByVersion(R.string.meta_edit));
            arrayAdapter.add(getStringByVersion(R.string.add_folder_to_playlist));
            arrayAdapter.add(getStringByVersion(R.string.song_ringtone));
            arrayAdapter.add(getStringByVersion(R.string.delete_song));
        } else {
            arrayAdapter.add(getStringByVersion(R.string.open_foler));
            arrayAdapter.add(getStringByVersion(R.string.play_folder));
            arrayAdapter.add(getStringByVersion(R.string.add_folder_to_playlist));
        }

        // The dialog title uses the file or folder name; the header colour follows the theme's
        // primary colour.
        new LovelyChoiceDialog(getContext(), AlertHelper.getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setTopTitle(file.getName() + ":")
                .setCancelable(true)
                .setItems(arrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int pos, String item) {
                        try {
                            // Any failure inside an action is caught and printed, so a bad
                            // selection only closes the dialog.
                            switch (pos) {
                                case 0: {
                                    if (file.isDirectory()) {
                                        Constants.currentFolder = file;
                                        loadLists();
                                    } else {
                                        MusicService.currentSongsList = localSongsList;
                                        MusicService.playingSongsList = MusicService.currentSongsList;
                                        ArrayHelper.handleShuffleArray(getContext());
                                        MediaActionHelper.playSong(getContext(), song, false);
                                    }
                                    break;
                                }
                                // Play folder: setting Constants.autoPlay before loadLists makes
                                // setAdapters call autoPlay() once the new folder's lists arrive,
                                // starting its first song.
                                case 1: {
                                    if (file.isDirectory() || getContext() == null) {
                                        Constants.autoPlay = true;
                                        Constants.currentFolder = file;
                                        loadLists();
                                    } else {
                                        ((Main) getContext()).continueLoad(
                                                Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
                                    }
                                    break;
                                }
                                // For a folder, the song ids are collected off the view thread,
                                // since the query walks the folder; index 1 of the query result
                                // holds the ids. The dialog is then posted back to the view
                                // thread.
                                case 2: {
                                    if (!file.isDirectory()) {
                                        LinkedList<String> playlistSong = new LinkedList<>();
                                        playlistSong.add(song.getId());

                                        AlertHelper.showInsertSongsToPlayList(
                                                getContext(), playlistSong);
                                    } else {
                                        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    final LinkedList<String> songs = (LinkedList<String>)
                                                            SongsQueryManager.getAllSongsInSpecificFolder(
                                                                    getContext(), file,
                                                                    false,
                                                                    Constants.isInSD).get(1);

                                                    post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                AlertHelper.showInsertSongsToPlayList(
                                                                        getContext(), songs);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    break;
                                }
                                // Only reachable for files, since the folder menu has three items;
                                // the ringtone request needs the hosting activity found by
                                // scanForActivity.
                                case 3: {
                                    StorageHelper.requestSettingsPermissionCode(song, scanForActivity(getContext()));
                                    break;
                                }
                                // The adapter and position are passed so the deletion can update
                                // the list after confirmation; the context is assumed to be Main.
                                case 4: {
                                    AlertHelper.deleteSongConfirm(new WeakReference<>(
                                            (Main) getContext()), position, song, filesAdapter);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * Unpacks lists delivered through an Intent and hands them to the list-based overload;
     * currentFolder must already be set. A missing extra or wrong type ends in the catch, leaving
     * the page unchanged.
     */
    public void finishDirectoryLoading(Intent intent) {
        try {
            Log.d(TAG, "Path to Load - " + Constants.currentFolder.getPath());

            pathIndicator.setText((Constants.isInSD ? getStringByVersion(R.string.sd) : getStringByVersion(R.string.internal)) +
                    " :" + Constants.currentFolder.toString());

            // The "second_array" extra carries MediaFolder objects and "array" carries strings;
            // they arrive as the first and second arguments of the overload respectively.
            LinkedList<MediaFolder> files = (LinkedList<MediaFolder>)
                    intent.getSerializableExtra("inner_async_callback_second_array");

            LinkedList<String> folders =
                    new LinkedList<>(intent.getStringArrayListExtra("inner_async_callback_array"));

            finishDirectoryLoading(files, folders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first argument becomes the directory list and the second the song-id list. Both are
     * copied before storing, so later changes to the caller's lists do not reach the page.
     */
    public void finishDirectoryLoading(LinkedList<MediaFolder> files, LinkedList<String> folders) {
        try {
            pathIndicator.setText((Constants.isInSD ? getStringByVersion(R.string.sd) : getStringByVersion(R.string.internal)) +
                    " :" + Constants.currentFolder.toString());

            LinkedList<String> tempFolders = new LinkedList<>(folders);
            LinkedList<MediaFolder> tempFiles = new LinkedList<>(files);

            Log.d(TAG, "finishDirectoryLoading - Files - " + tempFolders.size());
            Log.d(TAG, "finishDirectoryLoading - Directories - " + tempFiles.size());

            // Because of the copies, localSongsList is never null here; an empty folder reaches
            // setAdapters with two empty lists, which sends it back up.
            localSongsList = new LinkedList<>(tempFolders);
            localDirectoryList = new LinkedList<>(tempFiles);

            // Directories are sorted by name here, while songs are sorted later in
            // setFilesAdapter.
            localDirectoryList = ArrayHelper.sortFolderList(localDirectoryList, "name");

            if (localSongsList != null || localDirectoryList != null) {
                setAdapters();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, binds views and wires the storage, back and mode controls. Colours are
     * applied before listeners so the first frame already uses the primary colour.
     */
    @Override
    public void init() {
        inflate(getContext(), R.layout.fragment_file_selection, this);

        // The recycler container is looked up only once, keeping an existing reference if init
        // runs again.
        if (filesRecycler == null) {
            filesRecycler = findViewById(R.id.directories);
        }

        pathIndicator = findViewById(R.id.folder_path);
        back = findViewById(R.id.back);
        externalButton = findViewById(R.id.external_button);
        internalButton = findViewById(R.id.internal_button);
        foldersDirectory = findViewById(R.id.directory_folders);

        setFoldersOrDirectoriesColor();

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scanForActivity(getContext()).onBackPressed();
            }
        });

        externalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an SD root, a tap on the SD button falls through to the internal button,
                // so the page never points at a missing root.
                if (Constants.mostParentSDPath == null) {
                    internalButton.performClick();
                    return;
                }

                Constants.isInSD = true;
                // The choice is persisted so restartViews reapplies the same storage UI after a
                // restart.
                MusicService.localDataBase.putBoolean("is_in_sd", true);
                setExternalUI();
                Constants.currentFolder = Constants.mostParentSDPath;
                loadLists();
            }
        });

        // Switching storage always restarts at that storage's root rather than a remembered
        // subfolder.
        internalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.isInSD = false;
                MusicService.localDataBase.putBoolean("is_in_sd", false);
                setInternalUI();
                Constants.currentFolder = Constants.mostParentPath;
                loadLists();
            }
        });

        // The switch picks the display mode. When on, folders and songs are shown together and
        // back moves to the parent folder. When off, one list is shown, and back returns to the
        // storage root.
        foldersDirectory.setChecked(MusicService.localDataBase.getBoolean("directory_folders"));

        foldersDirectory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (foldersDirectory.isChecked()) {
                        Log.d(TAG, "Folders Directory ON");
                    } else {
                        Log.d(TAG, "Folders Directory OFF");
                    }

                    // The mode is persisted before reloading because setAdapters and onBackPressed
                    // read it from storage, not from the switch.
                    MusicService.localDataBase.putBoolean(
                            "directory_folders", foldersDirectory.isChecked());
                    loadLists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing without a current folder. Otherwise it queries on the pool thread and posts the
     * result; only the posted part touches views.
     */
    public void loadLists() {
        Log.d(TAG, "loadLists");

        try {
            if (Constants.currentFolder != null) {
                Log.d(TAG, "Load folder - " + Constants.currentFolder.getPath());

                // Index 0 of the query result holds MediaFolder entries and index 1 the song ids;
                // the casts depend on that order.
                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final LinkedList<Object> allAudio = SongsQueryManager.getAllSongsInSpecificFolder(
                                    getContext(), Constants.currentFolder, false, Constants.isInSD);

                            final LinkedList<MediaFolder> directories = (LinkedList<MediaFolder>) allAudio.get(0);
                            final LinkedList<String> songs = (LinkedList<String>) allAudio.get(1);

                            // The posted block reads Constants.currentFolder again when it runs,
                            // so the saved path and the back-button state reflect the folder
                            // current at that moment.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The saved path lets restartViews reopen this folder when
                                        // currentFolder is null or no longer exists.
                                        MusicService.localDataBase.putString(
                                                "last_folder_path",
                                                Constants.currentFolder.getPath());

                                        finishDirectoryLoading(directories, songs);

                                        // canGoBack also sets lastDirectory here, which the next
                                        // setAdapters uses for scrolling.
                                        if (!canGoBack()) {
                                            Log.d(TAG, "cant go back next");
                                            back.setVisibility(GONE);
                                        } else {
                                            back.setVisibility(VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Log.d(TAG, "Constants.currentFolder null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when navigation was handled inside the page and false at a root or on error, so
     * the caller can apply its own back behaviour.
     */
    public boolean onBackPressed() {
        try {
            if (Constants.currentFolder != null) {
                Log.d(TAG, "currentFolder - " + Constants.currentFolder.getPath());
            }

            if (Constants.mostParentPath != null) {
                Log.d(TAG, "parent - " + Constants.mostParentPath.getPath());
            }

            if (canGoBack()) {
                // Parent-folder navigation applies only in the combined folder mode; the other
                // mode jumps back to the root listing.
                if (MusicService.localDataBase.getBoolean("directory_folders")) {
                    Log.d(TAG, "can go back in directory browser");
                    Constants.currentFolder = Constants.currentFolder.getParentFile();
                    loadLists();
                } else {
                    Log.d(TAG, "can go back to directories");
                    // Clearing the songs before the storage click lets setAdapters show the root's
                    // folder list instead of stale songs.
                    localSongsList = null;

                    if (Constants.isInSD && Constants.mostParentSDPath != null) {
                        externalButton.performClick();
                    } else {
                        internalButton.performClick();
                    }
                }

                return true;
            } else {
                Log.d(TAG, "cant go back");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Folder rows open the folder. Song rows play with the current folder's songs as the queue,
     * falling back to the first song when no usable row or song is given.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        Constants.whichFragment = Constants.TYPE_FRAGMENT.FOLDERS.getValue();

        // The folder before the click is kept so a failure can restore it and reload.
        final File tempFileToLoadOnError = Constants.currentFolder;

        try {
            if (object instanceof MediaFolder) {
                Constants.currentFolder = localDirectoryList.get(position).toFile();
                Log.d(TAG, "Position Load From Click - " + position);
                Log.d(TAG, "Path to Load From Click - " + Constants.currentFolder.getPath());
                loadLists();
            } else { // Song
                // The clicked song is used when the adapter and position are valid and a song
                // object is present, or when no song list exists. Otherwise the first id in
                // localSongsList is played.
                if (adapter != null && position != RecyclerView.NO_POSITION && (object != null || localSongsList == null)) {
                    MusicService.currentSongsList = localSongsList;
                    MusicService.playingSongsList = MusicService.currentSongsList;
                    ArrayHelper.handleShuffleArray(getContext());

                    MediaActionHelper.playSong(getContext(), (Song) object, false);
                } else {
                    MusicService.currentSongsList = localSongsList;
                    MusicService.playingSongsList = MusicService.currentSongsList;
                    ArrayHelper.handleShuffleArray(getContext());

                    MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(
                            localSongsList.get(0)), false);
                }
            }

        } catch (Exception e) {
            // Restores the previous folder and reloads, so a failed open leaves the page where it
            // was.
            e.printStackTrace();
            Constants.currentFolder = tempFileToLoadOnError;
            loadLists();
        }
    }

    /**
     * Always returns true, consuming the long press even when building the dialog fails.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            if (object instanceof MediaFolder) { // Folder
                MediaFolder folder = (MediaFolder) object;
                File file = new File(folder.toFile().getPath());
                createSpecialDialog(null, file, position);
            } else { // Song
                createSpecialDialog(((Song) object), new File(((Song) object).getPath()), position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Saves the scroll position into the static bundle so the next setAdapters can restore it.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        saveState();
    }

    @Override
    public void onResume() {
        try {
            restartViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only when needed. It reloads when the folder is gone, or when the list has no
     * adapter or shows its placeholder; a visible, filled list is kept as is.
     */
    @Override
    public void restartViews() {
        Log.d(TAG, "Folders Fragment Visible");

        try {
            // The storage selector row is hidden when there is no SD root, since both buttons
            // would lead to internal storage.
            if (Constants.mostParentSDPath == null) {
                findViewById(R.id.path_storage_ll).setVisibility(View.GONE);
            } else {
                findViewById(R.id.path_storage_ll).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Folder choice falls back in order: current folder if it exists, then the saved
            // "last_folder_path", then the internal root. The storage buttons are then restyled
            // from isInSD.
            if (Constants.currentFolder == null || !Constants.currentFolder.exists()) {
                if (MusicService.localDataBase.getString("last_folder_path") != null &&
                        MusicService.localDataBase.getString("last_folder_path").length() > 0) {

                    Log.i(TAG, "song found in folder - " + MusicService.localDataBase.getString(
                            "last_folder_path"));
                    Constants.currentFolder = new File(MusicService.localDataBase.getString(
                            "last_folder_path"));
                } else {
                    Constants.currentFolder = Constants.mostParentPath;
                }

                if (Constants.isInSD) {
                    setExternalUI();
                } else {
                    setInternalUI();
                }

                loadLists();
            } else if (recyclerContainer == null || recyclerContainer.getAdapter() == null ||
                    recyclerContainer.placeHolder.getVisibility() == View.VISIBLE) {

                loadLists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the static saved state to the recycler's layout manager; with no saved state it does
     * nothing.
     */
    public void restoreState() {
        try {
            if (backupBundleRecyclerViewState != null) {
                Log.d(TAG, "restoreState");
                Parcelable listState = backupBundleRecyclerViewState.getParcelable(Constants.KEY_RECYCLER_STATE);
                filesRecycler.recycler.getLayoutManager().onRestoreInstanceState(listState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the layout manager state, or null on failure, after replacing the shared static
     * bundle.
     */
    public Parcelable saveState() {
        try {
            Log.d(TAG, "saveState");
            backupBundleRecyclerViewState = new Bundle();
            Parcelable listState = filesRecycler.recycler.getLayoutManager().onSaveInstanceState();
            backupBundleRecyclerViewState.putParcelable(Constants.KEY_RECYCLER_STATE, listState);

            return listState;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the list for the current mode from localDirectoryList and localSongsList, then
     * restores scroll, scrolls to the folder just left, and starts auto-play or marks the selected
     * song.
     */
    public void setAdapters() {
        try {
            Log.d(TAG, "setAdapters");

            // An empty folder triggers onBackPressed, which in folder mode loads the parent and
            // reaches setAdapters again with that parent's lists.
            if (localDirectoryList != null && localDirectoryList.size() == 0 &&
                    localSongsList != null && localSongsList.size() == 0) {
                onBackPressed();
                return;
            }

            // In folder mode, folders come first and songs follow, because the directory adapter
            // is added to the merge adapter before the files adapter.
            if (MusicService.localDataBase.getBoolean("directory_folders")) {
                if (localDirectoryList != null || localSongsList != null) {
                    setDirectoryAdapter();
                    setFilesAdapter();
                    mergeAdapter = new RecyclerViewMergeAdapter();

                    if (directoriesAdapter != null) {
                        mergeAdapter.addAdapter(directoriesAdapter);
                    }

                    if (filesAdapter != null) {
                        mergeAdapter.addAdapter(filesAdapter);
                    }

                    filesRecycler.showRecycler(mergeAdapter);

                    // The add-to-playlist request is handled once and then cleared, whichever
                    // branch shows the list.
                    if (localSongsList != null && !localSongsList.isEmpty() && addFolderToPlaylist) {
                        addFolderToPlaylist = false;
                        AlertHelper.showInsertSongsToPlayList(
                                getContext(), localSongsList);
                    }
                }
            } else {
                // In the single-list mode songs win: if the folder has any, only songs are shown
                // and subfolders are hidden.
                if (localSongsList != null && !localSongsList.isEmpty()) {
                    Log.d(TAG, "setAdapters localSongsList");
                    setFilesAdapter();
                    mergeAdapter = new RecyclerViewMergeAdapter();

                    if (filesAdapter != null) {
                        mergeAdapter.addAdapter(filesAdapter);
                    }

                    filesRecycler.showRecycler(mergeAdapter);

                    if (localSongsList != null && !localSongsList.isEmpty() && addFolderToPlaylist) {
                        addFolderToPlaylist = false;
                        AlertHelper.showInsertSongsToPlayList(
                                getContext(), localSongsList);
                    }
                } else if (localDirectoryList != null) {
                    Log.d(TAG, "setAdapters localDirectoryList");
                    setDirectoryAdapter();
                    mergeAdapter = new RecyclerViewMergeAdapter();

                    if (directoriesAdapter != null) {
                        mergeAdapter.addAdapter(directoriesAdapter);
                    }

                    filesRecycler.showRecycler(mergeAdapter);

                    if (localSongsList != null && !localSongsList.isEmpty() && addFolderToPlaylist) {
                        addFolderToPlaylist = false;
                        AlertHelper.showInsertSongsToPlayList(
                                getContext(), localSongsList);
                    }
                }
            }

            // Restored after the new adapter is set, so the previous scroll position applies to
            // the rebuilt list.
            restoreState();

            // Scrolls to the first child whose path ends with lastDirectory; with no match the
            // restored position is kept.
            try {
                if (localDirectoryList != null &&
                        lastDirectory != null && lastDirectory.length() > 0) {

                    int indexOfLast = 0;

                    for (int i = 0; i < localDirectoryList.size(); i++) {
                        if (localDirectoryList.get(i).toFile().getPath().endsWith(lastDirectory)) {
                            indexOfLast = i;
                            filesRecycler.recycler.scrollToPosition(indexOfLast);
                            Log.d(TAG, "setAdapters indexOfLast: " + indexOfLast);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // selectSong runs only when autoPlay did not start playback.
            if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the songs by name and builds the files adapter. A null list becomes an empty list with
     * no adapter. While the folders page is showing, the list also becomes
     * MusicService.currentSongsList.
     */
    public void setFilesAdapter() {
        filesAdapter = null;

        if (localSongsList != null) {
            Log.d(TAG, "Files To Load - " + localSongsList.size());

            // Sorting here replaces the list reference, so the adapter and MusicService share the
            // sorted list, not the unsorted one.
            localSongsList = ArrayHelper.sortList(localSongsList, "name");

            // The context is cast to Main; hosting this page elsewhere throws ClassCastException.
            if (((Main) getContext()).isInFoldersPage()) {
                MusicService.currentSongsList = localSongsList;
            }

            filesAdapter = new FilesListAdapter(
                    getContext(), this, R.layout.item_song, localSongsList);
        } else {
            localSongsList = new LinkedList<>();

            if (((Main) getContext()).isInFoldersPage()) {
                MusicService.currentSongsList = localSongsList;
            }
        }
    }

    /**
     * The back bar uses the primary colour. The switch's parent gets a rounded drawable tinted
     * with the same colour at half alpha, e.g. alpha 255 becomes about 127.
     */
    public void setFoldersOrDirectoriesColor() {
        try {
            back.setBackgroundColor(Constants.primaryColor);

            final Drawable drawable = DrawableCompat.wrap(
                    ContextCompat.getDrawable(getContext(), R.drawable.white_bottom_rounded));

            DrawableCompat.setTint(drawable, ImagesHelper.adjustAlpha(0.5f, Constants.primaryColor));
            ((View) foldersDirectory.getParent()).setBackground(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
