/*
 * Runs album cover lookups as queued background work. Callers pass an Intent to enqueueWork, which
 * queues it on this class under JOB_ID. Later, onHandleWork reads the integer action extra and the
 * string-array argument extra. It then routes to searchSongAlbumArtTask or to
 * SongsMetaDataHelper's URL saver. A song search answers through
 * MediaBroadcastManager.artSearchUIBroadcast with a cached cover, a newly saved one, or null when
 * the song lacks artist or album. A null song id starts a full cover scan instead.
 */
package managers.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import java.util.HashMap;

import managers.UI.MediaBroadcastManager;
import managers.data.ArrayHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;

import objects.Constants;
import objects.Song;

public class AlbumArtFetcher extends MyServiceImpl2 {

    private static String TAG = AlbumArtFetcher.class.getCanonicalName();

    public static final int JOB_ID = 369;

    // Main API: enqueue work for the system to process
    public static void enqueueWork(Context context, Intent work) {
        try {
            // Any exception from queueing is printed and swallowed, so the caller gets no sign
            // that the work was not queued.
            enqueueWork(context, AlbumArtFetcher.class, JOB_ID, work);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Here's where you do the work
    @Override
    protected void onHandleWork(Intent intent) {
        try {

            // Intents without the action extra are ignored; when present, a non-int action reads
            // as the -1 default, which matches no ASYNC_TYPE branch below.
            if(intent.hasExtra("inner_album_art_callback_action")){
                Log.d(TAG, "AlbumArtFetcher intent has extra: " + "inner_album_art_callback_action");
                int intentExtraCommand = intent.getIntExtra("inner_album_art_callback_action", -1);
                Log.d(TAG, "AlbumArtFetcher intentExtraCommand: " + intentExtraCommand);
                // Starts as an empty array so an intent without string arguments takes the
                // no-argument path; for a search that means searchSongAlbumArtTask(null), which
                // starts the full scan.
                String[] args = new String[]{};
                if (intent.getStringArrayExtra("inner_async_callback_strings") != null)
                    args = intent.getStringArrayExtra("inner_async_callback_strings");
                if(intentExtraCommand == Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue()){
                    if (args != null && args.length > 0)
                        searchSongAlbumArtTask(args[0]);
                    else
                        searchSongAlbumArtTask(null);
                }
                else if(intentExtraCommand == Constants.ASYNC_TYPE.ALBUM_ART_GET_FROM_URL.getValue()){
                    // The URL action passes the first three strings to saveSongAlbumArtFromURLTask
                    // and does nothing when the array is empty.
                    if (args != null && args.length > 0)
                        SongsMetaDataHelper.saveSongAlbumArtFromURLTask(this, args[0], args[1], args[2]);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up a song's album cover and broadcasts it, or starts a full album cover scan when no song is given
     * @param songId Unique identifier of song to search the image cover for
     */
    public void searchSongAlbumArtTask(String songId){
        Log.d(TAG, "searchAlbumArtTask");
        try {

            // The per-song cache is replaced with an empty map whenever Constants.searchingAlbums
            // is false, dropping results from earlier passes; while a scan is marked as running,
            // the existing map is kept.
            if(SongsMetaDataHelper.albumArtPerSong == null || !Constants.searchingAlbums)
                SongsMetaDataHelper.albumArtPerSong = new HashMap<>();
            if (songId != null) {
                Log.d(TAG, "searchAlbumArtTask: " + songId);
                String decodedAlbumArtURL;
                // If this lookup or any later step throws, the catch at the end prints it and no
                // broadcast is sent for this request.
                Song songRequired = ArrayHelper.getSongFromId(songId);
                // A null artist or album, or either one equal to Constants.songArtistDefaultValue,
                // ends the search with a null broadcast.
                if (songRequired.getArtist() == null || songRequired.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue) ||
                        songRequired.getAlbum() == null || songRequired.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue))
                    MediaBroadcastManager.artSearchUIBroadcast(this, null);
                else {
                    // When the album-id cache holds this song's album id, only the cache is consulted;
                    // otherwise the cover is looked up online.
                    if (songRequired.getAlbumId() > 0 && SongsMetaDataHelper.albumArtPerAlbumId != null && SongsMetaDataHelper.albumArtPerAlbumId.size() > 0
                            && SongsMetaDataHelper.albumArtPerAlbumId.containsKey(songRequired.getAlbumId())) {
                        Log.d(TAG, "retrieveAlbumArtByAlbumId: by existing album id?");
                        if (SongsMetaDataHelper.albumArtPerAlbumId.containsKey(songRequired.getAlbumId())) {
                            MediaBroadcastManager.artSearchUIBroadcast(this, SongsMetaDataHelper.albumArtPerAlbumId.get(songRequired.getAlbumId()));
                        }
                    } else {
                        // The album-id lookup runs first and the track-id lookup only when it
                        // returns null; the resulting URL is saved under the generated file name,
                        // and the value returned by the save is what gets broadcast.
                        String songAlbumArtFileName = SongsMetaDataHelper.generateAlbumArtFileName(songRequired, false);
                        decodedAlbumArtURL = SongsMetaDataHelper.retrieveAlbumArtByAlbumId(this, songRequired, songAlbumArtFileName);
                        if (decodedAlbumArtURL == null)
                            decodedAlbumArtURL = SongsMetaDataHelper.retrieveAlbumArtByTrackId(this, songRequired, songAlbumArtFileName);
                        MediaBroadcastManager.artSearchUIBroadcast(this, StorageHelper.saveOnlineImageToStorage(this, decodedAlbumArtURL, songAlbumArtFileName));
                    }
                }
            } else {
                Log.d(TAG, "searchAlbumArtTask");
                SongsMetaDataHelper.startAlbumCoverScan(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
