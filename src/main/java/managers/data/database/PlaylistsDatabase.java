/*
 * Stores playlists in one SQLite table where each row holds a title, a song count and the
 * playlist's song ids joined into a single text field with the separator "__,__". The static
 * converters turn id or Song lists into that text and back, resolving ids through ArrayHelper so
 * ids that no longer map to a song are dropped on read. Read methods map rows into PlayList
 * objects by column index. Write methods read the current ids, change the list in memory, then
 * rewrite both count and songs for the row matched by _id inside a transaction. Name-based
 * overloads resolve the PlayList first and then delegate to the PlayList overload.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import managers.data.ArrayHelper;

import objects.Constants;
import objects.PlayList;
import objects.Song;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate when the database file is first created and
 * onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
public class PlaylistsDatabase extends SQLiteOpenHelper {

    private static final String TAG = PlaylistsDatabase.class.getName();

    /**
     * Holds the instance that getInstance hands out; it is public, so other code can read or
     * reassign it directly.
     */
    public static PlaylistsDatabase instance;

    // Database Info
    public static final String DATABASE_NAME = "playlists_db";
    /**
     * Raising this number makes the framework call onUpgrade, which discards every stored
     * playlist.
     */
    public static final int DATABASE_VERSION = 1;

    // Table Names
    private static final String TABLE1_NAME = "playlists";

    // Playlist Table Columns
    public static final String UID = "_id";
    public static final String TITLE = "title";
    /**
     * Count is declared TEXT and written as a decimal string, but it is read back with getInt,
     * which relies on SQLite converting the text to a number.
     */
    public static final String COUNT = "count";
    public static final String SONGS = "songs";
    /**
     * Path is never written by this class, so rows keep NULL there.
     */
    public static final String PATH = "path";

    // Playlist Table Create Statements
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME +
            " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            TITLE + " TEXT, " +
            COUNT + " TEXT, " +
            SONGS + " TEXT, " +
            PATH + " TEXT" +
            ");";

    /**
     * Used by dropDB and onUpgrade; IF EXISTS keeps it from failing when the table is already
     * gone.
     */
    private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;

    private static final String SQLCOUNT1 = "SELECT COUNT(*) FROM " + TABLE1_NAME + " WHERE " + TITLE + "=?";

    /**
     * Leaves _id to AUTOINCREMENT and path to NULL; createEmptyPlaylist binds the three
     * placeholders in the order title, count, songs.
     */
    private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME + " (" + TITLE + ", " + COUNT + ", " + SONGS + ") VALUES (?, ?, ?)";

    private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;

    /**
     * Lazily builds the helper from the first caller's context; later calls return that same
     * instance and ignore their context argument.
     */
    public static PlaylistsDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new PlaylistsDatabase(context);
        }

        return instance;
    }

    private PlaylistsDatabase(Context context) {
        // A null cursor factory selects the default cursor; the database file is opened only when
        // a readable or writable database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Joins song ids into the stored text form and skips null entries, so ["7", null, "9"] becomes
     * "7__,__9". A null list throws inside the try, so the method returns the empty string.
     */
    public static String convertSongIdListToString(LinkedList<String> songList) {

        String songsInPlaylist = "";

        try {

            List<String> ids = new ArrayList<>();

            for (String song : songList) {

                if (song == null) {
                    continue;
                }

                ids.add(song);
            }

            songsInPlaylist = convertListToString(ids);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return songsInPlaylist;
    }

    /**
     * Appends each id followed by the separator, then trims the last separator: ["a","b"] builds
     * "a__,__b__,__" and returns "a__,__b". A null or empty list appends an empty id plus one
     * separator, so trimming leaves "" and both cases store an empty songs field.
     */
    public static String convertListToString(List<String> ids) {

        StringBuilder songsInPlaylist = new StringBuilder();

        try {

            if (ids != null && !ids.isEmpty()) {

                for (String id : ids) {
                    songsInPlaylist.append(id).append("__,__");
                }

            } else {

                songsInPlaylist.append("").append("__,__");

            }

            // drop the trailing separator
            songsInPlaylist.setLength(songsInPlaylist.length() - "__,__".length());

            Log.d(TAG, "songsInPlaylist: " + songsInPlaylist.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return songsInPlaylist.toString();
    }

    /**
     * Gives the same output as convertSongIdListToString, but takes Song objects and stores each
     * song's getId(). Null songs are skipped, and a null list makes the size log throw, so the
     * method returns "".
     */
    public static String convertSongsListToString(LinkedList<Song> songList) {

        String songsInPlaylist = "";

        try {

            Log.d(TAG, "convertSongsListToString: " + songList.size());

            List<String> ids = new ArrayList<>();

            for (Song song : songList) {

                if (song == null) {
                    continue;
                }
                Log.d(TAG, "convertSongsListToString: " + song.getId());
                ids.add(song.getId());
            }

            Log.d(TAG, "convertSongsListToString: " + ids.size());
            songsInPlaylist = convertListToString(ids);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return songsInPlaylist;
    }

    /**
     * Splits the stored text with no filtering and no error handling: a null argument throws, and
     * "" gives a one-element list holding "". The list comes from Arrays.asList, so it is
     * fixed-size and add or remove throw.
     */
    public static List<String> convertStringToList(String songs) {

        List<String> ids = Arrays.asList(songs.split("__,__"));

        return ids;
    }

    /**
     * Parses stored text back into ids, keeping only non-empty ids for which
     * ArrayHelper.getSongFromId finds a song. String.split drops trailing empty pieces and the
     * length check skips inner ones, so "a__,____,__b" yields a and b if both resolve. Any
     * exception, including one from a null argument, returns an empty list.
     */
    public static LinkedList<String> convertStringToSongIdList(String songs) {

        LinkedList<String> listOfSongs = new LinkedList<String>();

        try {

            Log.d(TAG, "convertStringToSongIdList: " + songs);

            List<String> mySongs = Arrays.asList(songs.split("__,__"));

            listOfSongs = new LinkedList<String>();

            Log.d(TAG, "Song Ids - " + mySongs.size());

            for (int i = 0; i < mySongs.size(); i++) {

                if (mySongs.get(i) != null && mySongs.get(i).length() > 0) {


                    // The Song is looked up only to confirm the id still resolves; the id string,
                    // not the Song, goes into the result.
                    Song song = ArrayHelper.getSongFromId(mySongs.get(i));

                    if (song != null) {
                        listOfSongs.add(mySongs.get(i));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<String>();
        }

        return listOfSongs;
    }

    /**
     * Parses and filters the same way as convertStringToSongIdList, but returns the resolved Song
     * objects, so its size counts only the ids that still resolve.
     */
    public static LinkedList<Song> convertStringToSongList(String songs) {

        LinkedList<Song> listOfSongs = new LinkedList<Song>();

        try {

            Log.d(TAG, "convertStringToSongList: " + songs);

            List<String> mySongs = Arrays.asList(songs.split("__,__"));

            listOfSongs = new LinkedList<Song>();

            Log.d(TAG, "Song Ids - " + mySongs.size());

            for (int i = 0; i < mySongs.size(); i++) {

                if (mySongs.get(i) != null && mySongs.get(i).length() > 0) {


                    Song song = ArrayHelper.getSongFromId(mySongs.get(i));

                    if (song != null) {
                        listOfSongs.add(song);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<Song>();
        }

        return listOfSongs;
    }

    /**
     * Existence is decided through getPlayListFromName. Asking about the reserved favorites title
     * therefore inserts that row when it is missing, and then reports true if the insert and
     * re-query succeed.
     */
    public boolean checkIfPlaylistExists(String playlistName) {

        boolean playlistExists = false;

        if (getPlayListFromName(playlistName) != null) {
            playlistExists = true;
        }

        Log.d(TAG, "checkIfPlaylistExists:" + playlistExists);

        return playlistExists;
    }

    /**
     * Resolves the playlist by title and delegates. An unknown title yields null, which the other
     * overload absorbs in its catch without writing.
     */
    public void clearPlaylist(String playlistName) {

        PlayList playlist = getPlayListFromName(playlistName);
        clearPlaylist(playlist);
    }

    /**
     * Empties the row matched by _id: count becomes "0" and songs becomes "", because an empty
     * list converts to the empty string. Exceptions, such as the one from a null playlist, are
     * printed and nothing is written.
     */
    public void clearPlaylist(PlayList playlist) {

        try {

            Log.d(TAG, "clearPlaylist: " + playlist.getId());

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {

                ContentValues values = new ContentValues();

                values.put(PlaylistsDatabase.COUNT, String.valueOf(0));
                values.put(PlaylistsDatabase.SONGS, PlaylistsDatabase.convertSongsListToString(new LinkedList<Song>()));

                db.update(TABLE1_NAME, values, PlaylistsDatabase.UID + " = " + playlist.getId(), null);

                // Marking success before endTransaction is what commits the update; the finally
                // block still ends the transaction on failure, which rolls it back.
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts a new row with count "0" and an empty songs field. Titles are not constrained to be
     * unique, so calling this for an existing title adds a second row, and name lookups then read
     * whichever matching row the query returns first.
     */
    public void createEmptyPlaylist(String playlistName) {

        try {

            Log.d(TAG, "createEmptyPlaylist:" + playlistName);

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            SQLiteStatement stmtInsert = null;

            try {

                stmtInsert = db.compileStatement(SQLINSERT1);

                stmtInsert.bindString(1, playlistName);
                stmtInsert.bindString(2, String.valueOf(0));
                // The empty string matches what convertListToString produces for an empty list, so
                // parsing treats new and cleared playlists alike.
                stmtInsert.bindString(3, "");

                stmtInsert.execute();
                stmtInsert.clearBindings();

                db.setTransactionSuccessful();

            } finally {

                // Closing the compiled statement before endTransaction releases it whether or not
                // execute succeeded.
                if (stmtInsert != null) {
                    stmtInsert.close();
                }

                db.endTransaction();
            }

        } catch (SQLException e) {

            // Only SQLException is caught here; SQLiteException is a subclass, so database errors
            // are printed while other runtime exceptions reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * Deletes by title when playlistName is non-null and by _id otherwise; the title form removes
     * every row with that title.
     */
    public void deletePlaylist(String playlistName, String playlistId) {

        try {


            Log.d(TAG, "deletePlaylist:" + playlistName);

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            String table = "";
            String whereClause = "";
            String[] whereArgs = new String[]{};

            if (playlistName != null) {

                table = TABLE1_NAME;
                whereClause = PlaylistsDatabase.TITLE + " = ?";
                whereArgs = new String[]{playlistName};

            } else {

                table = TABLE1_NAME;
                whereClause = PlaylistsDatabase.UID + " = ?";
                whereArgs = new String[]{playlistId};
            }

            db.delete(table, whereClause, whereArgs);

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Drops the playlists table inside a transaction and does not recreate it; any exception
     * propagates to the caller.
     */
    public void dropDB() {

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement stmtInsert = db.compileStatement(DROP_TABLE1);

        stmtInsert.execute();
        stmtInsert.clearBindings();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds each kept row as a REGULAR PlayList from its title, count column and _id. The
     * reserved titles are compared case-insensitively, and an empty table gives an empty list.
     */
    public LinkedList<PlayList> getAllPlayLists() {

        Cursor cursor = null;

        LinkedList<PlayList> playlists = new LinkedList<PlayList>();

        try {

            SQLiteDatabase db = getReadableDatabase();

            // Passing null for the columns selects every column in table order, which is what
            // makes the fixed indexes 0 to 3 valid.
            cursor = db.query(TABLE1_NAME, null, null, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    Log.d(TAG, "Query Playlists:" + cursor.getCount());

                    do {

                        // skip the built-in favorites and recently played playlists
                        if (!cursor.getString(1).equalsIgnoreCase("PITCHER_FAVORITES_PLAYLIST") &&
                                !cursor.getString(1).equalsIgnoreCase("PITCHER_RECENTLY_PLAYLIST")) {

                            // The count is taken from the stored count column rather than from
                            // resolving the songs field, so it can differ from getPlayListCount.
                            PlayList playlist = new PlayList(cursor.getString(1),
                                    cursor.getInt(2),
                                    String.valueOf(cursor.getInt(0)),
                                    null);

                            playlist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());

                            playlists.add(playlist);
                        }

                    } while (cursor.moveToNext());
                }

                // The cursor is closed after reading or on SQLiteException; another exception
                // leaves it open.
                cursor.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlists:" + playlists.size());

        return playlists;
    }

    /**
     * Reads the songs field of the first row with this title and returns the ids that still
     * resolve to songs; an unknown title or any exception yields an empty list. The insert and
     * remove methods start from this list, so ids that no longer resolve are dropped from the row
     * when it is rewritten.
     */
    public LinkedList<String> getAllPlaylistSongs(String playlistName) {

        Cursor cursor = null;

        Log.d(TAG, "Query Playlist Songs:" + playlistName);

        LinkedList<String> playlistSongs = new LinkedList<String>();

        try {

            SQLiteDatabase db = getReadableDatabase();

            cursor = db.query(TABLE1_NAME, null, PlaylistsDatabase.TITLE + " =? ", new String[]{playlistName}, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    Log.d(TAG, "Query Playlist by Name:" + playlistName);

                    playlistSongs.addAll(PlaylistsDatabase.convertStringToSongIdList(cursor.getString(3)));
                }

                cursor.close();
            }

            Log.d(TAG, "Query Playlist by Name playlistSongs:" + playlistSongs.size());

        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlist Songs:" + playlistSongs.size());

        return playlistSongs;
    }

    /**
     * Returns an open cursor over all rows that the caller owns and must close. Calling getCount
     * forces the query to run here, so query errors surface in this method.
     */
    public Cursor getLocalDataQuery() {

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE1_NAME, null, null, null, null, null, null);

        Log.d(TAG, "DB Values - " + cursor.getCount());

        return cursor;
    }

    /**
     * Counts songs by parsing the songs field and resolving each id, ignoring the stored count
     * column. It returns 0 when the title is unknown or anything throws. For example, the field
     * "a__,__b__,__c" gives 2 if b no longer resolves.
     */
    public int getPlayListCount(String playlistName) {

        Cursor cursor = null;

        int playlistCount = 0;

        try {

            SQLiteDatabase db = getReadableDatabase();

            Log.d(TAG, "Query Playlist Count by Name:" + playlistName);

            cursor = db.query(TABLE1_NAME, null, TITLE + " =? ", new String[]{playlistName}, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {


                    Log.d(TAG, "Query Playlist by Name:" + playlistName);

                    playlistCount = convertStringToSongList(cursor.getString(3)).size();
                }

                cursor.close();
            }

            Log.d(TAG, "Query Playlist Count by Name result:" + playlistCount);

        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlist by Name:" + playlistCount);

        return playlistCount;
    }

    /**
     * Looks a row up by _id and marks it FAVORITES only when the requested id string equals the
     * favorites id constant, otherwise REGULAR. Unlike the name lookup, this method never creates
     * a missing favorites row, and it returns null when no row matches.
     */
    public PlayList getPlayListFromId(String playlistId) {

        Cursor cursor = null;

        PlayList playlist = null;

        Log.d(TAG, "getPlayListFromId:" + playlistId);

        try {

            SQLiteDatabase db = getReadableDatabase();

            // The id is bound as text; SQLite applies the integer column's affinity to it, so "5"
            // matches the row whose _id is 5.
            cursor = db.query(TABLE1_NAME, null, UID + " =? ", new String[]{playlistId},  null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {


                    Log.d(TAG, "Query Playlist by Id:" + playlistId);

                    playlist = new PlayList(cursor.getString(1),
                            cursor.getInt(2),
                            String.valueOf(cursor.getInt(0)),
                            null);

                    if (playlistId.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                        playlist.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                    } else {
                        playlist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    }
                }

                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlist by Id: " + ((playlist != null) ? playlist.getId() : "failed"));

        return playlist;
    }

    /**
     * Looks a row up by title and types it FAVORITES only for the reserved favorites title. The
     * database handle is obtained outside the try, so a failure to open it propagates to the
     * caller instead of producing null.
     */
    public PlayList getPlayListFromName(String playlistName) {

        Cursor cursor = null;

        PlayList playlist = null;

        Log.d(TAG, "getPlayListFromName:" + playlistName);

        SQLiteDatabase db = getReadableDatabase();

        try {

            cursor = db.query(TABLE1_NAME, null, TITLE + " =? ", new String[]{playlistName},  null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {


                    Log.d(TAG, "Query Playlist by Name:" + playlistName);

                    playlist = new PlayList(cursor.getString(1),
                            cursor.getInt(2),
                            String.valueOf(cursor.getInt(0)),
                            null);

                    // This comparison is case-sensitive, unlike the title filter in
                    // getAllPlayLists.
                    if (playlistName.equals("PITCHER_FAVORITES_PLAYLIST")) {
                        playlist.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                    } else {
                        playlist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    }
                }

                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        // the favorites playlist is created on first access
        if (playlist == null && playlistName.equals("PITCHER_FAVORITES_PLAYLIST")) {

            // createEmptyPlaylist commits in its own transaction and returns nothing, so the query
            // below is what makes the new row and its generated _id visible here.
            createEmptyPlaylist(playlistName);

            try {

                cursor = db.query(TABLE1_NAME, null, TITLE + " =? ", new String[]{playlistName},  null, null, null);

                if (cursor != null) {

                    if (cursor.moveToFirst()) {


                        Log.d(TAG, "Query Playlist by Name:" + playlistName);

                        playlist = new PlayList(cursor.getString(1),
                                cursor.getInt(2),
                                String.valueOf(cursor.getInt(0)),
                                null);

                        if (playlistName.equals("PITCHER_FAVORITES_PLAYLIST")) {
                            playlist.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                        } else {
                            playlist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                        }
                    }

                    cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();

                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        Log.d(TAG, "Query Return Playlist by Name: " + ((playlist != null) ? playlist.getId() : "failed"));

        return playlist;
    }

    /**
     * Returns the _id of the first row with this title, or -1 when no row matches or the query
     * throws. The value is read with getDouble and then cast to int.
     */
    public int getPlayListIdByName(String playlistName) {

        Cursor cursor = null;

        int id = -1;

        try {

            SQLiteDatabase db = getReadableDatabase();

            Log.d(TAG, "Query Playlist by Name:" + playlistName);

            cursor = db.query(TABLE1_NAME, null, TITLE + " =? ", new String[]{playlistName}, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    Log.d(TAG, "Query Playlist by Name:" + playlistName);

                    id = (int) cursor.getDouble(0);

                    Log.d(TAG, "id:" + id);
                }

                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Resolves the playlist by title and delegates; for the reserved favorites title, the lookup
     * first creates the row if it is missing.
     */
    public void insertSongToPlayList(String playlistName, String id) {

        PlayList playlist = getPlayListFromName(playlistName);
        insertSongToPlayList(playlist, id);
    }

    /**
     * Appends one id to the end of the current list and rewrites count and songs. The id is not
     * checked for duplicates, so adding it twice stores it twice. A null playlist throws on
     * getName and is caught before any database work.
     */
    public void insertSongToPlayList(PlayList playlist, String id) {

        try {

            Log.d(TAG, "insertSongToPlayList:" + playlist.getName());
            Log.d(TAG, "insertSongToPlayList:" + id);

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            LinkedList<String> songs = new LinkedList<String>();

            LinkedList<String> songsOld = getAllPlaylistSongs(playlist.getName());

            songs.addAll(songsOld);

            Log.d(TAG, "insertSongToPlayList songs already in playlist:" + songs.size());

            songs.add(id);

            Log.d(TAG, "insertSongToPlayList songs now in playlist:" + songs.size());

            ContentValues values = new ContentValues();
            // For example, two resolvable ids already stored plus the new one gives count "3" and
            // songs "a__,__b__,__c".
            values.put(PlaylistsDatabase.COUNT, String.valueOf(songs.size()));
            values.put(PlaylistsDatabase.SONGS, PlaylistsDatabase.convertSongIdListToString(songs));

            // try to update the item
            db.update(TABLE1_NAME, values, PlaylistsDatabase.UID + " = " + playlist.getId(), null);

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure a row exists for the title and then replaces its songs. The favorites title is
     * left out of the explicit create because getPlayListFromName has already created that row.
     */
    public void insertSongsToPlayList(String playlistName, LinkedList<String> songList) {

        // try to load the playlist from db
        PlayList playlist = getPlayListFromName(playlistName);

        if (playlist == null && !playlistName.equals("PITCHER_FAVORITES_PLAYLIST")) {
            createEmptyPlaylist(playlistName);
        } else if (playlist != null) {
            Log.d(TAG, "insertSongsToPlayList (existing): " + playlist.getId());
        }

        // Looked up again so that a row created just above is picked up with its generated _id.
        playlist = getPlayListFromName(playlistName);

        insertSongsToPlayList(playlist, songList);
    }

    /**
     * Replaces the stored list with songList rather than appending: count becomes songList.size()
     * and songs becomes the joined non-null ids. A null or empty songList leaves the row
     * untouched, but the empty transaction still commits.
     */
    public void insertSongsToPlayList(PlayList playlist, LinkedList<String> songList) {

        try {

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {

                String playlistId = playlist.getId();

                Log.d(TAG, "insertSongsToPlayList name: " + playlist.getName());
                Log.d(TAG, "insertSongsToPlayList id: " + playlistId);

                 if (songList != null && songList.size() > 0){

                     Log.d(TAG, "insertSongsToPlayList: " + songList.size());

                    ContentValues values = new ContentValues();
                    values.put(PlaylistsDatabase.COUNT, String.valueOf(songList.size()));
                    values.put(PlaylistsDatabase.SONGS, PlaylistsDatabase.convertSongIdListToString(songList));

                    // try to update the item
                    db.update(TABLE1_NAME, values, PlaylistsDatabase.UID + " = " + playlistId, null);
                }

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates only the empty playlists table; no rows are inserted, so the favorites row appears
     * later through getPlayListFromName.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        SQLiteStatement stmtCreate = db.compileStatement(CREATE_TABLE1);
        stmtCreate.execute();
    }

    /**
     * Receives the stored and new version numbers, but does not use them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {

        // Upgrading drops the table and recreates it through onCreate.
        SQLiteStatement stmtInsert = db.compileStatement(DROP_TABLE1);
        stmtInsert.execute();
        onCreate(db);
    }

    /**
     * Resolves the playlist by title and delegates to the PlayList overload.
     */
    public void removeSongFromPlaylist(String playlistName, String id) {

        PlayList playlist = getPlayListFromName(playlistName);

        removeSongFromPlaylist(playlist, id);

    }

    /**
     * Removes one occurrence of id from the current list and rewrites count and songs. A null id
     * skips the write, but the empty transaction still commits.
     */
    public void removeSongFromPlaylist(PlayList playlist, String id) {

        try {

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {

                if (id != null) {

                    Log.d(TAG, "removeSongFromPlaylist: " + id);

                    LinkedList<String> songs = new LinkedList<String>();

                    LinkedList<String> songsOld = getAllPlaylistSongs(playlist.getName());

                    songs.addAll(songsOld);

                    // LinkedList.remove(Object) matches with equals and removes only the first
                    // match; if id is absent, the row is rewritten with the same ids.
                    songs.remove(id);

                    ContentValues values = new ContentValues();
                    values.put(PlaylistsDatabase.COUNT, String.valueOf(songs.size()));
                    values.put(PlaylistsDatabase.SONGS, PlaylistsDatabase.convertSongIdListToString(songs));

                    // try to update the item
                    db.update(TABLE1_NAME, values, PlaylistsDatabase.UID + " = " + playlist.getId(), null);
                }

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the playlist by title and delegates to the PlayList overload.
     */
    public void removeSongsFromPlaylist(String playlistName, LinkedList<String> songList) {

        PlayList playlist = getPlayListFromName(playlistName);

        removeSongsFromPlaylist(playlist, songList);

    }

    /**
     * Removes every occurrence of each id in songList, so ["a","b","a"] minus ["a"] leaves ["b"].
     * A null songList leaves the row untouched.
     */
    public void removeSongsFromPlaylist(PlayList playlist, LinkedList<String> songList) {

        try {

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {

                if (songList != null) {

                    Log.d(TAG, "removeSongsFromPlaylist: " + songList.size());

                    LinkedList<String> songs = new LinkedList<String>();

                    LinkedList<String> songsOld = getAllPlaylistSongs(playlist.getName());

                    songs.addAll(songsOld);

                    songs.removeAll(songList);

                    ContentValues values = new ContentValues();
                    values.put(PlaylistsDatabase.COUNT, String.valueOf(songs.size()));
                    values.put(PlaylistsDatabase.SONGS, PlaylistsDatabase.convertSongIdListToString(songs));

                    // try to update the item
                    db.update(TABLE1_NAME, values, PlaylistsDatabase.UID + " = " + playlist.getId(), null);
                }

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
