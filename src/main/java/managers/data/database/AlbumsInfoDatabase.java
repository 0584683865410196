/*
 * Keeps a name and an art string for each album key in a local SQLite table, reached through one
 * shared instance from getInstance. putName and putArt both go through putColumn, which changes
 * one column so the other survives; getInfo reads both back as a pair and removeInfo drops the
 * row. Each public method returns at once on a null album, and database errors are printed, not
 * thrown.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AlbumsInfoDatabase extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = AlbumsInfoDatabase.class.getName();

    private static AlbumsInfoDatabase instance;

    public static final String DATABASE_NAME 	= "album_info_db";
    public static final int DATABASE_VERSION 	= 1;

    private static final String TABLE_NAME = "albums";

    // columns
    public static final String UID 		= "_id";
    public static final String ALBUM 	= "album";
    public static final String NAME 	= "name";
    public static final String ART 		= "art";

    /**
     * ALBUM is UNIQUE, so an album has at most one row, which putColumn and getInfo rely on.
     */
    private static final String CREATE_TABLE
            = "CREATE TABLE " + TABLE_NAME + " ("
            +  UID     + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +  ALBUM + " TEXT UNIQUE, "
            +  NAME + " TEXT, "
            +  ART  + " TEXT);";

    public static synchronized AlbumsInfoDatabase getInstance(Context context){
        if(instance == null) instance = new AlbumsInfoDatabase(context);
        return instance;
    }

    private AlbumsInfoDatabase(Context context) {
        // Only the application context is kept, so the shared instance does not hold the caller's
        // context.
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
     * Updating first keeps the other column: putName("X","Foo") on a new album inserts {album X,
     * name Foo} with art null, then putArt("X","a") updates just art and Foo stays. A null value
     * is stored as an empty string.
     */
    private void putColumn(String album, String column, String value){
        if(album == null) return;
        try{
            if(value == null) value = "";
            ContentValues values = new ContentValues();
            values.put(column, value);

            int row = getWritableDatabase().update(TABLE_NAME, values, ALBUM + " =?", new String[]{album});
            // no row for this album yet, so create one
            if(row == 0){
                values = new ContentValues();
                values.put(ALBUM, album);
                values.put(column, value);
                // If a row for this album exists by now, REPLACE swaps it for this one instead of
                // failing on the UNIQUE key.
                getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void putName(String album, String name){
        putColumn(album, NAME, name);
    }

    public void putArt(String album, String art){
        putColumn(album, ART, art);
    }

    /**
     * Entries follow the projection order, name then art; both stay null for a null album, a
     * missing row or a failed query, and an empty string means null was stored.
     */
    public String[] getInfo(String album){
        String[] ret = new String[2];
        if(album == null) return ret;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{NAME, ART}, ALBUM + " =?", new String[]{album}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret[0] = cursor.getString(0);
                ret[1] = cursor.getString(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return ret;
    }

    public void removeInfo(String album){
        if(album == null) return;
        try {
            getWritableDatabase().delete(TABLE_NAME, ALBUM + " =?", new String[]{album});
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
