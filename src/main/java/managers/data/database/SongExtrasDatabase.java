/*
 * Keeps a per-song table of metadata (title, artist, album, track, art path, genre) keyed by a
 * text audio id in the SQLite file songs_db, through one shared helper instance. Callers get the
 * helper with getInstance, open a SQLiteDatabase from it, and pass that handle into the read and
 * write methods; most of them return early or empty when the handle is null. createSongExtra
 * inserts a row, or, when songExists finds one, updates each field through insertSongColumn, which
 * skips nulls and the app's default art and genre values. The read methods turn rows into String
 * arrays and map those same default values to null.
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

import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedHashMap;

import objects.Constants;

public class SongExtrasDatabase extends SQLiteOpenHelper {

    private static final String TAG = SongExtrasDatabase.class.getName();
    private static final String TABLE1_NAME = "songs";
    public static final String DATABASE_NAME = "songs_db";
    /**
     * Not final: the constructor overwrites it with the version last requested, so a later
     * getInstance(ctx) reuses that value.
     */
    public static int DATABASE_VERSION = 3;

    public static final String UID = BaseColumns._ID;
    public static final String AUDIO_ID = "audio_id";
    public static final String TITLE = "title";
    public static final String TRACK = "track";
    public static final String PATH = "path";
    public static final String ART = "art";
    public static final String GENRE = "genre";
    public static final String ARTIST = "artist";
    public static final String ALBUM = "album";

    private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME + " (" + AUDIO_ID + ", " + TITLE + ", " + ARTIST + ", " + ALBUM + ", " + TRACK + ", " + ART + ", " + GENRE + ") VALUES (?,?,?,?,?,?,?)";
    /**
     * The literal word column is a placeholder that insertSongColumn swaps for a real column name;
     * only the value and the audio id are bound as parameters.
     */
    private static final String SQLUPDATE1 = "UPDATE " + TABLE1_NAME + " SET " + "column" + "=? WHERE " + AUDIO_ID + "=?";
    /**
     * Column order here is _id, audio_id, title, artist, album, track, art, genre, and songExists
     * reads position 2 by index against this layout.
     */
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME + " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            AUDIO_ID + " TEXT, " + TITLE + " TEXT, " + ARTIST + " TEXT, " + ALBUM + " TEXT, " + TRACK + " TEXT, " + ART + " TEXT" + ", " + GENRE + " TEXT);";
    private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;
    private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;
    public static SongExtrasDatabase instance;


    private SongExtrasDatabase(Context context, int databaseVersion) {
        super(context, DATABASE_NAME, null, databaseVersion);
        DATABASE_VERSION = databaseVersion;
    }

    /**
     * Reads only the column names of an empty result set; any failure, such as a missing table, is
     * reported as the column being absent.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        if (inDatabase == null)
            return false;

        Cursor cursor = null;
        try {
            // Query no rows, only the column layout
            cursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds the helper on the first call with the current DATABASE_VERSION; later calls return
     * that same object whatever context is passed.
     */
    public static SongExtrasDatabase getInstance(Context ctx) {
        if (instance == null)
            instance = new SongExtrasDatabase(ctx, DATABASE_VERSION);

        return instance;
    }

    public static SongExtrasDatabase getInstance(Context ctx, int databaseVersion) {
        // A new helper replaces the shared one whenever the requested version differs; for
        // example, with DATABASE_VERSION 3 a request for 4 builds a new helper, stores 4, and
        // opening it over a version-3 file runs onUpgrade(3, 4).
        if (null == instance || databaseVersion != DATABASE_VERSION)
            instance = new SongExtrasDatabase(ctx, databaseVersion);
        return instance;
    }

    /**
     * Updates the album of an existing song row
     */
    private void insertSongAlbum(String audio_id, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            insertSongColumn(audio_id, ALBUM, title, db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the artist of an existing song row
     */
    private void insertSongArtist(String audio_id, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            insertSongColumn(audio_id, ARTIST, title, db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the title of an existing song row
     */
    private void insertSongTitle(String audio_id, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            insertSongColumn(audio_id, TITLE, title, db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the track of an existing song row
     */
    private void insertSongTrack(String audio_id, String track, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            insertSongColumn(audio_id, TRACK, track, db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Insert a new entry in the database, if the entry already exists, updates it with the new values passed in
     *
     * @param audio_id
     * @param title
     */
    public void createSongExtra(String audio_id, String title, String artist, String album, String track, String art, String genre, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            // Existing row: each field is updated separately, and a null argument leaves that
            // stored field unchanged because insertSongColumn returns on a null value.
            if (songExists(audio_id, db)) {
                insertSongTitle(audio_id, title, db);
                insertSongArtist(audio_id, artist, db);
                insertSongAlbum(audio_id, album, db);
                insertSongTrack(audio_id, track, db);
                insertSongGenre(audio_id, genre, db);
                insertSongArt(audio_id, art, db);
            } else {
                SQLiteStatement stmt = db.compileStatement(SQLINSERT1);
                stmt.bindString(1, audio_id);
                // title, artist, album and track must not be null: bindString rejects null with
                // IllegalArgumentException, which the SQLException catch below does not handle.
                stmt.bindString(2, title);
                stmt.bindString(3, artist);
                stmt.bindString(4, album);
                stmt.bindString(5, track);
                // Null art and genre are stored as empty strings so that the insert still goes
                // through.
                stmt.bindString(6, art != null ? art : "");
                stmt.bindString(7, genre != null ? genre : "");
                stmt.execute();
                stmt.clearBindings();
                stmt.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports whether the static helper has ever been created, not anything about this object or
     * an open database.
     */
    public boolean dbValid() {
        return instance != null;
    }

    /**
     * Returns a map keyed by audio_id in query row order; if two rows share an audio_id, the later
     * row replaces the earlier one. Each array holds art, genre, title, artist, album and track in
     * slots 0 to 5.
     */
    public LinkedHashMap<String, String[]> getAllExtras(SQLiteDatabase db) {
        LinkedHashMap<String, String[]> extras = new LinkedHashMap<String, String[]>();
        Cursor cursor = null;
        try {
            Log.d(TAG, "getAllExtras");
            cursor = db.rawQuery(SELECT1, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    try {
                        String[] extra = new String[6];
                        String audio_id = cursor.getString(cursor.getColumnIndexOrThrow(AUDIO_ID));
                        // The variables path and album actually hold the art and genre columns,
                        // which go into slots 0 and 1.
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(ART));
                        String album = cursor.getString(cursor.getColumnIndexOrThrow(GENRE));
                        String _title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE));
                        String _artist = cursor.getString(cursor.getColumnIndexOrThrow(ARTIST));
                        String _album = cursor.getString(cursor.getColumnIndexOrThrow(ALBUM));
                        String _track = cursor.getString(cursor.getColumnIndexOrThrow(TRACK));
                        extra[0] = path;
                        // Art equal to the stored default_image setting is returned as null, so
                        // callers see no custom art; for example, a stored value identical to that
                        // setting becomes null.
                        if (MusicService.localDataBase.getString("default_image") != null && path != null && path.equals(MusicService.localDataBase.getString("default_image")))
                            extra[0] = null;
                        extra[1] = album;
                        // A genre equal to Constants.songAlbumDefaultValue is likewise returned as
                        // null.
                        if (album != null && album.equals(Constants.songAlbumDefaultValue))
                            extra[1] = null;
                        extra[2] = _title;
                        extra[3] = _artist;
                        extra[4] = _album;
                        extra[5] = _track;
                        extras.put(audio_id, extra);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    cursor.moveToNext();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getAllExtras: " + extras.size());
        // The cursor needs closing only when db was non-null, because with a null db no cursor was
        // ever opened.
        if (db != null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            return extras;
        }
        return extras;
    }

    /**
     * Uses the same six-slot layout as getAllExtras for the first matching row that reads without
     * error; the array stays all null when no row matches.
     */
    public String[] getAllExtrasFromId(String id, SQLiteDatabase db) {
        String[] extra = new String[6];
        if (db == null)
            return extra;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", new String[]{id}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The loop stops after the first successful read; a failed read moves to the
                    // next row and stops when none remain.
                    while (true) {
                        try {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(ART));
                            String album = cursor.getString(cursor.getColumnIndexOrThrow(GENRE));
                            String _title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE));
                            String _artist = cursor.getString(cursor.getColumnIndexOrThrow(ARTIST));
                            String _album = cursor.getString(cursor.getColumnIndexOrThrow(ALBUM));
                            String _track = cursor.getString(cursor.getColumnIndexOrThrow(TRACK));
                            extra[0] = path;
                            if (MusicService.localDataBase.getString("default_image") != null && path != null && path.equals(MusicService.localDataBase.getString("default_image")))
                                extra[0] = null;
                            extra[1] = album;
                            if (album != null && album.equals(Constants.songAlbumDefaultValue))
                                extra[1] = null;

                            extra[2] = _title;
                            extra[3] = _artist;
                            extra[4] = _album;
                            extra[5] = _track;
                            cursor.close();
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (!cursor.moveToNext())
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            return extra;
        }
        return extra;
    }

    /**
     * Returns two slots: the art path, nulled when it equals the default image, and the genre
     * exactly as stored, without the default-genre check the six-slot readers apply.
     */
    public String[] getMinimalExtraFromId(String id, SQLiteDatabase db) {
        String[] extra = new String[2];
        if (db == null)
            return extra;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", new String[]{id}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        try {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(ART));
                            String album = cursor.getString(cursor.getColumnIndexOrThrow(GENRE));
                            extra[0] = path;
                            if (MusicService.localDataBase.getString("default_image") != null && path != null && path.equals(MusicService.localDataBase.getString("default_image")))
                                extra[0] = null;
                            extra[1] = album;
                            cursor.close();
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (!cursor.moveToNext())
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db != null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            return extra;
        }
        return extra;
    }

    /**
     * db must be non-null, and a failing rawQuery is not caught here; only the per-row reads are
     * guarded. The result uses the same two-slot arrays keyed by audio_id.
     */
    public LinkedHashMap<String, String[]> getMinimalExtras(SQLiteDatabase db) {
        LinkedHashMap<String, String[]> extras = new LinkedHashMap<String, String[]>();
        Cursor cursor = db.rawQuery(SELECT1, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                try {
                    String[] extra = new String[2];
                    String audio_id = cursor.getString(cursor.getColumnIndexOrThrow(AUDIO_ID));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(ART));
                    String album = cursor.getString(cursor.getColumnIndexOrThrow(GENRE));
                    extra[0] = path;
                    if (MusicService.localDataBase.getString("default_image") != null && path != null && path.equals(MusicService.localDataBase.getString("default_image")))
                        extra[0] = null;
                    extra[1] = album;
                    extras.put(audio_id, extra);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        if (db != null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            return extras;
        }
        return extras;
    }

    /**
     * Updates the art of an existing song row
     */
    public void insertSongArt(String audio_id, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            insertSongColumn(audio_id, ART, title, db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates a single column of an existing song row; default art and genre values are not stored
     */
    public void insertSongColumn(String audio_id, String column, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        // A null id, column or value means no change; this is how createSongExtra leaves fields
        // untouched.
        if (audio_id == null || column == null || title == null) return;
        try {
            // Art is skipped only when the default_image setting is non-empty and equal to the new
            // value.
            if (column.equals(ART) && MusicService.localDataBase.getString("default_image") != null && MusicService.localDataBase.getString("default_image").length() > 0 && title.equals(MusicService.localDataBase.getString("default_image"))) {
                return;
            }
            if (column.equals(GENRE) && title.equals(Constants.songAlbumDefaultValue)) {
                return;
            }
            // For column ART the statement becomes UPDATE songs SET art=? WHERE audio_id=?. The
            // column name is spliced into the SQL text, so only this class's column constants
            // belong here.
            SQLiteStatement stmt = db.compileStatement(SQLUPDATE1.replace("column", column));
            stmt.bindString(1, title);
            stmt.bindString(2, audio_id);
            // Updates every row with that audio id; when none exists, nothing changes and no row
            // is inserted.
            stmt.executeUpdateDelete();
            stmt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Updates the genre of an existing song row
     */
    public void insertSongGenre(String audio_id, String title, SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            insertSongColumn(audio_id, GENRE, title, db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteStatement stmt = db.compileStatement(CREATE_TABLE1);
        stmt.execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        Log.d(TAG, "oldVersion: " + oldVersion);
        Log.d(TAG, "newVersion: " + newVersion);
        if (oldVersion < 4) {
            if (!existsColumnInTable(db, TABLE1_NAME, ARTIST)) {
                Log.d(TAG, "ADD ARTIST");
                db.execSQL("ALTER TABLE " + TABLE1_NAME
                        + " ADD COLUMN " + ARTIST + " TEXT");
            }
            if (!existsColumnInTable(db, TABLE1_NAME, ALBUM)) {
                Log.d(TAG, "ADD ALBUM");
                db.execSQL("ALTER TABLE " + TABLE1_NAME
                        + " ADD COLUMN " + ALBUM + " TEXT");
            }
            if (!existsColumnInTable(db, TABLE1_NAME, TRACK)) {
                Log.d(TAG, "ADD TRACK");
                db.execSQL("ALTER TABLE " + TABLE1_NAME
                        + " ADD COLUMN " + TRACK + " TEXT");
            }
        }

    }

    /**
     * The result comes from the last row matching the audio id: true when its value at column
     * position 2 (title in the CREATE_TABLE1 order) is non-null. A null db, no match or any error
     * gives false, so a row with a null title counts as absent and createSongExtra then inserts
     * another row.
     */
    public boolean songExists(String audio_id, SQLiteDatabase db) {
        if (db == null)
            return false;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", new String[]{audio_id}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean songExists;
                    do {
                        songExists = cursor.getString(2) != null;
                    } while (cursor.moveToNext());
                    cursor.close();
                    return songExists;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            return false;
        }
        return false;
    }
}
