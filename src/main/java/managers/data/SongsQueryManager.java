/*
 * Loads the device's audio library from the MediaStore into shared static lists in MusicService,
 * and answers path, folder, recent and next-song queries over them. getAllMusicInDevice first
 * reads the song-extras table into MusicService.songsExtrasMap. It then walks the richest cursor
 * from getFinalCursor and turns each kept row into a Song through assembleSong, which prefers the
 * cached extras over cursor columns. The result is collected in songsMap, appended to songsList,
 * and followed by a rebuild of recentSongsList. getSongsExtraData later fills in album art and
 * genre and writes them back to the same table, so later loads find them cached. Constants flags
 * such as needScanExtras and isScanningExtras carry state between these steps.
 */
package managers.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.data.database.SongExtrasDatabase;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.MediaFolder;
import objects.Song;

public class SongsQueryManager {
    /**
     * Log tag shared by every log call in this class.
     */
    private static String TAG = SongsQueryManager.class.getCanonicalName();

    /**
     * Builds a Song from the cursor's current row and the file at path. Title, artist, album,
     * track, art and genre come first from the cached extras array for the row's _ID: index 2
     * title, 3 artist, 4 album, 5 track, 0 art marker, 1 genre. Cursor columns are the fallback.
     * Any missing cached field sets Constants.needScanExtras so a later extras scan fills it. A
     * missing or unreadable column never aborts the method; it falls back to a default.
     */
    public static Song assembleSong(Cursor cur, String path) {

        String albumId;
        try {


            // "-1" is the id for a row whose _ID is absent, unreadable, empty or the literal text
            // "null"; that id is also the key used for the extras lookup below.
            albumId = "-1";

            try {
                albumId = cur
                        .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                if (albumId == null || albumId.equals("null") || albumId.length() == 0) {
                    albumId = "-1";
                }
            } catch (Exception e) {
            }
            // The BOOKMARK column is read as a per-song flag: only the text OVERRIDE_432, in any
            // letter case, turns it on.
            boolean isOverride432 = false;

            try {
                String bookmark = cur
                        .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.BOOKMARK));

                if (bookmark != null && bookmark.equalsIgnoreCase("OVERRIDE_432")) {
                    isOverride432 = true;
                } else {
                    isOverride432 = false;
                }
            } catch (Exception e) {
                isOverride432 = false;
            }

            // The album id stays 0 when the ALBUM_ID column cannot be read.
            Long albumId2 = (long) 0;
            try {
                albumId2 = cur
                        .getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            } catch (Exception e) {
                try {
                    albumId2 = cur
                            .getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                } catch (Exception e1) {
                }
            }

            // Both dates come from the file's last-modified time; File.lastModified gives 0 for a
            // missing file, so such a song gets the epoch rather than the current time.
            Date lastPlayed = new Date(System.currentTimeMillis());

            try {
                lastPlayed = new Date(new File(path).lastModified());
            } catch (Exception e) {

            }
            Date lastAdded = new Date(System.currentTimeMillis());

            try {
                lastAdded = new Date(new File(path).lastModified());
            } catch (Exception e) {
                e.printStackTrace();
            }


            Song song = new Song(
                    path);
            song.setId(albumId);

            song.setOverride432(isOverride432);

            song.setLastPlayed(lastPlayed);
            song.setLastAdded(lastAdded);

            song.setAlbumId(albumId2);
            // Bitrate is not read from the cursor and always starts at 0.
            song.setBitrate(0);

