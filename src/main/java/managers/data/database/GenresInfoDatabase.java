/*
 * Stores one art string per genre key in its own SQLite table, shared through getInstance. putArt
 * writes the whole row, getArt reads the art back and removeArt deletes it; each returns at once
 * for a null genre and prints, not throws, database errors.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GenresInfoDatabase extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = GenresInfoDatabase.class.getName();

    private static GenresInfoDatabase instance;

    public static final String DATABASE_NAME 	= "genre_info_db";
    public static final int DATABASE_VERSION 	= 1;

    private static final String TABLE_NAME = "genres";

    // columns
    public static final String UID 		= "_id";
    public static final String GENRE 	= "genre";
    public static final String ART 		= "art";

    /**
     * GENRE is UNIQUE, which lets putArt overwrite a genre's row through the conflict rule without
     * looking it up first.
     */
    private static final String CREATE_TABLE
            = "CREATE TABLE " + TABLE_NAME + " ("
            +  UID     + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +  GENRE + " TEXT UNIQUE, "
            +  ART  + " TEXT);";

    public static synchronized GenresInfoDatabase getInstance(Context context){
        if(instance == null) instance = new GenresInfoDatabase(context);
        return instance;
    }

    private GenresInfoDatabase(Context context) {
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
     * The row holds only genre and art, so REPLACE on the UNIQUE genre swaps the old row wholesale
     * and nothing is lost; a null art is saved as an empty string.
     */
    public void putArt(String genre, String art){
        if(genre == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put(GENRE, genre);
            if(art == null) art = "";
            values.put(ART, art);
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null genre, an absent row or a failed query, and an empty string when art
     * was stored as null; the cursor is closed in finally even on the early return.
     */
    public String getArt(String genre){
        if(genre == null) return null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ART}, GENRE + " =?", new String[]{genre}, null, null, null);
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
     * Deleting a genre that has no row changes nothing and raises no error.
     */
    public void removeArt(String genre){
        if(genre == null) return;
        try {
            getWritableDatabase().delete(TABLE_NAME, GENRE + " =?", new String[]{genre});
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
