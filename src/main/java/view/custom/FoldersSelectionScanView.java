/*
 * Shows a folder browser over internal and, when present, SD storage, and lets the user tick
 * folders either as the song-scan filter or as sources of songs for one playlist.
 * initFoldersSelection picks the mode and clicks the active storage tab, which resets
 * currentFolder to that storage root and calls loadLists. loadLists queries sub-folders on a
 * worker thread, then on the UI thread merges the adapters' ticks into the shared selection and
 * builds a fresh adapter seeded with it. Item clicks and onBackPressed move currentFolder down or
 * up and reload. The OK button writes the selection to the local database or fills the playlist in
 * the background, and performFinish then clears the per-session state and hides the view.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;
import managers.data.SongsQueryManager;

import objects.Constants;
import objects.MediaFolder;
import objects.PlayList;

import view.adapters.list.FoldersListSelectableAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

public class FoldersSelectionScanView extends RelativeLayout implements OnAdapterItemClickListener {

    private static String TAG = FoldersSelectionScanView.class.getName();

    private LinearLayout back;
    private TextView pathIndicator;
    private AppCompatCheckBox checkAll;
    private AppCompatCheckBox filterPlaylists;
    private RecyclerContainer internalFoldersRecycler;
    private RecyclerContainer externalFoldersRecycler;
    private TextView externalButton;
    private TextView internalButton;
    private SwitchCompat foldersDirectory;
    private LinearLayout folderFooter;
    private AppCompatButton folderCancel;
    private AppCompatButton folderAll;
    private AppCompatButton folderClearAll;
    private AppCompatButton folderOk;
    private LinearLayout folderHeader;
    private TextView folderHeaderCount;
    private TextView folderHeaderTitle;
    private TextView folderSubTitle;

    private File currentFolder;
    private FoldersListSelectableAdapter internalDirectoriesAdapter;
    private FoldersListSelectableAdapter externalDirectoriesAdapter;
    /**
     * Sorted copy of the sub-folders currently shown; adapter positions index into this list, and
     * performFinish nulls it.
     */
    private LinkedList<MediaFolder> localDirectoryList;
    /**
     * One-shot cache of an already queried sub-folder list, consumed by the next loadLists;
     * callers null it whenever the folder, tab or folder mode changes so a fresh query runs.
     */
    private LinkedList<MediaFolder> nextDirectoryList;
    /**
     * Accumulated selected paths across folders and tabs, used to seed every new adapter; in
     * scan-filter mode it starts from the stored "folders_to_scan" list.
     */
    private ArrayList<String> selectedDirectoryPaths;
    /**
     * Selected folders as objects, kept only in playlist mode, where they are the input for the
     * song query.
     */
    private LinkedList<MediaFolder> selectedDirectoryList;
    /**
     * Non-null switches the view into add-to-playlist mode; performFinish resets it to null.
     */
    private PlayList playlistToAdd;
    private String playlistName;
    /**
     * Only set by the two-argument constructor; with the other constructors it stays null and
     * performFinish's hide call fails inside its try block.
     */
    private ExtraViewContainer extraViewContainer;

    /**
     * Toggle state of the check-all box for the visible tab, reset to false on every loadLists.
     */
    private boolean allChecked;
    /**
     * True while the SD tab is shown; it outlives performFinish, so the next initFoldersSelection
     * reopens the same tab.
     */
    private boolean isInSD;
    private boolean triedOtherStorage;

    /**
     * Texts and visibility captured from the inflated layout so scan-filter mode can restore them
     * after playlist mode changed them.
     */
    private CharSequence defaultHeaderTitle;
    private CharSequence defaultOkText;
    private int defaultFilterVisibility;


    public FoldersSelectionScanView(Context context) {
        super(context);
        init();
    }

    public FoldersSelectionScanView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    public FoldersSelectionScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FoldersSelectionScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Folds the ticks of both tab adapters into the accumulated selection so they survive the next
     * adapter rebuild; it only ever adds entries, never removes them. In scan-filter mode the
     * paths list is expected to have been created by initFoldersSelection, so new lists are made
     * here only in playlist mode.
     */
    private void addLastDirectoryList(){
        if (selectedDirectoryPaths == null && playlistToAdd != null){
            selectedDirectoryPaths = new ArrayList<>();
        }
        if (selectedDirectoryList == null && playlistToAdd != null){
            selectedDirectoryList = new LinkedList<>();
        }
        if (internalDirectoriesAdapter != null && internalDirectoriesAdapter.getSelectedDirectoriesPaths() != null){
            selectedDirectoryPaths.addAll(internalDirectoriesAdapter.getSelectedDirectoriesPaths());
            if (playlistToAdd != null) {
                selectedDirectoryList.addAll(internalDirectoriesAdapter.getSelectedDirectories());
            }
        }
        if (externalDirectoriesAdapter != null && externalDirectoriesAdapter.getSelectedDirectoriesPaths() != null){
            selectedDirectoryPaths.addAll(externalDirectoriesAdapter.getSelectedDirectoriesPaths());
            if (playlistToAdd != null) {
                selectedDirectoryList.addAll(externalDirectoriesAdapter.getSelectedDirectories());
            }
        }
        // Example: accumulated ["/a"] plus adapter ticks ["/a","/b"] gives ["/a","/a","/b"], which
        // the HashSet collapses to two paths; the resulting order is not kept.
        if (selectedDirectoryPaths != null && !selectedDirectoryPaths.isEmpty()) {
            HashSet<String> directoryPathsHashSet = new HashSet<>(selectedDirectoryPaths);
            selectedDirectoryPaths = new ArrayList<>(directoryPathsHashSet);
        }
        // LinkedHashSet drops folders that are equal under MediaFolder's equals while keeping
        // first-seen order.
        if (selectedDirectoryList != null && !selectedDirectoryList.isEmpty()) {
            LinkedHashSet<MediaFolder> directoryListHashSet = new LinkedHashSet<>(selectedDirectoryList);
            selectedDirectoryList = new LinkedList<>(directoryListHashSet);
        }
    }

    /**
     * Returns the current folder's path only when it is not the storage root and it is ticked in
     * every tab adapter that exists; otherwise null. Example: at "/x/Music", ticked in the
     * internal adapter with no external adapter yet, the path is returned; once both adapters
     * exist, it must be ticked in both.
     */
    private String autoCheckAllSubFolders(){
        boolean isMostParent;
        String fol = null;

        if (!isInSD) {
            isMostParent = currentFolder.getPath().equals(Constants.mostParentPath.getPath());
        } else {
            isMostParent = currentFolder.getPath().equals(Constants.mostParentSDPath.getPath());
        }
        if (!isMostParent){
            fol = currentFolder.getPath();
        }
        if (externalDirectoriesAdapter != null && !externalDirectoriesAdapter.getSelectedDirectoriesPaths().contains(fol)){
            fol = null;
        }
        if (internalDirectoriesAdapter != null && !internalDirectoriesAdapter.getSelectedDirectoriesPaths().contains(fol)){
            fol = null;
        }
        return fol;
    }

    /**
     * The storage root is the lowest level the browser goes up to; any failure, such as a null
     * currentFolder or root, is treated as being unable to go back.
     */
    private boolean canGoBack() {
        boolean isMostParent;
        try {
            if (!isInSD) {
                isMostParent = currentFolder.getPath().equals(Constants.mostParentPath.getPath());
            } else {
                isMostParent = currentFolder.getPath().equals(Constants.mostParentSDPath.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !isMostParent;
    }

    /**
     * Wires every control; it must run before initFoldersSelection because that method relies on
     * the tab listeners and saved defaults set here.
     */
    private void init() {
        inflate(getContext(), R.layout.view_folders_selection_scan, this);

        folderHeader = findViewById(R.id.folder_header);
        folderHeaderCount = findViewById(R.id.folder_header_count);
        folderHeaderTitle = findViewById(R.id.folder_header_title);
        folderSubTitle = findViewById(R.id.folder_sub_title);
        externalButton = findViewById(R.id.external_button);
        internalButton = findViewById(R.id.internal_button);
        pathIndicator = findViewById(R.id.folder_path);
        checkAll = findViewById(R.id.check_all);
        back = findViewById(R.id.back);
        internalFoldersRecycler = findViewById(R.id.internal_folders);
        externalFoldersRecycler = findViewById(R.id.external_folders);
        foldersDirectory = findViewById(R.id.directory_folders);
        filterPlaylists = findViewById(R.id.filter_playlists);
        folderFooter = findViewById(R.id.folder_footer);
        folderCancel = findViewById(R.id.folder_cancel);
        folderOk = findViewById(R.id.folder_ok);
        folderAll = findViewById(R.id.folder_all);
        folderClearAll = findViewById(R.id.folder_clear_all);
        defaultHeaderTitle = folderHeaderTitle.getText();
        defaultOkText = folderOk.getText();
        defaultFilterVisibility = filterPlaylists.getVisibility();

        // Selects or clears every folder in the visible tab's adapter; resetting the box to
        // unchecked makes it act as a button while allChecked holds the real toggle.
        checkAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FoldersListSelectableAdapter folderAdapter = isInSD ? externalDirectoriesAdapter : internalDirectoriesAdapter;
                    if (allChecked) {
                        allChecked = false;
                        folderAdapter.clearSelectedDirectories();
                    } else {
                        allChecked = true;
                        folderAdapter.selectAllDirectories();
                    }
                    checkAll.setChecked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Changing the folder-mode switch persists it and reloads the current folder with the
        // cache cleared, so the next listing comes from a new query.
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
                    MusicService.localDataBase.putBoolean("directory_folders", foldersDirectory.isChecked());
                    nextDirectoryList = null;
                    loadLists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only persists the preference; unlike the folder-mode switch, it does not trigger a
        // reload.
        filterPlaylists.setChecked(MusicService.localDataBase.getBoolean("filter_playlists"));
        filterPlaylists.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (filterPlaylists.isChecked()) {
                        Log.d(TAG, "Filter Playlists ON");
                    } else {
                        Log.d(TAG, "Filter Playlists OFF");
                    }
                    MusicService.localDataBase.putBoolean("filter_playlists", filterPlaylists.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Looks up the same header view as the field and only colours it when the layout provides
        // it.
        LinearLayout folderHeader = (LinearLayout) findViewById(R.id.folder_header);
        if (folderHeader != null) {
            folderHeader.setBackgroundColor(Constants.primaryColor);
        }

        try {
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, folderHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Order matters: isInSD and currentFolder must be set before loadLists, which captures
        // both to tag and later validate its result. Without an SD root the click falls back to
        // the internal tab.
        externalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.mostParentSDPath != null) {
                    isInSD = true;
                    nextDirectoryList = null;
                    setExternalUI();
                    currentFolder = Constants.mostParentSDPath;
                    Log.d(TAG, "External path for currentFolder");
                    loadLists();
                } else {
                    internalButton.performClick();
                }
            }
        });

        internalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isInSD = false;
                nextDirectoryList = null;
                setInternalUI();
                currentFolder = Constants.mostParentPath;
                Log.d(TAG, "Internal path for currentFolder");
                loadLists();
            }
        });

        folderCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performFinish();
            }
        });

        // Merges the visible adapters' ticks first, because the selection lists are otherwise only
        // updated when a folder loads.
        folderOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    addLastDirectoryList();
                    if (playlistToAdd == null) {
                        if (MusicService.localDataBase != null) {
                            // A non-empty selection is stored as the scan filter; an empty one
                            // removes the key, so no filter is stored. The reload assumes the
                            // context is the Main activity.
                            if (!selectedDirectoryPaths.isEmpty()) {
                                MusicService.localDataBase.putBoolean("hide_folder_filter", false);
                                MusicService.localDataBase.putList("folders_to_scan", selectedDirectoryPaths);
                            } else {
                                MusicService.localDataBase.remove("folders_to_scan");
                            }
                            ((Main) getContext()).reloadSongsDelay();
                        }
                        performFinish();
                    } else {
                        // In playlist mode an empty selection does nothing, leaving the view open.
                        // Songs are queried, de-duplicated in first-seen order and inserted off
                        // the UI thread, and the view finishes back on the main thread; failures
                        // show a toast instead of closing.
                        if (selectedDirectoryList != null && selectedDirectoryList.size() > 0) {
                            Log.d(TAG, "selectedDirectoryList " + selectedDirectoryList.size());
                            final LinkedList<MediaFolder> foldersToAdd = selectedDirectoryList;
                            final String playlistToFill = playlistName;
                            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The query runs on a worker thread. The selected list and
                                        // playlist name were taken before the task started, so
                                        // performFinish nulling the fields does not affect it.
                                        LinkedList songsFromFolders = SongsQueryManager.getAllSongsInSelectedFolders(getContext(), foldersToAdd);
                                        Log.d(TAG, "songsFromFolders " + songsFromFolders.size());
                                        LinkedHashSet songsHashSet = new LinkedHashSet<>(songsFromFolders);
                                        songsFromFolders = new LinkedList<>(songsHashSet);

                                        PlayListsManager.insertSongsToPlayList(getContext(), playlistToFill, songsFromFolders, true, true);
                                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    performFinish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "Could not add folders to playlist", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Resets to scanning all folders: removes the stored filter in scan mode, empties the
        // selections and closes. setDirectoryAdapter shows this button only at a storage root in
        // scan-filter mode.
        folderAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (playlistToAdd == null) {
                        if (MusicService.localDataBase != null) {
                            MusicService.localDataBase.remove("folders_to_scan");
                        }
                    }
                    selectedDirectoryPaths = new ArrayList<>();
                    selectedDirectoryList = new LinkedList<>();
                    PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.reseted_filter), Toast.LENGTH_SHORT);
                    if (playlistToAdd == null) {
                        if (MusicService.localDataBase != null) {
                            ((Main) getContext()).reloadSongsDelay();
                        }
                    }
                    performFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the per-session selection and mode; currentFolder and isInSD are kept and later
     * replaced when a tab is clicked again. The hide call is guarded so a missing container still
     * lets the view become GONE.
     */
    private void performFinish(){
        localDirectoryList = null;
        selectedDirectoryPaths = null;
        selectedDirectoryList = null;
        playlistToAdd = null;
        try { extraViewContainer.hideView(folderOk, FoldersSelectionScanView.this); } catch (Exception e) { e.printStackTrace(); }
        setVisibility(GONE);
    }

    /**
     * Walks the ContextWrapper chain down to an Activity, returning null when the chain ends at a
     * context that is neither.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * Rebuilds the visible tab's adapter from localDirectoryList; an empty or null list leaves the
     * current adapter on screen.
     */
    private void setDirectoryAdapter() {

        try {
            if (localDirectoryList != null && !localDirectoryList.isEmpty()) {
                String currentPath = autoCheckAllSubFolders();
                boolean isMostParent;
                if (!isInSD) {
                    isMostParent = currentFolder.getPath().equals(Constants.mostParentPath.getPath());
                } else {
                    isMostParent = currentFolder.getPath().equals(Constants.mostParentSDPath.getPath());
                }
                // The reset-all button is offered only at the storage root and only when not
                // filling a playlist.
                if (isMostParent) {
                    if (playlistToAdd == null) {
                        folderAll.setVisibility(VISIBLE);
                    } else {
                        folderAll.setVisibility(GONE);
                    }
                } else {
                    folderAll.setVisibility(GONE);
                }
                // A new adapter is created on every load and seeded with the accumulated paths, so
                // ticks made in other folders reappear.
                if (isInSD) {
                    externalDirectoriesAdapter = new FoldersListSelectableAdapter(getContext(), this, localDirectoryList, currentPath);
                    externalDirectoriesAdapter.setSelectedDirectories(selectedDirectoryPaths);
                    externalFoldersRecycler.showRecycler(externalDirectoriesAdapter);
                } else {
                    internalDirectoriesAdapter = new FoldersListSelectableAdapter(getContext(), this, localDirectoryList, currentPath);
                    internalDirectoriesAdapter.setSelectedDirectories(selectedDirectoryPaths);
                    internalFoldersRecycler.showRecycler(internalDirectoriesAdapter);
                }
                // The header count is taken from the visible tab's adapter.
                FoldersListSelectableAdapter countAdapter = isInSD ? externalDirectoriesAdapter : internalDirectoriesAdapter;
                if (countAdapter != null) {
                    folderHeaderCount.setText("" + countAdapter.getSelectedDirectories().size());
                }
            }
            Log.d(TAG, "setDirectoryAdapter - " + currentFolder.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The active tab is drawn at full opacity and the other dimmed to half.
     */
    private void setExternalUI(){
        externalFoldersRecycler.setVisibility(VISIBLE);
        internalFoldersRecycler.setVisibility(GONE);
        externalButton.setAlpha(1.0f);
        internalButton.setAlpha(0.5f);
    }

    private void setInternalUI(){
        externalFoldersRecycler.setVisibility(GONE);
        internalFoldersRecycler.setVisibility(VISIBLE);
        externalButton.setAlpha(0.5f);
        internalButton.setAlpha(1.0f);
    }


    /**
     * Entry point each time the view is shown; a null playlist selects scan-filter mode. It ends
     * by clicking the active tab, which jumps to that storage root and starts a load.
     */
    public void initFoldersSelection(PlayList playList){

        this.playlistToAdd = playList;
        try {
            // The storage switcher row is only useful when an SD root was found.
            if (Constants.mostParentSDPath == null) {
                findViewById(R.id.path_storage_ll).setVisibility(GONE);
            } else {
                findViewById(R.id.path_storage_ll).setVisibility(VISIBLE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if (playList != null) {
            playlistName = playList.getName();
            // The built-in favourites and recents playlists are shown under their localized names
            // in upper case instead of their stored names.
            if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                playlistName = getContext().getString(R.string.favourites).toUpperCase();
            }
            if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                playlistName = getContext().getString(R.string.recent_playlist).toUpperCase();
            }

            folderHeaderTitle.setText(getContext().getString(R.string.add_folder_to_playlist) + ": " + playlistName);
            folderOk.setText(getContext().getString(R.string.add_folder_to_playlist));
            filterPlaylists.setVisibility(GONE);
        } else {
            folderHeaderTitle.setText(defaultHeaderTitle);
            folderOk.setText(defaultOkText);
            filterPlaylists.setVisibility(defaultFilterVisibility);
            // After performFinish the selection is null, so reopening in scan mode reloads it from
            // the stored filter rather than keeping unsaved ticks.
            if (selectedDirectoryPaths == null) {
                selectedDirectoryPaths = new ArrayList<>();
                selectedDirectoryPaths.addAll(MusicService.localDataBase.getList("folders_to_scan"));
            }
        }
        if (isInSD){
            externalButton.performClick();
        } else {
            internalButton.performClick();
        }
    }

    /**
     * Does nothing beyond dimming the path label and hiding check-all when no folder is set.
     * Otherwise it uses the cached list when present or queries on a worker thread, and applies
     * the result on the UI thread.
     */
    public void loadLists(){
        Log.d(TAG, "loadLists");
        if (currentFolder == null){
            pathIndicator.setAlpha(0.5f);
            checkAll.setVisibility(GONE);
            pathIndicator.setText("Path:");
        } else {
            pathIndicator.setAlpha(1.0f);
            checkAll.setVisibility(VISIBLE);
        }
        allChecked = false;
        if (currentFolder != null) {
            Log.d(TAG, "Load folder - " + currentFolder.getPath());
            // Folder, tab and cache are captured now so the worker and the later UI step see the
            // values of this request, not later changes.
            final File folderToLoad = currentFolder;
            final boolean loadInSD = isInSD;
            final LinkedList<MediaFolder> cachedList = nextDirectoryList;
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinkedList<MediaFolder> loadedList = cachedList;
                        if (loadedList == null) {
                            // The first entry of the query result holds the sub-folders
                            loadedList = (LinkedList) SongsQueryManager.getAllSongsInSpecificFolder(getContext(), folderToLoad, true, loadInSD).get(0);
                        }
                        final LinkedList<MediaFolder> resultList = loadedList;
                        // Views and selection state may only be changed on the UI thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A load for a folder or tab that is no longer shown is dropped.
                                    if (folderToLoad != currentFolder || loadInSD != isInSD) {
                                        return;
                                    }
                                    nextDirectoryList = resultList;
                                    // Ticks are merged before the new adapter replaces the old
                                    // one, which would otherwise lose selections made in the
                                    // folder being left.
                                    if (nextDirectoryList != null && !nextDirectoryList.isEmpty()) {
                                        addLastDirectoryList();
                                    }
                                    if (nextDirectoryList != null && !nextDirectoryList.isEmpty()) {
                                        Log.d(TAG, "finishDirectoryLoading - Directories - " + nextDirectoryList.size());
                                        if (currentFolder == null) {
                                            pathIndicator.setText("Path:");
                                        } else {
                                            pathIndicator.setText(((isInSD) ? getContext().getString(R.string.sd) : getContext().getString(R.string.internal)) + " :" + currentFolder.toString());
                                        }
                                        localDirectoryList = ArrayHelper.sortFolderList(nextDirectoryList, "name");
                                        setDirectoryAdapter();
                                    } else {
                                        if (nextDirectoryList != null) {
                                            Toast.makeText(getContext(), "No Inner Folders", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (Exception e2) {
                                    try {
                                        e2.printStackTrace();
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns true when it moved up one level and reloaded, and false at a storage root or on any
     * error, so the caller can treat the press as unhandled and close the view.
     */
    public boolean onBackPressed() {
        try {
            Log.d(TAG, "currentFolder - " + currentFolder.getPath());
            Log.d(TAG, "mostParentPath - " + Constants.mostParentPath.getPath());
            if (canGoBack()){
                currentFolder = currentFolder.getParentFile();
                // The cache is cleared so the parent folder is queried rather than reusing a
                // child's list.
                nextDirectoryList = null;
                loadLists();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            LinkedList mainDirectoryList = (LinkedList) SongsQueryManager.getAllSongsInSpecificFolder(getContext(), localDirectoryList.get(position).toFile(), true, isInSD).get(0);
            if (mainDirectoryList == null || mainDirectoryList.isEmpty()) {
                return;
            }
            nextDirectoryList = mainDirectoryList;
            currentFolder = localDirectoryList.get(position).toFile();
            Log.d(TAG, "Position Load From Click - " + position);
            Log.d(TAG, "Path to Load From Click - " + currentFolder.getPath());
            loadLists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null object is treated as a selection change, so the count is refreshed from the visible
     * tab's adapter. Returning false leaves the long-click unconsumed.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        if (object == null) {
            try {
                // Throws, and is caught, when the visible tab has no adapter yet.
                folderHeaderCount.setText((isInSD ? externalDirectoriesAdapter : internalDirectoriesAdapter).getSelectedDirectories().size() + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
