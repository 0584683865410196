/*
 * Maps each playlist key to one art string in a separate SQLite table, with a single shared
 * instance handed out by getInstance. putArt overwrites the playlist's row, getArt reads the art,
 * and removeArt deletes the row; a null playlist makes each of them return immediately, and
 * database errors are printed instead of thrown.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PlaylistsInfoDatabase extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = PlaylistsInfoDatabase.class.getName();

    private static PlaylistsInfoDatabase instance;

    public static final String DATABASE_NAME 	= "playlist_info_db";
    public static final int DATABASE_VERSION 	= 1;

    private static final String TABLE_NAME = "playlists";

    // columns
    public static final String UID 		    = "_id";
    public static final String PLAYLIST 	= "playlist";
    public static final String ART 		    = "art";

    /**
     * PLAYLIST is UNIQUE, so a playlist has at most one row and a second putArt for it collides
     * with the first.
     */
    private static final String CREATE_TABLE
            = "CREATE TABLE " + TABLE_NAME + " ("
            +  UID      + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +  PLAYLIST + " TEXT UNIQUE, "
            +  ART      + " TEXT);";

    public static synchronized PlaylistsInfoDatabase getInstance(Context context){
        if(instance == null) instance = new PlaylistsInfoDatabase(context);
        return instance;
    }

    private PlaylistsInfoDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }

    /**
     * On that collision REPLACE drops the old row and writes the new one; with only playlist and
     * art stored, no other value is lost. putArt("P", null) saves an empty string.
     */
    public void putArt(String playlist, String art){
        if(playlist == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put(PLAYLIST, playlist);
            if(art == null) art = "";
            values.put(ART, art);
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Yields null when the playlist is null, has no row or the query fails, and an empty string
     * when art was saved as null; finally closes the cursor on every path.
     */
    public String getArt(String playlist){
        if(playlist == null) return null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ART}, PLAYLIST + " =?", new String[]{playlist}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(ART));
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Removing a playlist with no row is a no-op.
     */
    public void removeArt(String playlist){
        if(playlist == null) return;
        try {
            getWritableDatabase().delete(TABLE_NAME, PLAYLIST + " =?", new String[]{playlist});
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
