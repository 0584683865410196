/*
 * Stores one lyrics text per audio id in the separate SQLite file songs_lyrics_db through a single
 * shared helper. Unlike the metadata helper, most methods here open the database themselves from
 * the static instance, so getInstance must have been called before them. createSongExtra asks
 * songExists, then either updates the lyrics column through insertSongLyrics and insertSongColumn
 * or inserts a new row, each inside its own transaction. getExtraFromId reads the lyrics back.
 */
package managers.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

public class SongLyricsDatabase extends SQLiteOpenHelper {

    private static final String TAG = SongLyricsDatabase.class.getName();
    private static final String TABLE1_NAME = "songs";
    public static final String DATABASE_NAME = "songs_lyrics_db";
    public static final int DATABASE_VERSION = 1;

    public static final String UID = BaseColumns._ID;
    public static final String AUDIO_ID = "audio_id";
    public static final String LYRICS = "lyrics";

    private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME + " (" + AUDIO_ID + ", " + LYRICS + ") VALUES (?,?)";
    /**
     * The word column is replaced with the target column name by insertSongColumn before
     * compiling.
     */
    private static final String SQLUPDATE1 = "UPDATE " + TABLE1_NAME + " SET " + "column" + "=? WHERE " + AUDIO_ID + "=?";
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME + " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            AUDIO_ID + " TEXT, " + LYRICS + " TEXT);";
    private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;
    private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;
    public static SongLyricsDatabase instance;


    private SongLyricsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SongLyricsDatabase getInstance(Context ctx) {
        if (instance == null)
            instance = new SongLyricsDatabase(ctx);

        return instance;
    }

    /**
     * Updates the lyrics of an existing song row
     */
    private void insertSongLyrics(String audio_id, String lyrics) {
        if (audio_id == null || lyrics == null) {
            return;
        }
        try {
            Log.d(TAG, "insertSongLyrics:" + audio_id);
            Log.d(TAG, "insertSongLyrics:" + lyrics);
            // Uses the static instance's writable database rather than this object's, which is why
            // getInstance must run first.
            SQLiteDatabase db = instance.getWritableDatabase();
            db.beginTransaction();
            try {
                insertSongColumn(audio_id, LYRICS, lyrics, db);
                // insertSongColumn catches its own exceptions, so the transaction is marked
                // successful and commits even when the update failed or matched no row.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.d(TAG, "createSongExtra endTransaction");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Insert a new entry in the database, if the entry already exists, updates it with the new lyrics
     *
     * @param audio_id
     * @param lyrics
     */
    public void createSongExtra(String audio_id, String lyrics) {
        SQLiteDatabase db;
        try {
            // songExists is also false when a row exists but its lyrics are null, so that case
            // inserts a second row for the same id.
            if (songExists(audio_id)) {
                insertSongLyrics(audio_id, lyrics);
            } else {
                db = instance.getWritableDatabase();
                db.beginTransaction();
                try {
                    SQLiteStatement stmt = db.compileStatement(SQLINSERT1);
                    stmt.bindString(1, audio_id);
                    // lyrics must not be null: bindString throws IllegalArgumentException, which
                    // the SQLException catch does not cover.
                    stmt.bindString(2, lyrics);
                    stmt.execute();
                    stmt.clearBindings();
                    stmt.close();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Log.d(TAG, "createSongExtra endTransaction");
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the songs table inside a transaction; onCreate is not called, so the table is absent
     * afterwards and later queries fail inside their own catch blocks.
     */
    public void dropDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(DROP_TABLE1);
        stmt.execute();
        stmt.clearBindings();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Slot 0 gets the lyrics of the first matching row that reads cleanly; slot 1 is never set.
     * Both stay null when nothing matches or an error occurs.
     */
    public String[] getExtraFromId(String id) {
        String[] extra = new String[2];
        Cursor cursor = null;
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            String[] selectionArgs = {id};
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            String lyrics = cursor.getString(cursor.getColumnIndexOrThrow(LYRICS));
                            extra[0] = lyrics;
                            cursor.close();
                            break;
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }

            // When no row matched, this close releases the cursor; when the loop already closed
            // it, the cursor is closed again.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return extra;
    }

    /**
     * Updates a single column of an existing song row
     */
    public void insertSongColumn(String audio_id, String column, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        if (audio_id == null || column == null || title == null) return;
        try {
            Log.d(TAG, "insertSongColumn:" + audio_id);
            Log.d(TAG, "insertSongColumn column:" + column);
            Log.d(TAG, "insertSongColumn value:" + title);
            String local_database;
            local_database = "false";
            Log.d(TAG, "insertSongColumn localDB:" + local_database);
            // With column LYRICS the statement becomes UPDATE songs SET lyrics=? WHERE audio_id=?,
            // which updates every row carrying that id.
            SQLiteStatement stmt = db.compileStatement(SQLUPDATE1.replace("column", column));
            stmt.bindString(1, title);
            stmt.bindString(2, audio_id);
            // The number of changed rows; it is logged as true when at least one row was updated.
            int id = stmt.executeUpdateDelete();
            stmt.close();
            Log.d(TAG, "insertSongColumn:" + (id > 0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteStatement stmt = db.compileStatement(CREATE_TABLE1);
        stmt.execute();
    }

    /**
     * Every upgrade drops and recreates the table, so all stored lyrics are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SQLiteStatement stmt = db.compileStatement(DROP_TABLE1);
        stmt.execute();
        onCreate(db);
    }

    /**
     * Column position 2 is lyrics in this table, and the answer comes from the last matching row,
     * so only a non-null lyrics value counts as existing. Errors give false.
     */
    public boolean songExists(String audio_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            String[] selectionArgs = new String[]{audio_id};
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean songExists;
                    do {
                        songExists = cursor.getString(2) != null;
                        Log.d(TAG, "songExists:" + songExists);
                    } while (cursor.moveToNext());
                    cursor.close();
                    return songExists;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

}
