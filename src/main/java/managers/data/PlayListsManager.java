/*
 * Stores and reads music playlists in one of two backends, chosen on each call by the
 * "alt_playlists" flag in MusicService.localDataBase: the app's own PlaylistsDatabase when the
 * flag is set, otherwise the device MediaStore playlist tables through the ContentResolver.
 * Favorites are read and written through PlaylistsDatabase in both modes, the play-next queue
 * lives only in memory in MusicService.queueList, and recents come from
 * MusicService.recentSongsList. The loaded playlists are kept in the shared MusicService.playLists
 * list, which name-to-id lookups scan, so getAllPlayLists must fill it before most other calls.
 * After a change, views are refreshed through PlayerUiHelper, and enterPlaylist reads songs on a
 * pool thread before posting the view update to the main thread. When MediaStore refuses a write
 * with a SecurityException, insertSongsToPlayList turns the flag on and retries against the local
 * database.
 */
package managers.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.data.database.PlaylistsDatabase;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.Constants.PLAYLIST_IDS;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

public class PlayListsManager {
    public static final String REGULAR_TAG = "REGULAR";
    /**
     * Reserved name under which favorites are stored in PlaylistsDatabase; every read, count,
     * insert and remove path maps the favorites playlist to this name, whatever storage mode is
     * active.
     */
    public static final String FAVORITES_TAG = "PITCHER_FAVORITES_PLAYLIST";
    /**
     * Name that getAllPlaylistSongs and getPlayListCount recognise for the recent-songs list,
     * which is served from MusicService.recentSongsList rather than from any stored playlist.
     */
    public static final String RECENTLY_TAG = "PITCHER_RECENTLY_PLAYLIST";
    private static final String TAG = PlayListsManager.class.getName();

    /**
     * In local-database mode the database answers by name. Otherwise every MediaStore playlist row
     * is scanned, and names are compared ignoring case, so "rock" matches a stored "ROCK". A
     * failed query (null cursor) or an empty result gives false, and each exit closes the cursor
     * when one was opened.
     */
    public static boolean checkIfPlaylistExists(Context context, String playlist) {
        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            return PlaylistsDatabase.getInstance(context).checkIfPlaylistExists(playlist);
        } else {
            String order = MediaStore.Audio.Playlists.NAME;
            Cursor playlistCursor = getSimplePlayListsCursor(context, StorageHelper.PLAYLIST_URI, new String[]{MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.DATA}, order);
            if (playlistCursor == null) {
                //playlists are not available
                Log.d(TAG, "Found no playlists with that name: " + playlist);
                return false;

            }
            // Only reached with a non-null cursor, because the null case returned above; an empty
            // result is closed before returning.
            if (playlistCursor != null && playlistCursor.getCount() == 0) {
                Log.d(TAG, "Found no playlists with that name: " + playlist);
                playlistCursor.close();
                return false;
            }
            boolean next = playlistCursor.moveToFirst();
            while (next) {
                try {

                    String playlistName = playlistCursor.getString(playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                    String pId = playlistCursor.getString(playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                    if (playlistName.equalsIgnoreCase(playlist)) {
                        if (playlistCursor != null) {
                            playlistCursor.close();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                next = playlistCursor.moveToNext();
            }

            if (playlistCursor != null) {
                playlistCursor.close();
            }
            return false;
        }
    }

    /**
     * Clears the favorites table in the local database, then sets the song counter of the
     * favorites entry in MusicService.playLists to 0 so the list shows the new count without
     * reloading. If the inner playlist view is open it re-enters favorites, which reloads the
     * songs asynchronously. Otherwise it drops the current selection and redraws the playlist
     * list. Any exception is logged and not passed to the caller.
     */
    public static int clearFavorites(Context context) {
        int itemsDeleted = 0;
        try {
            PlaylistsDatabase.getInstance(context).clearPlaylist(FAVORITES_TAG);
            //remove from main playlists list the favorites songs counter
            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                // Reserved playlists are matched by their numeric id turned into a string, the
                // same form that getPlayListFromId gives them.
                if (MusicService.playLists.get(i).getId().equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue()))) {
                    MusicService.playLists.get(i).setNumber(0);
                }
            }

            //refresh the view to show the new stuff
            Log.d(TAG, "clearFavorites");
            Log.d(TAG, "whichFragment: " + Constants.whichFragment);
            // Inside the inner view only that playlist's songs are reloaded; from any other screen
            // the whole playlist list is rebuilt instead.
            if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                enterPlaylist(context, String.valueOf(PLAYLIST_IDS.FAVORITES.getValue()), true);
            } else {
                Constants.currentlySelectedPlayList = null;
                PlayerUiHelper.setPlayLists(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemsDeleted;
    }

    /**
     * Empties the in-memory play-next queue and zeroes its counter in MusicService.playLists, then
     * refreshes the view as clearFavorites does. Nothing is stored, so the cleared queue is lost
     * for good. MusicService.queueList must already exist; a null queue throws at the first step,
     * which is caught and logged, so nothing else runs.
     */
    public static int clearPlayNext(Context context) {
        int itemsDeleted = 0;
        try {
            MusicService.queueList.clear();
            //remove from main playlists list the play next songs counter
            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                if (MusicService.playLists.get(i).getId().equals(String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                    MusicService.playLists.get(i).setNumber(0);
                }
            }

            //refresh the view to show the new stuff
            if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                enterPlaylist(context, String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()), true);
            } else {
                Constants.currentlySelectedPlayList = null;
                PlayerUiHelper.setPlayLists(context);
                // Resets the current play list to a copy of the main page's local songs. This
                // needs the context to be the Main activity; any other context throws a
                // ClassCastException, which the catch below logs.
                MusicService.currentSongsList = new LinkedList<>(((Main) context).mainPage.localSongsList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemsDeleted;
    }

    /**
     * A null name gives null. In database mode the playlist is created and then read back by name,
     * so the caller gets the stored object with its assigned id. In MediaStore mode a row holding
     * only the name is inserted, and the returned row URI is read back through getPlaylistFromUri,
     * which fills in the id, data path and member count.
     */
    public static PlayList createEmptyPlaylist(Context context, final String playlistName) {
        if (playlistName == null) return null;
        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
            playlistsDatabase.createEmptyPlaylist(playlistName);
            return playlistsDatabase.getPlayListFromName(playlistName);

        } else {
            ContentValues plyVal = new ContentValues(1);
            plyVal.put(MediaStore.Audio.Playlists.NAME, playlistName);
            Uri playlistUri = context.getContentResolver().insert(StorageHelper.PLAYLIST_URI, plyVal);
            Log.d(TAG, "Creating Empty playlist - " + playlistName);
            Log.d(TAG, "Creating Empty playlist - " + playlistUri.toString());
            return getPlaylistFromUri(context, playlistUri);
        }
    }

    /**
     * The id is resolved by name first, from the reserved names or from MusicService.playLists, so
     * the playlist must be loaded there. In MediaStore mode that id is parsed as a long, and a
     * name that resolves to the empty string throws NumberFormatException, which is not caught
     * here. With exitFromOwnCurrent the selection is cleared and the playlist list is redrawn.
     */
    public static void deletePlaylist(Context context, String playlistName, boolean exitFromOwnCurrent) {
        String playlistID = getPlayListIdFromName(context, playlistName);
        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
            playlistsDatabase.deletePlaylist(playlistName, playlistID);

        } else {
            // Member rows are deleted before the playlist row itself, so no membership rows point
            // to a removed playlist.
            final Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistID));
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(membersUri, null, null);
            Uri playlistsUri = StorageHelper.PLAYLIST_URI;
            final String whereClause = MediaStore.Audio.Playlists._ID + "=?";
            // The playlist row is matched by _ID through a bound argument rather than by name, so
            // two playlists with the same name are not both removed.
            resolver.delete(playlistsUri, whereClause, new String[]{playlistID});
        }
        if (exitFromOwnCurrent) {
            Constants.currentlySelectedPlayList = null;
            PlayerUiHelper.setPlayLists(context);
        }
    }

