/*
 * Stores an image path and a bio for each artist in a single SQLite table, created on first open,
 * where the artist name is unique. All callers share one helper built on the application context.
 * Lookups return {image, bio} or null, and createArtistExtra inserts or replaces a whole row.
 * Database errors are logged and swallowed, so a failed read looks like a missing artist and a
 * failed write changes nothing.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Artist image path and bio, keyed by artist name. One shared instance per process, built on the
 * application context. ArtistArtFetcher wraps the writes in its own transaction on the same
 * writable database.
 */
public class ArtistsInfoDatabase extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = ArtistsInfoDatabase.class.getName();

    /**
     * Shared by all callers, so they use the same SQLite connection.
     */
    private static ArtistsInfoDatabase instance;

    public static final String DATABASE_NAME 	= "artists_info_db";
    public static final int DATABASE_VERSION 	= 1;

    private static final String TABLE_NAME = "artists";

    // columns
    public static final String UID 		= "_id";
    public static final String ARTIST 	= "artist";
    public static final String IMAGE 	= "image";
    public static final String BIO 		= "bio";

    /**
     * The UNIQUE artist column is what lets CONFLICT_REPLACE turn an insert for a known artist
     * into a replacement.
     */
    private static final String CREATE_TABLE
            = "CREATE TABLE " + TABLE_NAME + " ("
            +  UID     + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +  ARTIST + " TEXT UNIQUE, "
            +  IMAGE + " TEXT, "
            +  BIO  + " TEXT);";

    public static synchronized ArtistsInfoDatabase getInstance(Context context){
        if(instance == null) instance = new ArtistsInfoDatabase(context);
        return instance;
    }

    private ArtistsInfoDatabase(Context context) {
        // The application context keeps the shared instance from holding on to an Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; the table is left as it is.
        Log.v(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }

    public boolean artistExists(String artist){
        // A lookup that fails with an error also gives false.
        return getAllExtrasFromId(artist) != null;
    }

    /**
     * Returns {image, bio} with null stored as "", or null when the artist has no row.
     */
    public String[] getAllExtrasFromId(String artist){
        if(artist == null) return null;
        Cursor cursor = null;
        try {
            // The match is exact, and with SQLite's default comparison it is case-sensitive:
            // "Queen" does not find "queen".
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{IMAGE, BIO}, ARTIST + " =?", new String[]{artist}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read; the UNIQUE artist column allows at most
                // one.
                return new String[]{valueOf(cursor, 0), valueOf(cursor, 1)};
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    private static String valueOf(Cursor cursor, int column){
        String value = cursor.getString(column);
        return value != null ? value : "";
    }

    /**
     * Inserts the artist or replaces its existing row.
     */
    public void createArtistExtra(String artist, String image, String bio){
        if(artist == null) return;
        try{
            ContentValues values = new ContentValues();
            values.put(ARTIST, artist);
            // Null is stored as "", so a later read cannot tell an empty value from one that was
            // never set.
            values.put(IMAGE, image != null ? image : "");
            values.put(BIO, bio != null ? bio : "");
            // REPLACE deletes the old row and inserts a new one, so the artist gets a new _id and
            // both fields are overwritten.
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