            // Everything from here sits in one try: if the extras lookup or any setter throws, the
            // remaining fields are skipped but the song is still returned with the fields already
            // set.
            try {


                // Looks up the cached extras row by the same _ID-based id that is set on the song;
                // a null map makes this call throw into the catch below.
                String[] songArray = MusicService.songsExtrasMap.get(albumId);

                String songTitle = Constants.songTitleDefaultValue;
                // A cached title is used only when it is present, non-empty and not the
                // placeholder default; otherwise the cursor's TITLE column is read.
                if (songArray != null && songArray[2] != null && songArray[2].length() > 0 && ! songArray[2].equals(Constants.songTitleDefaultValue)) {
                    try {
                        songTitle = songArray[2];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (songTitle == null||songTitle == Constants.songTitleDefaultValue){
                        try {

                            songTitle = cur
                                    .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                            if (songTitle == null || songTitle.equals("null")
                                    || songTitle.length() == 0) {
                                songTitle = Constants.songTitleDefaultValue;
                            }
                        } catch (Exception e) {

                            songTitle = Constants.songTitleDefaultValue;
                        }
                    }
                } else {

                    // No usable cached title: flag that extras need scanning and read TITLE from
                    // the cursor, mapping null, "null" or empty to the default.
                    Constants.needScanExtras = true;

                    try {

                        songTitle = cur
                                .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        if (songTitle == null || songTitle.equals("null")
                                || songTitle.length() == 0) {
                            songTitle = Constants.songTitleDefaultValue;
                        }
                    } catch (Exception e) {

                        songTitle = Constants.songTitleDefaultValue;
                    }
                }
                song.setTitle(songTitle);

                String songArtist = Constants.songArtistDefaultValue;
                // Artist follows the same rule as title: a usable cached value first, else the
                // ARTIST column, with null, "null" or empty mapped to the default.
                if (songArray != null && songArray[3] != null && songArray[3].length() > 0 && ! songArray[3].equals(Constants.songArtistDefaultValue)) {
                    try {
                        songArtist = songArray[3];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (songArtist == null||songArtist == Constants.songArtistDefaultValue){
                        try {
                            songArtist = cur
                                    .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                            if (songArtist == null || songArtist.equals("null")
                                    || songArtist.length() == 0) {
                                songArtist = Constants.songArtistDefaultValue;
                            }
                        } catch (Exception e) {

                            songArtist = Constants.songArtistDefaultValue;
                        }
                    }
                } else {

                    // Missing cached artist also marks the extras as needing a scan.
                    Constants.needScanExtras = true;

                    try {
                        songArtist = cur
                                .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        if (songArtist == null || songArtist.equals("null")
                                || songArtist.length() == 0) {
                            songArtist = Constants.songArtistDefaultValue;
                        }
                    } catch (Exception e) {

                        songArtist = Constants.songArtistDefaultValue;
                    }
                }
                song.setArtist(songArtist);

                String songAlbum = Constants.songAlbumDefaultValue;
                // Album follows the same rule, with the ALBUM column as fallback and
                // Constants.songAlbumDefaultValue as the default.
                if (songArray != null && songArray[4] != null && songArray[4].length() > 0 && ! songArray[4].equals(Constants.songAlbumDefaultValue)) {
                    try {
                        songAlbum = songArray[4];
                    } catch (Exception e) {
                    }
                    if (songAlbum == null||songAlbum == Constants.songAlbumDefaultValue){
                        try {
                            songAlbum = cur
                                    .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                            if (songAlbum == null || songAlbum.equals("null")
                                    || songAlbum.length() == 0) {
                                songAlbum = Constants.songAlbumDefaultValue;
                            }
                        } catch (Exception e) {

                            songAlbum = Constants.songAlbumDefaultValue;
                        }
                    }
                } else {

                    // Missing cached album also marks the extras as needing a scan.
                    Constants.needScanExtras = true;

                    try {
                        songAlbum = cur
                                .getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        if (songAlbum == null || songAlbum.equals("null")
                                || songAlbum.length() == 0) {
                            songAlbum = Constants.songAlbumDefaultValue;
                        }
                    } catch (Exception e) {

                        songAlbum = Constants.songAlbumDefaultValue;
                    }
                }
                song.setAlbum(songAlbum);

                // Track number: the cached text is parsed first and kept only if it is above 0.
                // For example, a cached "0" or "x" falls through to the TRACK column, and an
                // unreadable column gives -1.
                int trackNumber = -1;
                if (songArray!= null && songArray[5] != null && songArray[5].length() > 0) {
                    try {
                        trackNumber = Integer.parseInt(songArray[5]);
                    } catch (Exception e) {
                    }
                    if (trackNumber > 0){

                    }else{
                        try {
                            trackNumber = cur
                                    .getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                            if (String.valueOf(trackNumber) == null
                                    || String.valueOf(trackNumber).equals("null")
                                    || String.valueOf(trackNumber).length() == 0) {
                            } else {
                                trackNumber = trackNumber;
                            }
                        } catch (Exception e) {

                            trackNumber = -1;
                        }
                    }
                } else {

                    // With no cached track the extras are flagged for scanning and the TRACK
                    // column is used directly, or -1 if it cannot be read.
                    Constants.needScanExtras = true;

                    try {
                        trackNumber = cur
                                .getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                        if (String.valueOf(trackNumber) == null
                                || String.valueOf(trackNumber).equals("null")
                                || String.valueOf(trackNumber).length() == 0) {

                        } else {
                            trackNumber = trackNumber;
                        }
                    } catch (Exception e) {

                        trackNumber = -1;
                    }
                }
                song.setNumber(trackNumber);

                // All three art fields are cleared first, so a song never keeps art unless the
                // cached marker below supplies it.
                song.setAlbumArtUri(null);
                song.setAlbumArtLink(null);
                song.setAlbumArtForDisplay(null);



                if (songArray != null && songArray[0] != null && songArray[0].length() > 0) {
                    try {

                        if (songArray[0].contains("NO_ART")) {
                            song.setAlbumArtUri(null);
                            song.setAlbumArtLink(null);
                            song.getAlbumArtForDisplay(false);
                        } else {
                            if (songArray[0].contains("ART_URI_") || songArray[0].contains("URI_")) {
                                song.setAlbumArtUri(Uri
                                        .parse(songArray[0].replace("ART_URI_", "").replace("URI_", "")));
                            } else {
                                song.setAlbumArtLink(songArray[0]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // No cached art marker means art has never been resolved, so an extras scan is
                    // requested.
                    Constants.needScanExtras = true;


                }




                // Genre starts as null and is set only from a non-empty cached genre at index 1;
                // otherwise a scan is requested.
                song.setGenre(null);
                if (songArray != null && songArray[1] != null && songArray[1].length() > 0) {
                    try {
                        song.setGenre(songArray[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    Constants.needScanExtras = true;


                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // Song properties: ID, Title, Album ID, Album, Artist, Data(path),
            // Track, Number, Bitrate
            return song;
        } catch (Exception e) {

            e.printStackTrace();

        }
        // Reached only when something outside the per-field try blocks threw, for example creating
        // the Song itself.
        Log.d(TAG, "Assemble Song is null");

        return null;
    }


    /**
     * Returns true when the MediaStore holds a row whose _data equals songPath exactly.
     * getSpecificSongCursor already returns null for zero rows, so a non-null cursor means a
     * match. The finally block closes the cursor even on the early return, and any error yields
     * false.
     */
    public static boolean checkIfSongPathExistsInDevice(Context context, String songPath) {

        boolean found = false;
        Cursor musicCursor = null;
        try {
            String[] media = {MediaStore.Audio.Media._ID};

            musicCursor = getSpecificSongCursor(context, StorageHelper.getAudioMediaUri(), media, songPath);

            if (!(musicCursor == null || musicCursor.getCount() == 0)) {

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();


        } finally {
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
        return found;
    }

    /**
     * Builds a Song for a live stream. An empty or null url is replaced by a radio URL resource
     * chosen by the pitch mode. NONE and PURE use the 432 resource, while LOVE uses the 528 one,
     * and getStringByVersion also swaps 432 for 528 in LOVE mode. Any other pitch value leaves the
     * path as the given url.
     */
    public static Song createRadioSong(Context context, String url) {

        String path = url;
        if (url == null || url.length() == 0) {

            if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) { //none

                path = getStringByVersion(context, R.string.radio432_url);
            } else if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) { // love

                path = getStringByVersion(context, R.string.radio528_url);
            } else if (Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()) { // pure

                path = getStringByVersion(context, R.string.radio432_url);
            }
        }

        // The live prefix is added only when the path is not already recognised as a live radio
        // path, so it is never prepended twice.
        if (!MusicPlayingHelper.isLiveRadioPath(path)) {

            path = Constants.liveQueryPrefix + path;
        }

        String artist = "";
        String title = "Media File";
        // The album label is the app name after the same text substitutions getStringByVersion
        // applies to URLs.
        String album = getStringByVersion(context, com.art.colorparser.R.string.app_name);

        // The Song keeps the caller's raw url alongside the prefixed path, and setOverride432
        // below tests the raw url. A default radio chosen because url was null is therefore never
        // flagged.
        Song radioSong = new Song(artist, title, url, path, album);
        radioSong.setAlbumId(-1L);
        radioSong.setNumber(0);
        radioSong.setOverride432(url != null && url.contains("432hz"));
        // The id is the current time in milliseconds, so every radio song created gets a new id
        // that is unlikely to clash with MediaStore ids.
        radioSong.setId(String.valueOf(System.currentTimeMillis()));
        radioSong.setLastPlayed(new Date(System.currentTimeMillis()));
        radioSong.setLastAdded(new Date(System.currentTimeMillis()));
        radioSong.setNumber(0);

        return radioSong;
    }

    /**
     * Picks the song that should follow Constants.selectedSongToPlay, without changing any list
     * except the lazy fill of playingSongsList. Priority is the queue head, then the shuffle
     * order, then the selected playing list, then the first id of currentSongsList. Returns null
     * when no song is selected, when nothing can be chosen, or on any exception. It is
     * synchronized on the class so concurrent callers do not interleave the list fills.
     */
    public static synchronized Song decideNextSongIfExists(Context context) {
        // play queue first, then the shuffle list, then the selected list, then the list of all songs
        try {
            Log.d(TAG, "decideNextSongIfExists");
            if (Constants.selectedSongToPlay != null) {
                Log.d(TAG, "decideNextSongIfExists have current song");
                // Makes sure playingSongsList exists before it is used: it reuses
                // currentSongsList, or builds currentSongsList from the ids of songsList when that
                // is missing too.
                if (MusicService.playingSongsList == null) {
                    if (MusicService.currentSongsList != null) {
                        MusicService.playingSongsList = MusicService.currentSongsList;
                    } else if (MusicService.songsList != null) {
                        MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                        MusicService.playingSongsList = MusicService.currentSongsList;
                    }
                }
                Song currentSong = Constants.selectedSongToPlay;
                int currentSongIdInList;

                // A non-empty queue always wins; its first id is returned but not removed here.
                if (MusicService.queueList != null && MusicService.queueList.size() > 0) {
                    Log.d(TAG, "decideNextSongIfExists queueList - " + MusicService.queueList.get(0));
                    //have selected queueList of song ids
                    return ArrayHelper.getSongFromId(MusicService.queueList.get(0));
                } else if (Constants.isShuffle && MusicService.songsShuffle != null) {
                    //have shuffled list.

                    try {
                        Log.d(TAG, "decideNextSongIfExists isShuffle");
                        // Shuffle order wraps around. For example, with songsShuffle [a,b,c],
                        // current b gives c, current c (index 2 = size-1) gives a, and a current
                        // id not in the list gives a.
                        currentSongIdInList = MusicService.songsShuffle.indexOf(currentSong.getId());
                        if (currentSongIdInList >= 0) {
                            if (currentSongIdInList < MusicService.songsShuffle.size() - 1) {
                                Log.d(TAG, "decideNextSongIfExists songsShuffle - "
                                        + MusicService.songsShuffle.get(currentSongIdInList + 1));

                                return ArrayHelper.getSongFromId
                                        (MusicService.songsShuffle.get(currentSongIdInList + 1));
                            } else {
                                Log.d(TAG, "decideNextSongIfExists - "
                                        + MusicService.songsShuffle.get(0));

                                return ArrayHelper.getSongFromId
                                        (MusicService.songsShuffle.get(0));
                            }


                        } else {
                            Log.d(TAG, "decideNextSongIfExists - "
                                    + MusicService.songsShuffle.get(0));

                            return ArrayHelper.getSongFromId(MusicService.songsShuffle.get(0));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (ArrayHelper.checkIfSelectedList()) {
                    //have selected list of song ids
                    try {
                        // In the selected list a current id that is missing gives index -1, so the
                        // next song is the list's first. At the last index the list wraps to the
                        // first id only when isRepeat is 2 or shuffle is on; otherwise this branch
                        // falls through and the method returns null.
                        currentSongIdInList = MusicService.playingSongsList.indexOf(currentSong.getId());
                        Log.d(TAG, "decideNextSongIfExists playingSongsList?");
                        if (currentSongIdInList < MusicService.playingSongsList.size() - 1) {
                            Log.d(TAG, "decideNextSongIfExists playingSongsList - "
                                    + MusicService.playingSongsList.get(currentSongIdInList + 1));

                            return ArrayHelper.getSongFromId(MusicService.playingSongsList.get(currentSongIdInList + 1));

                        } else if (Constants.isRepeat == 2 || Constants.isShuffle) {

                            Log.d(TAG, "decideNextSongIfExists isRepeat/isShuffle - "
                                    + MusicService.playingSongsList.get(0));

                            return ArrayHelper.getSongFromId(MusicService.playingSongsList.get(0));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (MusicService.currentSongsList != null && ! MusicService.currentSongsList.isEmpty()) {
                    //dont have selected list of song ids but do have list all song ids
                    //queue is already checked on first
                    Log.d(TAG, "decideNextSongIfExists currentSongsList?");
                    // With no selected list this returns the first id of all songs, not the one
                    // after the current song.
                    return ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0));

                }
                // Reached after any branch above that did not return. When the all-songs list is
                // empty it refills playingSongsList the same way as at the top, and the method
                // still returns null.
                if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {

                    Log.d(TAG, "decideNextSongIfExists currentSongsList - null");


                    if (MusicService.playingSongsList == null) {
                        if (MusicService.currentSongsList != null) {
                            MusicService.playingSongsList = MusicService.currentSongsList;
                        } else if (MusicService.songsList != null) {
                            MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                            MusicService.playingSongsList = MusicService.currentSongsList;
                        }
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "decideNextSongIfExists - Exception");

            return null;
        }
        Log.d(TAG, "decideNextSongIfExists - null");
        return null;
    }


    /**
     * Reloads the whole device library into MusicService.songsMap and appends its values to
     * MusicService.songsList. songsList is created only when null and is never cleared here, so
     * callers must empty it first if a full replacement is wanted. Rows are skipped when they are
     * smaller than the size filter, when their file is missing or not audio, or when they lie
     * outside the folders_to_scan selection. recentSongsList is rebuilt at the end.
     */
    public static void getAllMusicInDevice(Context context, boolean continueLoadExtras) {

        try {
            Log.d(TAG, "getAllMusicInDevice start " + Constants.now);


            if (MusicService.songsList == null) {
                MusicService.songsList = new LinkedList<>();

            }

            // songsMap is replaced on every call; because it is keyed by song id, two rows with
            // the same id keep only the later Song at the earlier position.
            MusicService.songsMap = new LinkedHashMap<String, Song>();


            ArrayList<String> selectedDirectories = new ArrayList<>();
            try {
                Date dateStart0 = new Date(System.currentTimeMillis());
                Log.d(TAG, "getAllMusicInDevice SongExtrasDatabase start " + dateStart0.getTime());
                // The extras map must be loaded before the cursor loop, because assembleSong reads
                // MusicService.songsExtrasMap for every row; a failure here leaves the previous
                // map in place.
                SongExtrasDatabase songExtrasDB = SongExtrasDatabase.getInstance(context, 3);
                SQLiteDatabase writeMirrorsDB = songExtrasDB.getWritableDatabase();
                // The read runs inside a transaction that is marked successful before it ends, so
                // it commits; endTransaction without setTransactionSuccessful would roll it back.
                writeMirrorsDB.beginTransaction();
                MusicService.songsExtrasMap = songExtrasDB.getAllExtras(writeMirrorsDB);

                writeMirrorsDB.setTransactionSuccessful();
                writeMirrorsDB.endTransaction();


                Log.d(TAG, "getAllMusicInDevice SongExtrasDatabase end " + (System.currentTimeMillis() - dateStart0.getTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a non-empty stored folder list replaces the empty default that is passed to the
            // folder filter.
            if (MusicService.localDataBase.getList("folders_to_scan") != null && MusicService.localDataBase.getList("folders_to_scan").size() > 0) {

                selectedDirectories = MusicService.localDataBase.getList("folders_to_scan");
                Log.d(TAG, "Selected directories to filter from - " + selectedDirectories.size());
            }

            Log.d(TAG, "getAllMusicInDevice");

            Cursor musicCursor = null;
            Cursor finalcursor = null;
            try {

                // getFinalCursor returns whichever of its candidate queries has the most rows;
                // this method owns it and closes it below.
                finalcursor = getFinalCursor(context);


                if (finalcursor != null && finalcursor.getCount() > 0) {
                    try {
                        int count = finalcursor.getCount();

                        Log.d(TAG, "getAllMusicInDevice: " + count);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    // Loop through cursor and add each mp3
                    while (finalcursor.moveToNext()) {

                        String currentLocation =
                                finalcursor.getString(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                        long size = finalcursor.getLong(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                        // Rows below the configured file size filter are dropped before the file
                        // system is touched.
                        if (size < StorageHelper.getFileSizeFilter()) {
                            continue;
                        }

                        File curFile = new File(currentLocation);
                        if (!curFile.exists()
                                || !StreamingPlaylistsManager.checkIfAudio(curFile.getPath())) {
                            continue;
                        }


                        if (!FoldersHelper.decideIfSongIsInSelectedFoldersPaths(currentLocation, selectedDirectories)) {
                            continue;
                        }

                        try {

                            String albumId =
                                    finalcursor.getString(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                            // A blank _ID triggers a second query by exact path to get a proper
                            // row; otherwise assembleSong reads directly from the loop cursor's
                            // current row.
                            if (albumId == null || albumId.equals("null") || albumId.length() == 0) {

                                Log.d(TAG, "getAllMusicInDevice getSpecificSongCursor");
                                musicCursor = getSpecificSongCursor(context,
                                        StorageHelper.MEDIA_CONTENT_URI,
                                        Constants.mediaWithPathExtensionsProjection, currentLocation);

                            } else {
                                musicCursor = finalcursor;
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        // When the path query found nothing musicCursor may be null, and
                        // assembleSong then falls back to defaults for every column.
                        Song song = assembleSong(musicCursor, currentLocation);

                        if (song != null) {

                            // Screenshot mode keeps only songs from a fixed set of album names and
                            // drops all others.
                            if (Constants.isInScreenShotMode) { //only select some songs for screenshot
                                String album = song.getAlbum();
                                if (album != null) {
                                    if (album.equals("In The Sun") || album.equals("Dreamworld") || album.equals("Epiros") || album.equals("Out There") || album.equals("Carpet Figure")) {
                                        MusicService.songsMap.put(song.getId(), song);
                                    }
                                }
                            } else {
                                MusicService.songsMap.put(song.getId(), song);


                            }

                        }
                    }


                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // musicCursor can be the same object as finalcursor, since it is aliased in the loop.
            if (musicCursor != null) {
                musicCursor.close();
            }

            if (finalcursor != null) {
                finalcursor.close();
            }
            Log.d(TAG, "Load Songs From Device - " + MusicService.songsMap.size());

            //MOVE ALL SONG DATA FROM THIS MAP, TO A SEPERATE ARRAY

            MusicService.songsList.addAll(MusicService.songsMap.values());


            // Recents run after songsMap and songsList are filled; they keep only ids for which
            // ArrayHelper.getSongFromId returns a song.
            getRecentlyAddedSongs(context);
            Log.d(TAG, "getAllMusicInDevice took " + (System.currentTimeMillis() - Constants.now));

            Log.d(TAG, "Finished Load Songs From Device - " + MusicService.songsMap.size());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns ids of MediaStore rows that FoldersHelper places inside the given folders and that
     * ArrayHelper.getSongFromId resolves to a Song. Rows are not filtered by size or file
     * existence here, unlike getAllMusicInDevice. The returned list is in cursor order with
     * duplicates removed.
     */
    public static LinkedList<String> getAllSongsInSelectedFolders(Context context, List<MediaFolder> selectedDirectories) {

        LinkedList<String> songsList1 = new LinkedList<>();


        // Retrieve list of songs from device

        Cursor musicCursor = null;
        Cursor finalcursor = null;
        try {

            finalcursor = getFinalCursor(context);


            if (finalcursor != null && finalcursor.getCount() > 0) {

                // Loop through cursor and add each mp3
                while (finalcursor.moveToNext()) {

                    String currentLocation =
                            finalcursor.getString(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));


                    if (!FoldersHelper.decideIfSongIsInSelectedFolders(currentLocation, selectedDirectories)) {
                        continue;
                    }

                    String string_id =
                            finalcursor.getString(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                    // As in the full load, a blank _ID is looked up again by path; the id passed
                    // to getSongFromId below is still the blank one.
                    if (string_id == null || string_id.equals("null") || string_id.length() == 0) {

                        Log.d(TAG, "getAllSongsInSelectedFolders getSpecificSongCursor");
                        musicCursor = getSpecificSongCursor(context, StorageHelper.MEDIA_CONTENT_URI,
                                Constants.mediaWithPathExtensionsProjection, currentLocation);

                    } else {
                        musicCursor = finalcursor;
                    }
                    Song song = ArrayHelper.getSongFromId(string_id);
                    if (song == null) {
                        continue;
                    } else {
                        songsList1.add(string_id);
                    }
                }


            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (musicCursor != null) {
            musicCursor.close();
        }

        if (finalcursor != null) {
            finalcursor.close();
        }

        Log.d(TAG, "Load Songs From Folders - " + songsList1.size());


        // Duplicates are removed while first positions are kept; for example, [5,7,5] becomes
        // [5,7].
        LinkedHashSet<String> hs = new LinkedHashSet<>(songsList1);

        songsList1 = new LinkedList<>(hs);

        return songsList1;
    }

    /**
     * Scans the MediaStore for one folder and returns a two-element list: element 0 is a
     * LinkedList of MediaFolder with per-folder counts, element 1 is a LinkedList of song ids
     * directly inside folder. With isForFilterCheck true, no ids are collected and every row feeds
     * the folder counts. Otherwise rows whose id does not resolve to a known Song are skipped
     * entirely, so they add to neither result.
     */
    public static LinkedList<Object> getAllSongsInSpecificFolder(Context context, File folder, boolean isForFilterCheck, boolean isInSdCard) {

        LinkedList<String> songsList1 = new LinkedList<>();
        LinkedList<MediaFolder> folders = new LinkedList<>();

        Log.d(TAG, "getAllSongsInSpecificFolder - " + folder.getPath() + File.separator + folder.getName());
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();

        // Retrieve list of songs from device

        Cursor musicCursor = null;
        Cursor finalcursor = null;
        try {
            Log.d(TAG, "Load Songs From Folder");


            // Tries the MIME-filtered query first, using the extension projection and selection
            // from Constants.
            finalcursor = getSimpleFolderCursor(context, StorageHelper.getAudioMediaUri(),
                    Constants.mediaWithPathExtensionsProjection, Constants.mediaExtensionsMimeSelection, Constants.mediaExtensionsMimeArgs);

            try {
                // Fewer than 3 rows from the filtered query, no cursor, or an error all switch to
                // the unfiltered legacy query on MEDIA_CONTENT_URI, closing the first cursor when
                // there is one.
                if (finalcursor == null || finalcursor.getCount() < 3) {
                    if(finalcursor!=null){
                        try {
                            finalcursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "getAllSongsInFolders simplify cursor");
                    finalcursor = getLegacyFolderCursor(context, StorageHelper.MEDIA_CONTENT_URI,
                            Constants.mediaWithPathExtensionsProjection);
                }
            } catch (Exception e) {

                try {
                    finalcursor = getLegacyFolderCursor(context, StorageHelper.MEDIA_CONTENT_URI,
                            Constants.mediaWithPathExtensionsProjection);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if (finalcursor != null && finalcursor.getCount() > 0) {
                while (finalcursor.moveToNext()) {

                    String currentLocation = finalcursor.getString(finalcursor.
                            getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));


                    File curFile = new File(currentLocation);

                    if (!isForFilterCheck) {

                        String string_id = finalcursor.getString(finalcursor.
                                getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        try {
                            if (string_id == null || string_id.equals("null") || string_id.length() == 0) {
                                Log.d(TAG, "getAllSongsInSpecificFolder getSpecificSongCursor");
                                musicCursor = getSpecificSongCursor(context, StorageHelper.MEDIA_CONTENT_URI,
                                        Constants.mediaWithPathExtensionsProjection, currentLocation);

                            } else {
                                musicCursor = finalcursor;
                            }

                            Song song = ArrayHelper.getSongFromId(string_id);
                            if (song == null) {
                                continue;
                            }
                        } catch (Exception e) {
                            // If the id check throws, "-1" is used as the id for the lookups
                            // below.
                            string_id = "-1";
                        }

                        // Only files whose parent path equals folder.getPath() exactly are listed.
                        // For example, with folder /music, the file /music/a/b.mp3 has parent
                        // /music/a and is not added.
                        if (curFile.getParent().equals(folder.getPath())) {
                            musicCursor = getSpecificSongCursor(context, StorageHelper.MEDIA_CONTENT_URI,
                                    Constants.mediaWithPathExtensionsProjection, currentLocation);
                            if (musicCursor != null) {
                                musicCursor.close();
                            }

                            // The Song lookup is attempted only once songsList holds songs, so
                            // nothing is collected before the library is loaded.
                            Song songOfInterest = null;
                            if (MusicService.songsList != null && ! MusicService.songsList.isEmpty()) {
                                songOfInterest = ArrayHelper.getSongFromId(string_id);
                            }

                            if (songOfInterest != null) {
                                songsList1.add(string_id);
                            }
                        }
                    }


                    // The directory_folders setting selects how FoldersHelper turns each file into
                    // folder entries in values, the map of folder path to count.
                    if (MusicService.localDataBase.getBoolean("directory_folders")) {

                        FoldersHelper.getParentFoldersOfFiles(context, folder, curFile, values, isInSdCard);
                    } else {
                        FoldersHelper.getContainingFoldersOfFiles(context, folder, curFile, values);
                    }
                }
            }

            // Each folder path and its accumulated count becomes one MediaFolder, in first-seen
            // order.
            for (String s : values.keySet()) {
                folders.add(new MediaFolder(new File(s), values.get(s)));
            }


            Log.d(TAG, "Load Songs From Folder - " + songsList1.size());
        } catch (Exception e) {

            e.printStackTrace();
        }


        if (musicCursor != null) {
            musicCursor.close();
        }

        if (finalcursor != null) {
            finalcursor.close();
        }

        // Callers rely on this fixed order: folders first, song ids second.
        LinkedList<Object> h = new LinkedList<>();
        h.add(folders);
        h.add(songsList1);

        return h;
    }

    /**
     * Runs up to three queries and keeps the cursor with the strictly largest row count, closing
     * the others. On Android Q and later it compares the simple row-limited query on the audio
     * URI, a legacy query on the same URI, and a legacy query on MEDIA_CONTENT_URI; earlier
     * versions run only the legacy MEDIA_CONTENT_URI query. The caller must close the returned
     * cursor, and the result is null if everything failed.
     */
    public static Cursor getFinalCursor(Context context) {

        Cursor finalcursor = null;
        try {

            Cursor query1 = null;
            Cursor query2 = null;
            Cursor query3 = null;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    query1 = getSimpleCursor(context,
                            StorageHelper.getAudioMediaUri());
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    query2 = getLegacyCursor(context, StorageHelper.getAudioMediaUri(), null, false);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    query3 = getLegacyCursor(context, StorageHelper.MEDIA_CONTENT_URI, null, false);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else {
                try {
                    query1 = getLegacyCursor(context,
                            StorageHelper.MEDIA_CONTENT_URI, null, false);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            // A failed or missing query counts as 0 rows, so it can never be chosen over one that
            // returned rows.
            int count1 = 0;
            int count2 = 0;
            int count3 = 0;
            if (query1 != null) {
                try {
                    count1 = query1.getCount();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
            if (query2 != null) {
                try {
                    count2 = query2.getCount();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
            if (query3 != null) {
                try {
                    count3 = query3.getCount();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }

            Log.d(TAG, "getFinalCursor count1: " + count1);
            Log.d(TAG, "getFinalCursor count2: " + count2);
            Log.d(TAG, "getFinalCursor count3: " + count3);


            // Each winner must beat both others strictly; any tie falls to the default branch
            // below, which keeps query1.
            if (count1 > count2 && count1 > count3) {
                finalcursor = query1;
                Log.d(TAG, "getFinalCursor cur1");

                // close query2 and query3

                if (query2 != null) {
                    try {
                        query2.close();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                }
                if (query3 != null) {
                    try {
                        query3.close();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                }
            } else if (count2 > count1 && count2 > count3) {
                finalcursor = query2;
                Log.d(TAG, "getFinalCursor cur2");

                // close query1 and query3
                try {
                    // query1 or query3 may be null here; the resulting exception is caught by its
                    // own try, so the other close still runs.
                    query1.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    query3.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            } else if (count3 > count1 && count3 > count2) {
                finalcursor = query3;
                Log.d(TAG, "getFinalCursor cur3");

                // close query1 and query2
                try {
                    query1.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    query2.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            } else {
                // Ties, including all counts equal to 0, keep query1. For example, counts 100, 100
                // and 50 return query1 even though query2 ties it; below Android Q query2 and
                // query3 are null and their close calls fail harmlessly in the catches.
                finalcursor = query1;
                Log.d(TAG, "getFinalCursor cur1 default");

                // close query2 and query3

                try {
                    query2.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    query3.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }

            // If finalcursor is null this throws into the catch, and null is returned.
            Log.d(TAG, "getFinalCursor: " + finalcursor.getCount());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return finalcursor;

    }

    /**
     * Queries uri with no selection, returning all columns when projection is null. When query is
     * true the rows are sorted by DATE_ADDED descending, newest first, which getRecentlyAddedSongs
     * depends on; otherwise the provider's order is used. Returns null on error, and the caller
     * closes the cursor.
     */
    public static Cursor getLegacyCursor(Context context, Uri uri, String[] projection, boolean query) {

        Cursor cursor = null;
        try {
            String sortOrder = null;
            if (projection != null) {
                Log.d(TAG, "Has Projection getSimpleCursor - " + Arrays.toString(projection));
            }
            if (query) {
                sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                Log.d(TAG, "Has sortOrder getSimpleCursor - " + sortOrder);
            }

            cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    null,
                    null,
                    sortOrder
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Unfiltered and unsorted query used as the folder-scan fallback; returns null on error, and
     * the caller closes the cursor.
     */
    public static Cursor getLegacyFolderCursor(Context context, Uri uri, String[] projection) {

        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    null,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns a copy of the stored recent_songs_ids list with ids that no longer resolve to a Song
     * removed, or null when the list is empty or missing or reading fails. The loop runs backwards
     * so removals do not shift indices still to be visited. For example, [a,b,c] with b unknown
     * checks c, removes b, and leaves [a,c].
     */
    public static LinkedList<String> getRecentMusicTracks(Context context) { //use recents

        LinkedList<String> recentSongs = null;
        try {

            recentSongs = new LinkedList<>(MusicService.localDataBase.getList("recent_songs_ids"));

            if (! recentSongs.isEmpty()) {

                for (int i = recentSongs.size() - 1; i >= 0; i--) {
                    Log.d(TAG, "Recent id: " + recentSongs.get(i));


                    Song se = ArrayHelper.getSongFromId(recentSongs.get(i));
                    if (se == null) {
                        recentSongs.remove(i);
                    }
                }

            } else {
                recentSongs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return recentSongs;
    }

    /**
     * Rebuilds MusicService.recentSongsList with up to 30 ids of the newest songs, walking the
     * MediaStore by DATE_ADDED descending. It applies the same size, existence, audio and folder
     * filters as getAllMusicInDevice. Only rows that resolve to a loaded Song are added.
     */
    private static void getRecentlyAddedSongs(Context context) {


        try {


            Log.d(TAG, "getRecentlyAddedSongs");


            // The list is replaced before the query, so a failure leaves it empty instead of
            // stale.
            MusicService.recentSongsList = new LinkedList<>();


            ArrayList<String> selectedDirectories = new ArrayList<>();
            if (MusicService.localDataBase.getList("folders_to_scan") != null && MusicService.localDataBase.getList("folders_to_scan").size() > 0) {

                selectedDirectories = MusicService.localDataBase.getList("folders_to_scan");
                Log.d(TAG, "Selected directories to filter from - " + selectedDirectories.size());
            }


            Log.d(TAG, "getRecentlyAddedSongs");

            Cursor musicCursor = null;
            Cursor finalcursor = null;
            try {


                finalcursor = getLegacyCursor(context, StorageHelper.getAudioMediaUri(), null, true);


                if (finalcursor != null && finalcursor.getCount() > 0) {
                    try {
                        Log.d(TAG, "getRecentlyAddedSongs: " + finalcursor.getCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Loop through cursor and add each mp3
                    while (finalcursor.moveToNext()) {

                        String currentLocation =
                                finalcursor.getString(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                        long size = finalcursor.getLong(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                        if (size < StorageHelper.getFileSizeFilter()) {
                            continue;
                        }
                        File curFile = new File(currentLocation);


                        if (!curFile.exists()
                                || !StreamingPlaylistsManager.checkIfAudio(curFile.getPath())) {
                            continue;
                        }

                        if (!FoldersHelper.decideIfSongIsInSelectedFoldersPaths(currentLocation, selectedDirectories)) {
                            continue;
                        }

                        String albumId =
                                finalcursor.getString(finalcursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                        try {

                            if (albumId == null || albumId.equals("null") || albumId.length() == 0) {

                                Log.d(TAG, "getRecentlyAddedSongs getSpecificSongCursor");
                                musicCursor = getSpecificSongCursor(context,
                                        StorageHelper.MEDIA_CONTENT_URI,
                                        Constants.mediaWithPathExtensionsProjection, currentLocation);

                            } else {
                                musicCursor = finalcursor;
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        Song song;
                        try {
                            // The row's _ID is tried as the song id first; if that lookup throws,
                            // the path is used instead.
                            song = ArrayHelper.getSongFromId(albumId);
                        } catch (Exception e) {

                            e.printStackTrace();
                            song = ArrayHelper.getSongFromPath(currentLocation);
                        }
                        if (song == null) {
                            continue;
                        }
                        // The limit check comes before the add: once 30 ids are in, size 30 > 29
                        // stops the loop, so the list never exceeds 30.
                        if (MusicService.recentSongsList.size() > 29) {
                            break;
                        }
                        MusicService.recentSongsList.add(song.getId());
                    }

                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            if (musicCursor != null) {
                musicCursor.close();
            }
            if (finalcursor != null) {
                finalcursor.close();
            }


            Log.d(TAG, "Load Recents From Device - " + MusicService.recentSongsList.size());


        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Queries uri for all columns with a 30000-row limit where the platform supports one. Android
     * R and later pass QUERY_ARG_LIMIT in a Bundle, while Android Q appends limit=0,30000 as the
     * URI's encoded query. Earlier versions query without a limit. Returns null on error, and the
     * caller closes the cursor.
     */
    public static Cursor getSimpleCursor(Context context, Uri uri) {

        Cursor cursor = null;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                Log.d(TAG, "getSimpleCursor R");

                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 30000);
                cursor = context.getContentResolver().query(
                        uri,
                        null,
                        queryArgs,
                        null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                Log.d(TAG, "getSimpleCursor Q");

                // query with a row limit
                cursor = context.getContentResolver().query(
                        uri.buildUpon()
                                .encodedQuery("limit=" + 0 + "," + 30000)
                                .build(),
                        null,
                        null,
                        null,
                        null
                );

            } else {

                Log.d(TAG, "getSimpleCursor");

                cursor = context.getContentResolver().query(
                        uri,
                        null,
                        null,
                        null,
                        null
                );
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Plain query with the caller's projection, selection and arguments and no sort order; returns
     * null on error.
     */
    public static Cursor getSimpleFolderCursor(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Fills album art and genre for songs that have no art of any kind, using the cached extras
     * where possible and loading from the device otherwise. It writes new markers to the extras
     * table inside one transaction. Songs with any art already are left untouched. Returns true
     * when at least one song was processed, which callers can use to refresh their display.
     */
    public static boolean getSongsExtraData(Context context, final List<Song> songsListToFill) {

        SongExtrasDatabase songExtrasDB = null;
        boolean doNotifyOnFinish = false;
        try {
            Log.d(TAG, "getSongsExtraData isScanningExtras: " + Constants.isScanningExtras);
            Log.d(TAG, "getSongsExtraData isScanningExtras (songs): " + songsListToFill.size());


            try {
                if (songsListToFill == null) {
                    Log.d(TAG, "songs null");
                    return false;
                }

                // Marks an extras scan as running for other code that checks
                // Constants.isScanningExtras.
                Constants.isScanningExtras = true;

                songExtrasDB = SongExtrasDatabase.getInstance(context, 3);
                SQLiteDatabase writeMirrorsDB = songExtrasDB.getWritableDatabase();
                writeMirrorsDB.beginTransaction();

                // The map is loaded only if the full load has not already done so; entries created
                // below are picked up by the reload at the end.
                if (MusicService.songsExtrasMap == null) {
                    MusicService.songsExtrasMap = songExtrasDB.getAllExtras(writeMirrorsDB);
                }



                for (int i = 0; i < songsListToFill.size(); i++) {

                    if (context == null || songExtrasDB == null) {

                        Constants.isScanningExtras = false;
                        Log.d(TAG, "database null");
                        return false;
                    }
                    Song song = songsListToFill.get(i);

                    // Any existing art form (display, Uri or link) excludes the song from
                    // processing and from the return value.
                    if (song.getCleanAlbumArtForDisplay() == null && song.getCleanAlbumArtUri() == null && song.getCleanAlbumArt() == null) {

                        String[] stringArray;
                        try {
                            stringArray = MusicService.songsExtrasMap.get(song.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }

                        if (stringArray != null && stringArray.length > 0) {

                            try {
                                song.setAlbumArtForDisplay(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }

                            try {
                                // A cached row with a blank art marker is resolved now. Existing
                                // system album art gives a Uri built from
                                // Constants.albumArtInAndroid with the album id appended, stored
                                // as ART_URI_ plus that Uri. Otherwise a link is loaded and
                                // stored, or NO_ART when none is found.
                                if (stringArray[0] == null || stringArray[0].length() <= 0) {


                                    if (StorageHelper.albumArtExistsForId(context, song.getAlbumId())) {
                                        Uri newArt = ContentUris.withAppendedId(Uri.parse(Constants.albumArtInAndroid), song.getAlbumId());
                                        song.setAlbumArtUri(newArt);
                                        songExtrasDB.insertSongArt(song.getId(), "ART_URI_" + newArt.toString(), writeMirrorsDB);
                                    } else {
                                        song.loadAlbumArtLink(context);

                                        if (song.getCleanAlbumArt() == null) {
                                            songExtrasDB.insertSongArt(song.getId(), "NO_ART", writeMirrorsDB);
                                        } else {
                                            songExtrasDB.insertSongArt(song.getId(), song.getCleanAlbumArt(), writeMirrorsDB);
                                        }

                                    }
                                } else {

                                    try {

                                        // A NO_ART marker is retried with a fresh link load unless
                                        // the loading_extras_again setting is on; a successful
                                        // retry overwrites the stored marker with the link.
                                        if (stringArray[0].contains("NO_ART")) {
                                            song.setAlbumArtUri(null);
                                            song.setAlbumArtLink(null);
                                            song.setAlbumArtForDisplay(null);

                                            if (!MusicService.localDataBase.getBoolean("loading_extras_again")) {

                                                song.loadAlbumArtLink(context);

                                                if (song.getCleanAlbumArt() == null) {
                                                    song.getAlbumArtForDisplay(false);
                                                } else {
                                                    songExtrasDB.insertSongArt(song.getId(), song.getCleanAlbumArt(), writeMirrorsDB);
                                                }
                                            } else {

                                                song.getAlbumArtForDisplay(false);
                                            }

                                        } else {
                                            // URI markers are decoded as in assembleSong. A plain
                                            // link that yields no clean art afterwards is replaced
                                            // by NO_ART in the table, so it is not retried as a
                                            // link.
                                            if (stringArray[0].contains("ART_URI_") || stringArray[0].contains("URI_")) {
                                                String albUri = stringArray[0].replace("ART_URI_", "").replace("URI_", "");

                                                Log.d(TAG, "extra album uri exists: " + albUri);
                                                song.setAlbumArtUri(Uri.parse(albUri));

                                            } else {
                                                song.setAlbumArtLink(stringArray[0]);
                                                if (song.getCleanAlbumArt() == null) {
                                                    songExtrasDB.insertSongArt(song.getId(), "NO_ART", writeMirrorsDB);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }

                                song.getAlbumArtForDisplay(false);


                                // Genre is taken from the cache when present; otherwise it is
                                // loaded and written back, so later loads find it in index 1.
                                if (song.getGenre() == null || song.getGenre().length() == 0) {
                                    if (stringArray != null && stringArray.length > 0 && stringArray[1] != null && stringArray[1].length() > 0) {
                                        try {
                                            song.setGenre(stringArray[1]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    } else {
                                        song.loadGenre(context);
                                        songExtrasDB.insertSongGenre(song.getId(), song.getGenre(), writeMirrorsDB);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            doNotifyOnFinish = true;
                        } else {
                            // no stored extras for this song yet, create them
                            String albumArt = "";
                            try {
                                if (StorageHelper.albumArtExistsForId(context, song.getAlbumId())) {
                                    Uri newArt = ContentUris.withAppendedId(Uri.parse(Constants.albumArtInAndroid), song.getAlbumId());
                                    song.setAlbumArtUri(newArt);
                                    albumArt = "ART_URI_" + newArt.toString();

                                } else {
                                    song.loadAlbumArtLink(context);

                                    if (song.getCleanAlbumArt() == null) {
                                        albumArt = "NO_ART";
                                    }
                                }

                                song.loadGenre(context);
                                songExtrasDB.createSongExtra(song.getId(), song.getTitle(),
                                        song.getArtist(), song.getAlbum(), String.valueOf(
                                                song.getNumber()), albumArt, song.getGenre(), writeMirrorsDB
                                );
                                song.getAlbumArtForDisplay(false);
                            } catch (Exception e1) {

                                e1.printStackTrace();
                            }
                            doNotifyOnFinish = true;
                        }
                    }
                }

                try {

                    // The map is reloaded before the commit so it includes the rows written in
                    // this pass; the transaction is then marked successful so the writes persist.
                    MusicService.songsExtrasMap = songExtrasDB.getAllExtras(writeMirrorsDB);
                    writeMirrorsDB.setTransactionSuccessful();
                    writeMirrorsDB.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "getSongsExtraData needRefresh: " + doNotifyOnFinish);
                return doNotifyOnFinish;

            } catch (Exception e) {

                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return doNotifyOnFinish;
    }

    /**
     * Matches _data exactly against path. It returns null for no match or on error, and otherwise
     * a cursor already on its first row that the caller must close. An empty result cursor is
     * closed and returned as null.
     */
    public static Cursor getSpecificSongCursor(Context context, Uri uri, String[] projection, String path) {

        Cursor cursor = null;

        try {
            String[] paramArrayOfString = {path};
            // The path is passed as a bound argument of _data=?, so quotes or other characters in
            // it need no escaping.
            cursor = context.getContentResolver().query(uri, projection,
                    "_data=?",
                    paramArrayOfString, null);


            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }


            cursor.moveToFirst();


        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }


        return cursor;
    }


    /**
     * Same contract as getSpecificSongCursor but matches the _id column. It returns a cursor
     * already on its first row, or null for no match or on error, and the caller must close a
     * non-null cursor.
     */
    public static Cursor getSpecificSongCursorById(Context context, Uri uri, String[] projection, String id) {

        Cursor cursor = null;

        try {
            String[] paramArrayOfString = {id};
            cursor = context.getContentResolver().query(uri, projection,
                    "_id=?",
                    paramArrayOfString, null);


            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }


            cursor.moveToFirst();


        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }


        return cursor;
    }

    /**
     * Loads the string resource and replaces every match of the player_name text with the
     * header_radio text; replaceAll treats that text as a regular expression. In LOVE pitch mode
     * every "432" then becomes "528", so a ...432... URL turns into ...528...; NONE and PURE leave
     * it unchanged.
     */
    private static String getStringByVersion(Context context, int whichId) {

        String path = context.getString(whichId).replaceAll(context.getString(R.string.player_name), context.getString(R.string.header_radio));
        if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) { //none
        } else if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) { // love
            path = path.replaceAll("432", "528");
        } else if (Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()) { // pure
        }
        return path;
    }

    /**
     * Looks for path among the loaded songs and plays the first match. Matching uses the path or
     * absolute path ignoring case, or a song file of the same name. With no match it asks the
     * media scanner to index the file and shows a toast on the main thread.
     */
    public static void loadSingleSongFromFoldersNoMediaScan(final Context context, String path) {

        try {
            Log.d(TAG, "loadSingleSongFromFoldersNoMediaScan: " + path);


            // An empty library returns at once, without the media-scanner request or toast.
            if (MusicService.songsList == null || MusicService.songsList.isEmpty()) {
                return; //no songs yet
            }

            File file = new File(path);

            boolean found = false;

            for (int i = 0; i < MusicService.songsList.size(); i++) {

                Log.d(TAG, "Look for path: " + file.getPath());
                Log.d(TAG, "Look for absolute path: " + file.getAbsolutePath());
                Log.d(TAG, "Look for name: " + file.getName());
                Song currentSong = MusicService.songsList.get(i);
                // The last test compares file names only, so a file with the same name in another
                // folder matches too. For example, /a/x.mp3 matches a loaded /b/x.mp3 when that
                // song comes first in songsList.
                if ((currentSong.getPath().equalsIgnoreCase(file.getPath())
                        || currentSong.getPath().equalsIgnoreCase(file.getAbsolutePath()) ||
                        new File(currentSong.getPath()).getName().equalsIgnoreCase(file.getName()))) {
                    Song song2 = ArrayHelper.getSongFromId((currentSong.getId()));
                    if (song2 != null) {
                        found = true;
                        // Only the first match whose id still resolves is played; the loop then
                        // stops.
                        StorageHelper.forceStopPlayerBeforeNewSong(context, currentSong);

                        break;
                    }
                }
            }

            if (!found) {
                // The scan request lets the file be indexed for a later load; the toast is posted
                // to the main thread because Toast needs the UI thread.
                SongsMetaDataHelper.notifyMediaScanner(context, path, false);

                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlayerUiHelper.showSpecialToast(context, "Song not found, Maybe Folder Filter is on..", Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the song's file to a sibling path ending in _ringtone plus the format, and hands it
     * to StorageHelper.copyFileForRingtone with the song's title. The output path cuts the
     * original at the last occurrence of the format text. If getFormat returns mp3, /m/track.mp3
     * becomes /m/track._ringtone.mp3. A format not found in the path makes substring throw, and
     * that exception is only logged.
     */
    public static void setSongAsRingtone(Song song, Context context) {

        try {
            File input = new File(song.getPath());

            //Format of file (mp3, .m4a)
            String format = song.getFormat();

            //Output ringtone file
            String newFilePath = song.getPath().substring(0,
                    song.getPath().lastIndexOf(format)) + "_ringtone." + format;

            File output = new File(newFilePath);

            StorageHelper.copyFileForRingtone(context, input, song.getTitle(), output);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