    /**
     * Enter the selected playlist and load it
     *
     * @param context    - the calling class
     * @param playListId - the id of the playlist
     */

    public static void enterPlaylist(final Context context, final String playListId, final boolean refresh) {
        // The refresh argument is not read. Song loading runs on a ThreadPoolManager worker, and
        // only the view update is posted back to the main thread.
        Log.d(TAG, "enterPlaylist: " + playListId);

        try {
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinkedList<String> playlistSongs = new LinkedList<>();

                        // A lookup that returns null throws when its id is logged, and the outer
                        // catch stops the task without any view update.
                        PlayList playlist = getPlayListFromId(context, playListId);
                        Log.d(TAG, "PlayList id: " + playlist.getId());
                        Log.d(TAG, "PlayList type: " + playlist.getPlaylistType());
                        // Regular playlists and the three reserved ids load songs; any other type,
                        // such as a streaming playlist, skips loading and is shown with an empty
                        // song list.
                        if (playlist.getPlaylistType().equals(PlayList.TYPE_PLAYLIST.REGULAR.getValue()) || playlist.getId().equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue())) || playlist.getId().equals(String.valueOf(PLAYLIST_IDS.RECENTS.getValue())) || playlist.getId().equals(String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                            if (playListId.equals(String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()))) {//if Next queue
                                Log.d(TAG, "get Next Playlist Inner Songs");
                                // The play-next case requires Constants.currentlySelectedPlayList
                                // to be set; if it is null the task throws here and the view is
                                // not updated.
                                Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
                                // Created lazily so that later insertSongToPlayList calls add to
                                // the same queue object.
                                if (MusicService.queueList == null) {
                                    MusicService.queueList = new LinkedList<>();
                                }
                                // The queue's ids are copied into a separate list, so queue
                                // changes made after this point do not alter the list handed to
                                // the view.
                                playlistSongs.addAll(MusicService.queueList);//all play next songs
                            } else if (playlist.getId().equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue()))) {//if Favorites queue
                                //get the songs from the appropriate playlist
                                Log.d(TAG, "get Favorites Playlist Inner Songs");
                                //TODO far from perfection

                                playlistSongs.addAll(getAllPlaylistSongs(context, FAVORITES_TAG));
                                Log.d(TAG, "Favorites Playlist Inner Songs: " + playlistSongs.size());
                            } else if (playlist.getId().equals(String.valueOf(PLAYLIST_IDS.RECENTS.getValue()))) {//if Recents queue
                                //get the songs from the appropriate playlist
                                Log.d(TAG, "get Recently Added Playlist Inner Songs");
                                //TODO far from perfection

                                playlistSongs.addAll(getAllPlaylistSongs(context, RECENTLY_TAG));
                                Log.d(TAG, "Recently Added Playlist Inner Songs: " + playlistSongs.size());
                            } else {//else normal queue
                                //get the songs from the appropriate playlist
                                playlistSongs.addAll(getAllPlaylistSongs(context, playlist.getName()));
                                //get the songs from the appropriate playlist
                            }
                        } else {
                            Log.d(TAG, "Streaming Playlist Inner Songs");
                            //TODO what about radio?
                        }

                        // View work is posted to the main thread, which Android requires for
                        // touching views.
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the activity has stopped while songs were loading, the
                                    // result is dropped and no view is touched.
                                    if (Constants.isActivityRunning) {
                                        try {

                                            //refresh the view to show the new stuff
                                            if (Constants.isActivityRunning) {
                                                Log.d(TAG, "Refresh before entering playlist");
                                                //when leaving a playlist inner view to go back to the list we need to refresh the view to store the scroll value properly
                                                ((Main) context).getInnerContainerView().refresh();

                                                Log.d(TAG, "Entering playlist");

                                                // Hands the playlist id and its ordered,
                                                // de-duplicated song ids to the inner playlist view.
                                                PlayerUiHelper.setInnerPlayList(context, playListId, playlistSongs);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will perform the query to the main media store and get all the songs that belong to a specific playlist.
     * Then will be checked for duplicates and other ids in the library.
     *
     * @param context      - Context
     * @param playListName - String - the id of the playlist
     * @return LinkedList<String>
     */
    private static synchronized LinkedList<String> getAllOldPlaylistSongs(Context context, String playListName) {
        // Reads one MediaStore playlist directly by its numeric id; getPlayListsFromDevice uses it
        // to copy device playlists into the local database. A row is kept only when its file
        // exists, its size is above StorageHelper.getFileSizeFilter(), its path resolves to a song
        // already in the library, and it passes the folder filter, which here is given an empty
        // folder list. The result holds library song ids, with duplicates removed and first
        // positions kept. Any failure gives an empty list.
        try {
            Log.d(TAG, "getAllOldPlaylistSongs - " + playListName);


            LinkedList<String> finalSongs = new LinkedList<>();

            //check if user wants playlist songs filtered by folders
            ArrayList<String> selectedFolders = new ArrayList<>();

            // Declared outside the inner try so the catch below can close it if reading fails.
            Cursor songs = null;

            try {
                Log.d(TAG, "getAllOldPlaylistSongs Load Songs From PlayList, Look For ID - " + playListName);

                //set the parameters of the cursor
                long id = Long.parseLong(playListName);
                // The name argument is parsed as a long playlist id on the line before; a
                // non-numeric value throws, and the catch returns an empty list.
                final Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                // No projection (all columns) and no sort order, so rows come in the provider's
                // default order rather than by PLAY_ORDER.
                songs = getPlayListsCursor(context, membersUri, null, null);
                if (songs != null) {
                    Log.d(TAG, "getAllOldPlaylistSongs Load Songs From PlayList, Songs Count - " + songs.getCount());
                    boolean hasNext = songs.moveToFirst();
                    while (hasNext) {
                        try {
                            String path = songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            long size = songs.getLong(songs.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                            File checkFile = new File(path);
                            if (checkFile.exists()) {
                                if (size > StorageHelper.getFileSizeFilter()) {
                                    Song checkSong = null;
                                    // The path lookup is only tried once the library list is
                                    // loaded; before that every row ends with a null song and is
                                    // dropped.
                                    if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
                                        checkSong = ArrayHelper.getSongFromPath(path);
                                    }

                                    if (checkSong != null) {
                                        //if the user has disabled some folders we don't show them
                                        boolean shouldAddSong = FoldersHelper.decideIfSongIsInSelectedFoldersPaths(path, selectedFolders);

                                        if (shouldAddSong) {
                                            checkSong.setSortIndex(finalSongs.size() - 1);
                                            finalSongs.add(checkSong.getId());
                                        }

                                    }

                                }

                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        //get next song if there is any
                        hasNext = songs.moveToNext();
                    }


                }

                if (songs != null) {
                    songs.close();
                }
                Log.d(TAG, "getAllOldPlaylistSongs Loaded Songs From PlayList - " + finalSongs.size());

                //clean up the list from any duplicates...
                LinkedHashSet<String> hashSet = new LinkedHashSet<>(finalSongs);
                // LinkedHashSet keeps each id's first position, so [a, b, a, c] becomes [a, b, c].
                LinkedList<String> noDupliList = new LinkedList<>(hashSet);

                return noDupliList;
            } catch (Exception e) {
                // Closes the cursor on failure before returning an empty list; an error while
                // closing is logged and does not change the result.
                try {
                    if (songs != null) {
                        songs.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return new LinkedList<>();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
    }

    /**
     * Rebuilds MusicService.playLists from the active backend. Entries with the favorites id, and
     * entries whose name equals the create or play-next label ignoring case, are removed. The list
     * is then sorted by title and then by type. On an exception the list keeps whatever had been
     * loaded up to that point.
     */
    public static void getAllPlayLists(Context context) {
        try {
            Log.d(TAG, "getAllPlayLists");

            // A new list replaces the old one so entries from an earlier load do not stay; both
            // loaders append to this list, so it must exist before they run.
            MusicService.playLists = new LinkedList<>();

            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                getPlayListsFromDb(context);
            } else {
                getPlayListsFromDevice(context);
            }


            //filter out favourites and reserved no-name playlists
            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                // Iterates from the end so that removing index i does not shift the entries still
                // to be checked. The labels come through getStringByVersion, so they match only
                // names stored with the same substitutions applied.
                if (MusicService.playLists.get(i).getId().equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue())) || MusicService.playLists.get(i).getName().equalsIgnoreCase(getStringByVersion(context, R.string.create_playlist)) || MusicService.playLists.get(i).getName().equalsIgnoreCase(getStringByVersion(context, R.string.play_next_playlist))) {
                    MusicService.playLists.remove(i);
                }
            }

            //ensure playlists are sorted for the view
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TITLE_ASCENDING);
            //ensure playlists are sorted for the view

            //ensure playlists are sorted for the view if streaming playlists are also amongst them
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TYPE);
            //ensure playlists are sorted for the view if streaming playlists are also amongst them

            Log.d(TAG, "playlists: " + MusicService.playLists.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ordered song ids of a playlist given by name. Favorites, under either
     * FAVORITES_TAG or the favorites type value, always come from the local database; RECENTLY_TAG
     * gives the recents list; in database mode the database list is used. Otherwise the MediaStore
     * member rows are read in PLAY_ORDER and filtered like getAllOldPlaylistSongs. Database and
     * MediaStore results are de-duplicated, keeping first positions. The method is static
     * synchronized, so it shares one class lock with the other synchronized loaders here.
     */
    public static synchronized LinkedList<String> getAllPlaylistSongs(Context context, String playListName) {
        try {
            LinkedList<String> finalSongs = new LinkedList<>();

            Song checkSong;
            Log.d(TAG, "getAllPlaylistSongs - " + playListName);

            if (playListName.equals(FAVORITES_TAG) || playListName.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {

                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                LinkedList<String> favs = new LinkedList<>(playlistsDatabase.getAllPlaylistSongs(FAVORITES_TAG));

                LinkedHashSet<String> hashSet = new LinkedHashSet<>(favs);
                return new LinkedList<>(hashSet);
            }

            if (playListName.equals(RECENTLY_TAG)) {
                Log.d(TAG, "getAllPlaylistSongs for recents - " + MusicService.songsMap.keySet().size());
                // The recents list is sorted by DATE_ADDED and stored back, and the shared
                // MusicService.recentSongsList object itself is returned, not a copy; a caller
                // that changes the result changes the service's list.
                MusicService.recentSongsList = ArrayHelper.sortList(MusicService.recentSongsList, MediaStore.Audio.Media.DATE_ADDED);
                return MusicService.recentSongsList;
            }

            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                LinkedList<String> reg = new LinkedList<>(playlistsDatabase.getAllPlaylistSongs(playListName));
                LinkedHashSet<String> reghashSet = new LinkedHashSet<>(reg);
                return new LinkedList<>(reghashSet);
            }


            //check if user wants playlist songs filtered by folders
            ArrayList<String> selectedFolders = new ArrayList<>();
            // Only reached in MediaStore mode. MusicService.localDataBase is not null-checked
            // here; a null store throws, and the outer catch returns an empty list. A null or
            // empty folder list leaves the filter list empty.
            if (MusicService.localDataBase.getList("folders_to_scan") != null && MusicService.localDataBase.getList("folders_to_scan").size() > 0) {
                selectedFolders = MusicService.localDataBase.getList("folders_to_scan");
                Log.d(TAG, "Filter Playlists ON");
            }

            //set the parameters of the cursor
            Cursor songs = null;
            try {
                Log.d(TAG, "Load Songs From PlayList, Look For ID - " + getPlayListIdFromName(context, playListName));

                // The name is mapped to an id through MusicService.playLists; a name that is not
                // found yields an empty string, parseLong throws, and the catch returns an empty
                // list.
                Uri playlistMembersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(getPlayListIdFromName(context, playListName)));

                // Sorting on PLAY_ORDER makes the returned ids follow the playlist's own order.
                songs = getPlayListsCursor(context, playlistMembersUri, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                if (songs != null) {
                    Log.d(TAG, "Load Songs From PlayList, Songs Count - " + songs.getCount());
                    boolean hasNext = songs.moveToFirst();
                    while (hasNext) {
                        try {
                            String path = songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            long size = songs.getLong(songs.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                            File checkFile = new File(path);
                            if (checkFile.exists()) {
                                if (size > StorageHelper.getFileSizeFilter()) {
                                    String id = songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                    // A missing id, or the literal "null", is replaced by "-1",
                                    // which is used only for the fallback lookup below.
                                    if (id == null || id.equals("null") || id.length() == 0) {
                                        id = "-1";
                                    }
                                    checkSong = null;
                                    // The path lookup comes first. The lookup by id is tried only
                                    // when the path lookup throws; if it just returns null, the
                                    // row is dropped without a fallback.
                                    try {
                                        checkSong = ArrayHelper.getSongFromPath(path);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        checkSong = ArrayHelper.getSongFromId(id);
                                    }

                                    if (checkSong != null) {

                                        //if the user has disabled some folders we don't show them
                                        boolean shouldAddSong = FoldersHelper.decideIfSongIsInSelectedFoldersPaths(path, selectedFolders);

                                        if (shouldAddSong) {
                                            checkSong.setSortIndex(finalSongs.size() - 1);
                                            finalSongs.add(checkSong.getId());
                                        }

                                    }

                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //get next song if there is any
                        hasNext = songs.moveToNext();
                    }


                }

                if (songs != null) {
                    songs.close();
                }
                Log.d(TAG, "Loaded Songs From PlayList - " + finalSongs.size());

                //clean up the list from any duplicates...
                LinkedHashSet<String> hashSet = new LinkedHashSet<>(finalSongs);
                // Removes repeated ids and keeps first positions; a song listed twice in the
                // playlist appears once in the result.
                LinkedList<String> noDupliList = new LinkedList<>(hashSet);

                return noDupliList;
            } catch (Exception e) {
                e.printStackTrace();
                // Closes the cursor on failure; the caller gets an empty list rather than a
                // partial one.
                if (songs != null) {
                    songs.close();
                }
                return new LinkedList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
    }

    /**
     * Looks up the playlist by id and parses the file at its location as a streaming playlist.
     * Each item URL is returned in file order when StreamingHelper.isStreamingPossible accepts it,
     * and an empty list is returned otherwise. URLs are neither de-duplicated nor checked. A
     * missing playlist, a null location or a parse error is caught and gives an empty list.
     */
    public static synchronized LinkedList<String> getAllStreamingPlaylistSongsPaths(Context context, String playlist) {
        LinkedList<String> finalSongsPaths = new LinkedList<>();
        StreamingPlaylist streamingPlaylist;
        String path;
        try {
            Log.d(TAG, "Load Songs From Streaming PlayList, Look For ID - " + playlist);
            PlayList localPlayList = getPlayListFromId(context, playlist);
            File streamingFile = new File(localPlayList.getLocation());
            streamingPlaylist = new StreamingPlaylistsManager(context).parseStreamingFile(streamingFile);
            if (StreamingHelper.isStreamingPossible(null, streamingPlaylist)) {
                for (int i = 0; i < streamingPlaylist.getPlaylistItems().size(); i++) {
                    path = streamingPlaylist.getPlaylistItems().get(i).getItemUrl();

                    finalSongsPaths.add(path);


                }
            }


            Log.d(TAG, "Load Songs From Streaming PlayList, Found: " + finalSongsPaths.size());


            return finalSongsPaths;
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }

    }

    /**
     * This method will return just the number of songs in a playlist. Where it can't
     * be checked, the value is 0.
     *
     * @param context  - the Context
     * @param playList - the playlist
     * @param location - the location in case it's needed from the object's parameters
     * @return int
     */
    public static int getPlayListCount(Context context, String playList, String location) {
        // The playList argument is a name for favorites and recents and an id otherwise. Favorites
        // are counted in the local database, and in database mode the database counts by the given
        // value. In MediaStore mode the value must parse as a long, and a non-numeric one is
        // caught and gives 0.
        try {

            if (playList.equals(FAVORITES_TAG) || playList.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                //from local storage
                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                return playlistsDatabase.getPlayListCount(FAVORITES_TAG);
            } else if (playList.equals(RECENTLY_TAG)) {
                //query for the number of recent songs
                PlayList favList = new PlayList(RECENTLY_TAG, MusicService.recentSongsList != null ? MusicService.recentSongsList.size() : 15, String.valueOf(PLAYLIST_IDS.RECENTS.getValue()), null);
                favList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
                // Recents report the size of MusicService.recentSongsList, or 15 when that list
                // has not been built.
                return MusicService.recentSongsList != null ? MusicService.recentSongsList.size() : 15;

            }
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                return PlaylistsDatabase.getInstance(context).getPlayListCount(playList);
            }

            Cursor cursor = null;
            long num = Long.parseLong(playList);
            // Ids of 0 or below skip the query and end with 0.
            if (num > 0) {
                Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", num);
                cursor = getSimplePlayListsCursor(context, playlistUri, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // A playlist with no MediaStore members may be a live radio file; its items
                    // are then counted from the parsed file at location, and a null item list
                    // counts as 0.
                    if (MusicPlayingHelper.isLiveRadioPath(location)) {//is radio
                        StreamingPlaylist streamingPlaylist = new StreamingPlaylistsManager(context).parseStreamingFile(new File(location));
                        if (cursor != null) {
                            cursor.close();
                        }
                        return streamingPlaylist.getPlaylistItems() != null ? streamingPlaylist.getPlaylistItems().size() : 0;
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return 0;
                    }

                } else if (cursor != null) {
                    // The count is read before closing, since a closed cursor cannot report it.
                    int count = cursor.getCount();
                    if (cursor != null) {
                        cursor.close();
                    }
                    return count;

                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Reserved ids give fresh PlayList objects with fixed names and types: create and play-next
     * take their labels uppercased, favorites takes its stored count, and recents takes 0.
     * Favorites and recents also accept their tag names as ids. Any other id is first searched for
     * in MusicService.playLists and then looked up through getPlaylistByIdInner, which can return
     * null.
     */
    public static PlayList getPlayListFromId(Context c, String playListId) {
        Log.d(TAG, "getPlayListFromId: " + playListId);

        if (playListId.equals(String.valueOf(PLAYLIST_IDS.CREATE.getValue()))) {
            // The label is uppercased so it equals the play-next and create names that
            // insertSongToPlayList and removeSongFromPlaylist compare against with exact equals.
            PlayList playList = new PlayList(getStringByVersion(c, R.string.create_playlist).toUpperCase(), 0, String.valueOf(PLAYLIST_IDS.CREATE.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.CREATE.getValue());
            return playList;
        } else if (playListId.equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue())) || playListId.equals(FAVORITES_TAG)) {
            PlayList playList = new PlayList(FAVORITES_TAG, getPlayListCount(c, FAVORITES_TAG, null), String.valueOf(PLAYLIST_IDS.FAVORITES.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
            return playList;
        } else if (playListId.equals(String.valueOf(PLAYLIST_IDS.RECENTS.getValue())) || playListId.equals(RECENTLY_TAG)) {
            PlayList playList = new PlayList(RECENTLY_TAG, 0, String.valueOf(PLAYLIST_IDS.RECENTS.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
            return playList;
        } else if (playListId.equals(String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
            PlayList playList = new PlayList(getStringByVersion(c, R.string.play_next_playlist).toUpperCase(), 0, String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
            return playList;
        } else {
            if (MusicService.playLists == null) {
                Log.d(TAG, "playLists are null");
                return getPlaylistByIdInner(c, playListId);
            } else {
                // Linear search by id; the first entry in the sorted list with that id is
                // returned, and it is the shared object, so changes to it show in the list.
                for (PlayList pl : MusicService.playLists) {
                    if (pl.getId().equals(playListId)) {
                        return pl;
                    }
                }
                return getPlaylistByIdInner(c, playListId);
            }

        }


    }

    /**
     * Reserved labels are matched ignoring case and turned into their numeric ids. Any other name
     * is looked up in MusicService.playLists, which must not be null. For example, with entries
     * "Jazz" (id 5) and "ROCK" (id 7), the name "rock" gives "7". An unknown name gives the empty
     * string, which the insert methods treat as a playlist that does not exist yet.
     */
    public static String getPlayListIdFromName(Context context, String name) {

        if (name.equalsIgnoreCase(getStringByVersion(context, R.string.create_playlist))) {
            return String.valueOf(PLAYLIST_IDS.CREATE.getValue());
        } else if (name.equalsIgnoreCase(getStringByVersion(context, R.string.favourites)) || name.equalsIgnoreCase(FAVORITES_TAG)) {
            return String.valueOf(PLAYLIST_IDS.FAVORITES.getValue());
        } else if (name.equalsIgnoreCase(getStringByVersion(context, R.string.play_next_playlist))) {//we check the id and return a custom one if it's the queue
            return String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue());
        } else {
            String playListId = "";

            for (PlayList pl : MusicService.playLists) {
                // An entry is skipped only when both names are present and differ; an entry whose
                // name is null is taken as a match unless its type is the create type.
                if (name != null && pl.getName() != null && !pl.getName().equalsIgnoreCase(name)) {
                    //just continue
                } else if (pl.getPlaylistType() != PlayList.TYPE_PLAYLIST.CREATE.getValue()) {
                    playListId = pl.getId();
                    break;
                }
            }

            return playListId;
        }
    }

    /**
     * Return the cursor for a playlist uri passed as parameter
     *
     * @param context    - the calling activity
     * @param uri        - the uri of the playlist whose cursor is requested
     * @param projection - the columns to return
     * @param sortOrder  - parameter to sort playlists against
     * @return the cursor
     */
    public static Cursor getPlayListsCursor(Context context, Uri uri, String[] projection, String sortOrder) {
        // Runs an unfiltered query with the given projection and sort; any exception from the
        // provider is logged and turned into null, so callers must check for null.
        try {
            return context.getContentResolver().query(uri, projection, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends the database playlists to MusicService.playLists, so that list must be created
     * beforehand, as getAllPlayLists does. A failure is logged and leaves the list as it was.
     */
    private static void getPlayListsFromDb(Context context) {
        try {

            PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
            MusicService.playLists.addAll(playlistsDatabase.getAllPlayLists());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the device playlists sorted by name and skips rows with an empty or "null" name or
     * data path. With the flag off, each playlist is added to memory with its member count. With
     * the flag on, it copies playlists into the local database: a playlist is copied and added
     * only if it is in neither memory nor the database and at least one of its songs resolves. It
     * ends by setting "copied_old_playlists", which the early return for an empty result skips.
     */
    public static void getPlayListsFromDevice(Context context) {
        Cursor c = null;
        try {
            String order = MediaStore.Audio.Playlists.NAME;

            c = getSimplePlayListsCursor(context, StorageHelper.PLAYLIST_URI, new String[]{
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.DATA
            }, order);
            if (c == null || c.getCount() == 0) {
                //playlists are not available
                Log.d(TAG, "getPlayListsFromDevice: Found no playlists.");
                c.close();
                return;
            }
            boolean next = c.moveToFirst();
            while (next) {
                try {

                    String playlistName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                    if (playlistName == null || playlistName.equals("null") || playlistName.length() == 0) {
                        next = c.moveToNext();
                        continue;
                    }
                    String pId = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String pData = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    if (pData == null || pData.equals("null") || pData.length() == 0) {
                        next = c.moveToNext();
                        continue;
                    }
                    Log.d(TAG, "Playlist in Device: " + pData);
                    // Built with the MediaStore id and the playlist file path; the count is filled
                    // in separately below.
                    PlayList currentPlayList = new PlayList(playlistName, 0, pId, pData, true);

                    int playListSize = getPlayListCount(context, pId, pData);

                    currentPlayList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    currentPlayList.setNumber(playListSize);


                    // Unlike the other flag checks, MusicService.localDataBase is used here
                    // without a null check; a null store throws, and the row is skipped by the
                    // catch below.
                    if (MusicService.localDataBase.getBoolean("alt_playlists")) {
                        if (!ArrayHelper.containsPlaylistByName(MusicService.playLists, currentPlayList.getName())) {
                            try {
                                // In database mode checkIfPlaylistExists asks the database by
                                // name, so a playlist copied on an earlier run is not copied
                                // again.
                                if (!checkIfPlaylistExists(context, currentPlayList.getName())) {
                                    Log.d(TAG, "getPlayListsFromDevice checkIfPlaylistExists (name) " + currentPlayList.getName());
                                    Log.d(TAG, "getPlayListsFromDevice checkIfPlaylistExists (id) " + currentPlayList.getId());
                                    // The old member list is read by MediaStore id, because the
                                    // database copy does not exist yet.
                                    LinkedList<String> songs = getAllOldPlaylistSongs(context, currentPlayList.getId());
                                    Log.d(TAG, "getPlayListsFromDevice getAllOldPlaylistSongs " + songs.size());
                                    if (!songs.isEmpty()) {
                                        createEmptyPlaylist(context, currentPlayList.getName());
                                        // No reload and no toast while copying, since this runs
                                        // during a bulk load rather than a user action.
                                        insertSongsToPlayList(context, currentPlayList.getName(), songs, false, false);
                                        //insert copy of playlist into memory
                                        MusicService.playLists.add(currentPlayList);
                                        Log.d(TAG, "getPlayListsFromDevice insertSongsToPlayList");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //copied to local storage
                    } else {
                        //insert copy of playlist into memory
                        MusicService.playLists.add(currentPlayList);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //get next song if there is any
                next = c.moveToNext();
            }
            // The cursor is set to null after closing, so the check after the try does not close
            // it a second time.
            if (c != null) {
                c.close();
                c = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            c.close();
            c = null;
        }
        Log.d(TAG, "getPlayListsFromDevice finished");
        // Reached after the loop and after any caught exception, but not after the early return
        // for an empty playlist table.
        MusicService.localDataBase.putBoolean("copied_old_playlists", true);
    }

    /**
     * This method will return the matching PlayList from the given ID
     * from either the Media Store or the local in case of locally saved
     * playlists
     *
     * @param context     local context
     * @param inner_value String - PlayListID
     */
    private static PlayList getPlaylistByIdInner(Context context, String inner_value) {//TODO hide playlist from list in case playlist was removed from storage
        // Fallback lookup used when a playlist is not found in memory. Favorites come from the
        // database by tag, recents give a new empty PlayList object, and in database mode the
        // database lookup is returned even when it is null. In MediaStore mode the id must parse
        // as a long above 0; the single playlist row is then read and its member count attached.
        // Any failure, including a non-numeric id or an empty cursor, ends with null.
        try {

            Log.d(TAG, "getPlaylistByIdInner: " + inner_value);

            if (inner_value.equals(String.valueOf(PLAYLIST_IDS.FAVORITES))) {
                //get all favorites

                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                return playlistsDatabase.getPlayListFromName(FAVORITES_TAG);
            } else if (inner_value.equals(String.valueOf(PLAYLIST_IDS.RECENTS))) {
                //create fake object for recents playlist
                PlayList favList = new PlayList(RECENTLY_TAG, 0, String.valueOf(PLAYLIST_IDS.RECENTS.getValue()), null);
                favList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
                return favList;
            }

            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                PlayList playList = playlistsDatabase.getPlayListFromId(inner_value);
                if (playList != null) {
                    Log.d(TAG, "getPlaylistByIdInner: " + playList.getId());
                }
                return playList;
            }


            Cursor c = null;
            long num = Long.parseLong(inner_value);
            if (num > 0) {
                // Appending the id to the playlists URI addresses exactly that playlist row, so
                // only the first row needs reading.
                Uri playlistUri = ContentUris.withAppendedId(StorageHelper.PLAYLIST_URI, num);
                c = getSimplePlayListsCursor(context, playlistUri, null, null);
                try {
                    // Columns are read from the first row. Any exception falls
                    // through to the null return.
                    c.moveToFirst();
                    String playlistName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                    String pId = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String pData = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    PlayList currentPlayList = new PlayList(playlistName, 0, pId, pData);

                    // getPlayListCount takes the id and the data path, so a radio file with no
                    // MediaStore members is counted from its parsed items.
                    int playListSize = getPlayListCount(context, pId, pData);

                    currentPlayList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    currentPlayList.setNumber(playListSize);
                    Log.d(TAG, "getPlaylistByIdInner: " + currentPlayList.getId());

                    if (c != null) {
                        c.close();
                    }

                    return currentPlayList;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (c != null) {
                        c.close();
                    }
                }

            }
            Log.d(TAG, "getPlaylistByIdInner also null");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on the caller's thread and returns the song ids for a playlist id, using the same
     * branches enterPlaylist uses but without its type check, so any other type is read by name as
     * a regular playlist. Any exception is logged, and the ids gathered so far are returned, or an
     * empty list.
     */
    public static LinkedList<String> getPlaylistCreationViewSongs(final Context context, final String playListName) {
        LinkedList<String> playlistSongs = new LinkedList<>();

        Log.d(TAG, "getPlaylistCreationViewSongs: " + playListName);

        try {

            // The argument is passed to getPlayListFromId and so is treated as an id; a null
            // result throws when its id is logged, and the caller gets an empty list.
            PlayList playlist = getPlayListFromId(context, playListName);
            Log.d(TAG, "PlayList id: " + playlist.getId());
            Log.d(TAG, "PlayList type: " + playlist.getPlaylistType());
            if (playListName.equals(String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue()))) {//if Next queue
                Log.d(TAG, "get Next Playlist Inner Songs");
                // Like enterPlaylist, the play-next branch requires a selected playlist, and it
                // adds from MusicService.queueList without creating the queue first; a null queue
                // throws and gives an empty result.
                Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());

                playlistSongs.addAll(MusicService.queueList);//all play next songs
            } else if (playlist.getId().equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue()))) {//if Favorites queue
                //get the songs from the appropriate playlist
                Log.d(TAG, "get Favorites Playlist Inner Songs");
                //TODO far from perfection

                playlistSongs.addAll(getAllPlaylistSongs(context, FAVORITES_TAG));
                Log.d(TAG, "Favorites Playlist Inner Songs: " + playlistSongs.size());
            } else if (playlist.getId().equals(String.valueOf(PLAYLIST_IDS.RECENTS.getValue()))) {//if Recents queue
                //get the songs from the appropriate playlist
                Log.d(TAG, "get Recently Added Playlist Inner Songs");
                playlistSongs.addAll(getAllPlaylistSongs(context, RECENTLY_TAG));
                Log.d(TAG, "Recently Added Playlist Inner Songs: " + playlistSongs.size());
            } else {//else normal queue
                //get the songs from the appropriate playlist
                playlistSongs.addAll(getAllPlaylistSongs(context, playlist.getName()));
                //get the songs from the appropriate playlist
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return playlistSongs;
    }

    /**
     * Reads the name, id and data path of the playlist at the URI and attaches its member count.
     * Each row replaces the result of the one before, so for a multi-row URI the last row that
     * reads without error wins; the single-row URI returned by an insert gives that one playlist.
     * No rows, a failed query, or rows that all fail to read give null.
     */
    public static PlayList getPlaylistFromUri(Context context, Uri uri) {
        Cursor c = null;
        try {
            String order = MediaStore.Audio.Playlists.NAME;

            c = getSimplePlayListsCursor(context, uri, new String[]{
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.DATA
            }, order);
            // Closes the cursor before returning when the query matched nothing, so no cursor is
            // left open.
            if (c == null || c.getCount() == 0) {
                //playlists are not available
                Log.d(TAG, "Found no playlists with uri: " + uri);
                if (c != null) {
                    c.close();
                }
                return null;
            }
            boolean next = c.moveToFirst();
            PlayList currentPlayList = null;
            while (next) {
                try {

                    String playlistName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                    String pId = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String pData = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    currentPlayList = new PlayList(playlistName, 0, pId, pData);
                    int playListSize = getPlayListCount(context, pId, pData);
                    currentPlayList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    currentPlayList.setNumber(playListSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //get next song if there is any
                next = c.moveToNext();
            }


            if (c != null) {
                c.close();
            }
            // Reading the id here throws when no row could be read; the catch below then closes
            // the cursor and returns null.
            Log.d(TAG, "Found Playlist? " + currentPlayList.getId());
            return currentPlayList;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c != null) {
            c.close();
        }
        return null;
    }

    /**
     * Same query as getPlayListsCursor: no selection, exceptions logged and turned into null, so
     * callers must handle a null cursor.
     */
    public static Cursor getSimplePlayListsCursor(Context context, Uri uri, String[] projection, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the playlist by id and parses its file as a streaming playlist, then walks its items
     * when streaming is allowed. An item is used only when its URL is not the path of a song on
     * the device. Any exception, including a missing playlist or file, is logged and the method
     * returns null.
     */
    public static Song getStreamingPlaylistSong(Context context, String playlist) {
        try {
            Log.d(TAG, "Load Songs From Streaming PlayList, Look For ID - " + playlist);

            StreamingPlaylistsManager md = new StreamingPlaylistsManager(context);
            PlayList localPlayList = getPlayListFromId(context, playlist);
            File streamingFile = new File(localPlayList.getLocation());
            StreamingPlaylist streamingList = md.parseStreamingFile(streamingFile);
            if (StreamingHelper.isStreamingPossible(null, streamingList)) {
                for (int i = 0; i < streamingList.getPlaylistItems().size(); i++) {
                    if (!SongsQueryManager.checkIfSongPathExistsInDevice(context, streamingList.getPlaylistItems().get(i).getItemUrl())) {
                        Song radioSong;
                        // Fallback cover is the path of an android.resource URI for the app's
                        // default cover drawable.
                        String icon = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" + context.getPackageName() +
                                "/" + R.drawable.defaul_cover).getPath();
                        // Each radio song is built from the streaming file's path; the item URL is
                        // kept separately as its sub-item path.
                        radioSong = SongsQueryManager.createRadioSong(context, streamingFile.getPath());
                        radioSong.setSubItemPath(streamingList.getPlaylistItems().get(i).getItemUrl());
                        String songTitle = streamingList.getPlaylistItems().get(i).getItemName();

                        // Items without a name get the title "Live Media".
                        radioSong.setTitle(songTitle != null ? songTitle : "Live Media");
                        radioSong.setArtist(radioSong.getPath());
                        radioSong.setAlbum(radioSong.getPath());
                        // Icon URLs starting with "http:" have that prefix changed to "https:";
                        // items without an icon use the default cover path built above.
                        radioSong.setAlbumArtLink(streamingList.getPlaylistItems().get(i).getItemIcon() != null ? streamingList.getPlaylistItems().get(i).getItemIcon().replaceFirst("^http:", "https:") : icon);
                        // The song id is the playlist id, and the item's index in the file is
                        // stored as its number.
                        radioSong.setId(playlist);
                        radioSong.setNumber(i);
                    }

                }
            }


            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Loads a string resource and replaces every match of the player-name string with the
     * header-radio string; replaceAll reads its first argument as a regular expression. When
     * whichPitch is LOVE, every "432" in the result is also replaced with "528". All
     * reserved-label comparisons in this class go through here, so stored names match only if they
     * were built the same way.
     */
    private static String getStringByVersion(Context context, int resId) {
        String name = context.getString(resId).replaceAll(context.getString(R.string.player_name), context.getString(R.string.header_radio));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                name = name.replaceAll("432", "528");
            }
        }

        return name;
    }

    /**
     * Adds one song id and does not refresh any view. Null arguments are ignored. The play-next
     * label, uppercased and compared exactly, appends to the in-memory queue, which allows
     * duplicates. Favorites, and any playlist in database mode, go to the database by name. In
     * MediaStore mode an unknown name first creates the playlist and adds the song at order 1; an
     * existing one gets the song at one past its largest PLAY_ORDER.
     */
    public static void insertSongToPlayList(Context context, final String whichPlayList, final String newTrackID) {
        if (whichPlayList == null || newTrackID == null) return;
        Log.d(TAG, "insertSongToPlayList: " + newTrackID);
        Cursor curs = null;
        int playlistID = -1;
        if (whichPlayList.equals(getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }
            MusicService.queueList.add(newTrackID);
        } else {
            if (whichPlayList.equals(FAVORITES_TAG) || whichPlayList.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                //handle favorites
                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                playlistsDatabase.insertSongToPlayList(FAVORITES_TAG, newTrackID);

            } else {
                if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                    PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                    playlistsDatabase.insertSongToPlayList(whichPlayList, newTrackID);
                } else {

                    try {
                        // An unknown name resolves to the empty string, whose parse throws, so
                        // playlistID stays -1 and the create path below is taken.
                        playlistID = Integer.parseInt(getPlayListIdFromName(context, whichPlayList));
                    } catch (Exception e) {
                        //no numeric id means the playlist doesn't exist yet
                    }
                    Uri newPlaylistUri = null;
                    int base = 1;
                    if (playlistID == -1) {
                        ContentValues playlistVal = new ContentValues(1);
                        playlistVal.put(MediaStore.Audio.Playlists.NAME, whichPlayList);
                        // If the insert returns no URI, newPlaylistUri stays null and no member is
                        // written.
                        Uri createdUri = context.getContentResolver().insert(StorageHelper.PLAYLIST_URI, playlistVal);
                        if (createdUri != null) {
                            newPlaylistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(createdUri));
                        }
                    } else {
                        newPlaylistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);
                        // Only PLAY_ORDER is read, sorted descending, so the first row holds the
                        // largest order. For example, orders 1, 2 and 5 give base 6.
                        curs = getSimplePlayListsCursor(context, newPlaylistUri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
                        if (curs != null) {
                            // Base is the largest play order plus one, or 1 when the
                            // playlist has no members.
                            if (curs.moveToFirst())
                                base = curs.getInt(0) + 1;
                            curs.close();
                        }

                        Log.d(TAG, "Writing playlist - " + whichPlayList);
                        Log.d(TAG, "Writing playlist with id - " + playlistID);
                    }
                    if (newPlaylistUri != null) {
                        try {
                            Log.d(TAG, "Writing trackID - " + newTrackID);
                            ContentValues[] values = new ContentValues[]{new ContentValues()};
                            values[0].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (base));
                            values[0].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, newTrackID);
                            // Written through the application context's resolver; an insert
                            // failure is logged and the song is not added.
                            context.getApplicationContext().getContentResolver().insert(newPlaylistUri, values[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }


            }
        }
        if (curs != null) {
            curs.close();
            curs = null;
        }
    }

    /**
     * Insert a Playlist together with all of its songs
     *
     * @param context         - Context
     * @param playList        - String
     * @param songsToAdd      - LinkedList<String>
     * @param reload          - Boolean - whether the main adapter should reload or not
     * @param showSpecialToast - Boolean
     */

    public static void insertSongsToPlayList(Context context, final String playList, final LinkedList<String> songsToAdd,
                                             boolean reload, boolean showSpecialToast) {
        // Adds several song ids to a playlist by name, then schedules a view refresh. A null name
        // or a null or empty song list returns early, so no toast or refresh happens. In the
        // favorites and database cases the caller's list is extended in place with the playlist's
        // current songs before the combined list is written, so the caller sees its list grow.
        // getAllPlaylistSongs removes any duplicates when reading.
        Log.d(TAG, "insertSongsToPlayList " + playList);
        Log.d(TAG, "insertSongsToPlayList " + songsToAdd.size());
        if (playList == null || songsToAdd == null || songsToAdd.isEmpty()) return;
        Cursor curs = null;
        int playlistID = -1;
        if (playList.equals(getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }
            // Play-next songs are appended in the given order to the in-memory queue, after
            // anything already queued.
            MusicService.queueList.addAll(songsToAdd);
        } else if (playList.equals(FAVORITES_TAG) || playList.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
            songsToAdd.addAll(getAllPlaylistSongs(context, FAVORITES_TAG));

            //handle favorites
            PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
            playlistsDatabase.insertSongsToPlayList(FAVORITES_TAG, songsToAdd);

        } else {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                songsToAdd.addAll(getAllPlaylistSongs(context, playList));

                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                playlistsDatabase.insertSongsToPlayList(playList, songsToAdd);
            } else {
                try {
                    // As in insertSongToPlayList, an unknown name leaves -1, which switches to
                    // create mode.
                    playlistID = Integer.parseInt(getPlayListIdFromName(context, playList));
                } catch (Exception e) {
                    //no numeric id means the playlist doesn't exist yet
                }
                Uri newPlaylistUri = null;
                if (playlistID == -1) {
                    //create mode
                    Log.d(TAG, "insertSongsToPlayList create");

                    // Creating the playlist gives a row whose id is parsed and used as the target;
                    // a null result would throw at the next line, which is outside any catch here.
                    PlayList thePlayList = createEmptyPlaylist(context, playList);

                    playlistID = Integer.parseInt(thePlayList.getId());
                }
                Log.d(TAG, "insertSongsToPlayList existing: " + playlistID);
                if (playlistID != -1) {
                    newPlaylistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);
                    curs = getSimplePlayListsCursor(context, newPlaylistUri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
                    int base = 1;
                    if (curs != null) {
                        // PLAY_ORDER for the new rows starts one above the first row of the
                        // descending query, the largest order. For example, if the largest order
                        // is 3, base becomes 4. With no rows, base stays 1.
                        if (curs.moveToFirst())
                            base = curs.getInt(0) + 1;
                        curs.close();
                    } else {
                        base = 1;
                    }

                    Log.d(TAG, "Writing playlist - " + playList);
                    Log.d(TAG, "Writing playlist with id - " + playlistID);
                    Log.d(TAG, "insertSongsToPlayList uri " + newPlaylistUri);

                    if (newPlaylistUri != null) {
                        try {

                            String trackID;
                            // One ContentValues per song, each inserted on its own. For example,
                            // with base 4 and songs [a, b, c], the orders written are 4, 5 and 6.
                            ContentValues[] values = new ContentValues[songsToAdd.size()];
                            for (int i = 0; i < values.length; i++) {
                                try {
                                    trackID = songsToAdd.get(i);
                                    Log.d(TAG, "Writing trackID - " + trackID);
                                    values[i] = new ContentValues();
                                    values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (base));
                                    base++;
                                    values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackID);

                                    context.getApplicationContext().getContentResolver().insert(newPlaylistUri, values[i]);
                                } catch (SecurityException securityException) {
                                    securityException.printStackTrace();

                                    // When the flag is already on, the refused song is skipped and
                                    // the loop goes on with the next one.
                                    if (!MusicService.localDataBase.getBoolean("alt_playlists")) {
                                        Log.d(TAG, "Enforcing Alt Playlists - " + songsToAdd.get(i));
                                        MusicService.localDataBase.putBoolean("alt_playlists", true);
                                        insertSongsToPlayList(context, playList, songsToAdd, true, false);
                                        return;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                        }

                    }
                }

            }


        }

        if (showSpecialToast) {
            // The toast is posted to the main thread with a 200 ms delay.
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //show toast
                        PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.playlist_playing) + " " + playList + " Was Saved", Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        if (curs != null) {
            curs.close();
            curs = null;
        }
        Log.d(TAG, "insertSongsToPlayList reload: " + reload);

        // Always scheduled, with a 200 ms delay on the main thread. With reload set and a playlist
        // selected, the inner view re-enters that selected playlist, which may not be the one just
        // written. In every other case PlayerUiHelper.finishPlayListUpdateFromOutside is called.
        ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Constants.currentlySelectedPlayList != null && reload) {
                        Log.d(TAG, "insertSongsToPlayList Inside a playlist");
                        if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                            enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), reload);
                        } else {
                            PlayerUiHelper.finishPlayListUpdateFromOutside(context);
                        }

                    } else {
                        PlayerUiHelper.finishPlayListUpdateFromOutside(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reads the whole favorites list from the database on every call and searches it in order; a
     * null id gives false unless the list holds a null.
     */
    public static boolean isSongInFavorites(Context context, String songID) {
        LinkedList<String> favs = getAllPlaylistSongs(context, FAVORITES_TAG);
        return favs.contains(songID);
    }

    /**
     * Removes a song from playlist from both global list and local db
     *
     * @param context      local application context
     * @param playListName the name of the playlist
     * @param song_id      the song id to remove
     */
    public static int removeSongFromPlaylist(Context context, String playListName, String song_id) {
        Log.d(TAG, "removeSongFromPlaylist, whichFragment - " + Constants.whichFragment);
        int itemsDeleted = 0;
        try {

            if (playListName.equals(getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
                if (MusicService.queueList != null) {
                    MusicService.queueList.remove(song_id);
                }
            } else {
                if (playListName.equals(FAVORITES_TAG) || playListName.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                    //handle favorites
                    PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                    playlistsDatabase.removeSongFromPlaylist(FAVORITES_TAG, song_id);

                } else {
                    if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                        PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                        playlistsDatabase.removeSongFromPlaylist(playListName, song_id);

                    } else {
                        // The playlist name must resolve to a numeric id; an unknown name fails to
                        // parse, and the outer catch skips the view refresh and returns 0.
                        final Uri deleteUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(getPlayListIdFromName(context, playListName))); //id is the id of the playlsit
                        final String whereClause = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
                        itemsDeleted = context.getContentResolver().
                                delete(deleteUri, whereClause, new String[]{song_id});
                    }

                }
            }

            // With no playlist selected, only the playlist list screen is redrawn. With one
            // selected, the inner view re-enters the playlist by its resolved id, and any other
            // screen gets the outside-update call.
            if (Constants.currentlySelectedPlayList == null) {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                    PlayerUiHelper.setPlayLists(context);
                }
            } else {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                    Log.d(TAG, "removeSongFromPlaylist, enterPlaylist - " + playListName);


                    enterPlaylist(context, getPlayListIdFromName(context, playListName), true);
                } else {
                    PlayerUiHelper.finishPlayListUpdateFromOutside(context);
                }

            }


            Log.d(TAG, "tracks deleted=" + itemsDeleted);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemsDeleted;

    }

    /**
     * Removes the given ids from a playlist by name; result counts deleted rows only in MediaStore
     * mode and stays 0 for favorites and database mode. When enter is true, the same ids are then
     * inserted into the currently selected playlist by its name, with no reload and no toast. That
     * step needs a selected playlist, and a missing one throws into the catch below.
     */
    public static int removeSongsFromPlaylist(Context context, String playListName, final LinkedList<String> songsToRemove, boolean enter) {//remove selected songs method
        int result = 0;
        try {

            if (playListName.equals(FAVORITES_TAG) || playListName.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                //handle favorites
                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                // The database gets its own copy, so later changes to songsToRemove, such as the
                // insert below extending it in place, do not reach that call.
                playlistsDatabase.removeSongsFromPlaylist(FAVORITES_TAG, new LinkedList<>(songsToRemove));

            } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase playlistsDatabase = PlaylistsDatabase.getInstance(context);
                playlistsDatabase.removeSongsFromPlaylist(playListName, new LinkedList<>(songsToRemove));

            } else {
                // A name that does not resolve to a numeric id throws NumberFormatException before
                // any delete; it is logged and result stays 0.
                try {
                    final Uri deleteUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(getPlayListIdFromName(context, playListName))); //id is the id of the playlsit
                    final String whereClause = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
                    for (int i = 0; i < songsToRemove.size(); i++) {
                        int songDeleteResult = context.getContentResolver().
                                delete(deleteUri, whereClause, new String[]{songsToRemove.get(i)});
                        // result holds the sum of all delete counts. For
                        // example, three deletions of 1 row each give 3.
                        result += songDeleteResult;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "tracks deleted=" + result);
            if (enter) {
                insertSongsToPlayList(context, Constants.currentlySelectedPlayList.getName(), songsToRemove, false, false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * A null or empty name is ignored. Otherwise the songs are inserted with reload and toast on,
     * so the saved confirmation appears. An empty song list still returns early inside
     * insertSongsToPlayList, with no toast.
     */
    public static void savePlayList(Context context, String playListName, final LinkedList<String> finalSongsList) {
        if (playListName == null || playListName.length() <= 0) return;


        Log.d(TAG, "Send Song To Save to playlist - " + playListName);
        insertSongsToPlayList(context, playListName, finalSongsList, true, true);


    }

}
