/*
 * Builds the artist image and bio cache held in SongsMetaDataHelper.artistImagesMap, backed by
 * ArtistsInfoDatabase. Queued work reaches searchArtistAlbumArtTask through onHandleWork. For each
 * artist, that task keeps stored data when both an image file and a real bio exist. Otherwise,
 * when the artist_art_search setting is on, it fetches a cover via MusicBrainz and the Cover Art
 * Archive and a bio from Last.fm, then writes the result back. The static load, remove and save
 * tasks edit the same map and table, and every task wraps its writes in beginArtistsExtraDatabase
 * and endArtistExtraDatabase before broadcasting the change.
 */
package managers.background;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

import managers.UI.MediaBroadcastManager;
import managers.data.ArrayHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.database.ArtistsInfoDatabase;

import objects.Constants;

import org.json.JSONObject;

/**
 * Fills the artist image and bio cache and persists it through the artist info database, inside
 * transactions that are not held open across network calls.
 */
public class ArtistArtFetcher extends MyServiceImpl2 {

    private static String TAG = ArtistArtFetcher.class.getCanonicalName();

    public static final int JOB_ID = 369;

    /**
     * Created lazily by beginArtistsExtraDatabase and shared by every task here; being static, it
     * outlives any single service instance.
     */
    public static ArtistsInfoDatabase artistsInfoDatabase;

    /**
     * Writable handle on which the transactions are opened and committed;
     * beginArtistsExtraDatabase fetches a new one when it finds this one closed.
     */
    public static SQLiteDatabase artistsSqLiteDatabase;

    // Main API: enqueue work for the system to process
    public static void enqueueWork(Context context, Intent work) {
        try {
            // Any exception from queueing is printed and swallowed, so the caller is not told when
            // the work was not queued.
            enqueueWork(context, ArtistArtFetcher.class, JOB_ID, work);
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

            // Only the artist art search action is handled; any other action value, or the -1
            // default for a non-int extra, does nothing.
            if(intent.hasExtra("inner_artist_art_callback_action")) {
                Log.d(TAG, "ArtistArtFetcher intent has extra: " + "inner_artist_art_callback_action");
                int intentExtraCommand = intent.getIntExtra("inner_artist_art_callback_action", -1);
                Log.d(TAG, "ArtistArtFetcher intentExtraCommand: " + intentExtraCommand);
                if (intentExtraCommand == Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue()) {
                    searchArtistAlbumArtTask();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run before these tasks touch artistsInfoDatabase, because it creates that instance. A
     * transaction is begun only when none is active on the handle, so a second call before
     * endArtistExtraDatabase opens no nested level.
     */
    public static void beginArtistsExtraDatabase(Context context){
        if(artistsInfoDatabase == null)
            artistsInfoDatabase = ArtistsInfoDatabase.getInstance(context);
        if(artistsSqLiteDatabase == null)
            artistsSqLiteDatabase = artistsInfoDatabase.getWritableDatabase();
        if(!artistsSqLiteDatabase.isOpen()){
            artistsSqLiteDatabase = artistsInfoDatabase.getWritableDatabase();
        }
        if(!artistsSqLiteDatabase.inTransaction())
            artistsSqLiteDatabase.beginTransaction();
    }

    /**
     * Marks the current transaction successful and ends it, committing everything written since
     * the matching begin. With no transaction active, these calls throw IllegalStateException,
     * which is caught and printed, so a repeated end only produces a stack trace.
     */
    public static void endArtistExtraDatabase(){
        try {
            if (artistsSqLiteDatabase != null) {
                artistsSqLiteDatabase.setTransactionSuccessful();
                artistsSqLiteDatabase.endTransaction();
                Log.d(TAG, "endArtistExtraDatabase endTransaction");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Fills in the image and bio of every artist, looking up the missing ones online when artist art search is enabled
     */
    public void searchArtistAlbumArtTask(){
        Log.d(TAG, "searchArtistAlbumArtTask");
        beginArtistsExtraDatabase(this);
        // The shared map is replaced with an empty one before the loop, so while the task runs,
        // other readers of the field see only the artists processed so far.
        LinkedList<String> artistsArtRequiredList = ArrayHelper.createArtistNamesList();
        SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        try {
            for (int i = 0; i < artistsArtRequiredList.size(); i++) {
                String currentArtist = artistsArtRequiredList.get(i);
                String currentArtistFirstAlbumId = ArrayHelper.getFirstArtistAlbum(currentArtist);
                String currentArtistFirstAlbumArtFileName = SongsMetaDataHelper.generateArtistArtFileName(currentArtist, false);
                String artistImageURLOrPath = "";
                String artistBio = "";
                boolean artistExtrasExists = artistsInfoDatabase.artistExists(currentArtist);
                if (artistExtrasExists) {
                    try {
                        String[] artistExtrasToLookUp = artistsInfoDatabase.getAllExtrasFromId(currentArtist);
                        artistImageURLOrPath = artistExtrasToLookUp[0];
                        artistBio = artistExtrasToLookUp[1];
                        // A null stored path, or one containing "lastfm", is dropped and the
                        // locally generated art file is tried instead. Only a file that exists and
                        // is non-empty survives as the path, so a stored path to a deleted file
                        // becomes "".
                        artistImageURLOrPath = (artistImageURLOrPath == null || artistImageURLOrPath.contains("lastfm"))? "":  artistImageURLOrPath;
                        File targetFile = artistImageURLOrPath.length() == 0 ? StorageHelper.loadArtFromStorage(currentArtistFirstAlbumArtFileName) : new File(artistImageURLOrPath);
                        artistImageURLOrPath = (targetFile != null && targetFile.exists() && targetFile.length() > 0) ?  targetFile.getPath() : "";
                        // Both image and bio already known, no online lookup needed
                        if (artistImageURLOrPath.length() > 0 && artistBio.length() > 0 && !artistBio.equalsIgnoreCase("No Bio")) {
                            SongsMetaDataHelper.artistImagesMap.put(currentArtist, new String[]{artistImageURLOrPath, artistBio});
                            continue;
                        }
                    } catch (Exception e) {
                        // A failure while reading stored extras skips only the shortcut; the
                        // artist still goes through the online lookup below when the setting is
                        // on.
                        e.printStackTrace();
                    }
                }
                // With the setting off, artists lacking complete stored data are left out of the
                // map and nothing is written for them.
                if (MusicService.localDataBase.getBoolean("artist_art_search")) {
                    // Ending here also commits the rows written for earlier artists; this artist's
                    // row is written after the transaction is reopened further down.
                    endArtistExtraDatabase();
                    if(artistImageURLOrPath == null || artistImageURLOrPath.length() == 0) {
                        // A non-empty local art file is preferred over any network request.
                        File artistImageFile = StorageHelper.loadArtFromStorage(currentArtistFirstAlbumArtFileName);
                        if(artistImageFile != null && artistImageFile.exists() && artistImageFile.length() > 0)
                            artistImageURLOrPath = artistImageFile.getPath();
                        else{
                            try {
                                // The query is URL-encoded, with spaces written as %20.
                                String urlToUse = "https://www.musicbrainz.org/ws/2/release-group?query=" + URLEncoder.encode(currentArtistFirstAlbumId +
                                        " AND artist:" + currentArtist, "UTF-8").replace("+", "%20");
                                Log.i("URL", urlToUse);
                                // A null stream leaves the image path empty without parsing
                                // anything.
                                InputStream inputStream = NetworkHelper.createGETWithInputStreamRequest(this, urlToUse);
                                if (inputStream != null) {
                                    String currentArtistCover = null;
                                    try {
                                        // The parsed value is used as a release-group id in the
                                        // cover URL; when parsing fails or gives null, the image
                                        // path stays empty.
                                        currentArtistCover = SongsMetaDataHelper.getMBIDForRArtistRelease(inputStream);
                                    }
                                    catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    if (currentArtistCover != null) {
                                        // Requests the 250-pixel front image of that release
                                        // group; the value returned by saving it locally replaces
                                        // the image path.
                                        String reallyCurrentAlbumArtURL = "https://coverartarchive.org/release-group/" + currentArtistCover + "/front-250";
                                        artistImageURLOrPath = StorageHelper.saveOnlineImageToStorage(this, reallyCurrentAlbumArtURL, currentArtistFirstAlbumArtFileName);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed request or save leaves an empty path, which is still
                                // stored below.
                                artistImageURLOrPath = "";
                            }
                        }
                    }
                    // A stored "No Bio" counts as missing. A null from getArtistBio keeps the old
                    // bio, while an unreadable answer sets it to "".
                    if(artistBio == null || artistBio.length() == 0 ||  artistBio.equalsIgnoreCase("No Bio")) {
                        String foundBio = getArtistBio(this, currentArtist);
                        if (foundBio != null) artistBio = foundBio;
                    }
                    // The row is written even when the image or bio is still empty; a later run
                    // finds it and goes online again only because the data is incomplete.
                    SongsMetaDataHelper.artistImagesMap.put(currentArtist, new String[]{artistImageURLOrPath, artistBio});
                    Log.v(TAG, "artistExtrasExists (needs save art):" + artistImageURLOrPath);
                    Log.v(TAG, "artistExtrasExists (needs save bio):" + artistBio);
                    beginArtistsExtraDatabase(this);
                    artistsInfoDatabase.createArtistExtra(currentArtist, artistImageURLOrPath, artistBio);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the transaction opened at the start or after the last artist, then notifies the
        // UI; both still happen if the loop threw.
        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(this, true);
    }

    /**
     * The artist's bio from Last.fm: its summary, "" when the answer cannot be read, or null when
     * the request fails.
     */
    public static String getArtistBio(Context context, String artist) {
        String artistBio = null;
        try {
            // Requests JSON with autocorrect on; each parameter is URL-encoded as UTF-8.
            String artistSearchAPIInfoLink = "https://ws.audioscrobbler.com/2.0/?method=artist.getinfo&api_key=" + "YOUR_LASTFM_API_KEY" +
                    "&autocorrect=" + URLEncoder.encode("1", "UTF-8") + "&artist=" + URLEncoder.encode(artist, "UTF-8") +
                    "&format=" + URLEncoder.encode("json", "UTF-8");
            String[] JSONInfo = NetworkHelper.createGETRequest(context, artistSearchAPIInfoLink, null);
            // A first entry equal to "error" counts as a failed request and leaves the bio null;
            // otherwise the second entry holds the body.
            if (JSONInfo != null && !JSONInfo[0].equalsIgnoreCase("error")) {
                // Removes any <string> wrapper tags around the body so it can be parsed as JSON.
                JSONInfo[1] = JSONInfo[1].replaceAll("<string>", "").replaceAll("</string>", "");
                try {
                    JSONObject jsonObject = new JSONObject(JSONInfo[1]);
                    // optString gives "" when the bio has no summary, while a missing artist or
                    // bio object throws and falls into the catch below.
                    artistBio = jsonObject.getJSONObject("artist").getJSONObject("bio").optString("summary");
                } catch (Exception ex) {
                    // Unreadable response: fall back to an empty bio
                    artistBio = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artistBio;
    }

    /**
     * The stored {image, bio} of an artist, or null when nothing is stored for it.
     */
    public static String[] getCachedArtistExtras(Context context, String artist) {
        // Reads through ArtistsInfoDatabase.getInstance directly, without
        // beginArtistsExtraDatabase, so no transaction is opened and the static fields are not
        // touched.
        return ArtistsInfoDatabase.getInstance(context).getAllExtrasFromId(artist);
    }

    /**
     * Fills artistImagesMap from stored data only, with no network access, inside one transaction,
     * and broadcasts when done. Artists without a stored row, and stored artists that have neither
     * a usable image nor a real bio, are left out of the map.
     */
    public static void loadArtistAlbumArtTask(Context context){
        Log.d(TAG, "loadArtistAlbumArtTask");
        beginArtistsExtraDatabase(context);
        LinkedList<String> artistsArtRequiredList = ArrayHelper.createArtistNamesList();
        SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        try {
            for (int i = 0; i < artistsArtRequiredList.size(); i++) {
                String currentArtist = artistsArtRequiredList.get(i);
                String currentArtistFirstAlbumArtFileName = SongsMetaDataHelper.generateArtistArtFileName(currentArtist, false);
                String artistImageURLOrPath = "";
                String artistBio = "";
                boolean artistExtrasExists = artistsInfoDatabase.artistExists(currentArtist);
                if (artistExtrasExists) {
                    Log.v(TAG, "artistExtrasExists: " + artistExtrasExists);
                    try {
                        String[] artistExtrasToLookUp = artistsInfoDatabase.getAllExtrasFromId(currentArtist);
                        artistImageURLOrPath = artistExtrasToLookUp[0];
                        artistBio = artistExtrasToLookUp[1];
                        artistImageURLOrPath = (artistImageURLOrPath == null || artistImageURLOrPath.contains("lastfm"))? "":  artistImageURLOrPath;
                        File targetFile = artistImageURLOrPath.length() == 0 ? StorageHelper.loadArtFromStorage(currentArtistFirstAlbumArtFileName) : new File(artistImageURLOrPath);
                        artistImageURLOrPath = (targetFile != null && targetFile.exists() && targetFile.length() > 0) ?  targetFile.getPath() : "";
                        // Skipped only when both are missing; an artist with just one of the two
                        // is still cached, so a valid file with "No Bio" gives {path, "No Bio"}.
                        if (artistImageURLOrPath.length() <= 0 && (artistBio.length() <= 0 ||  artistBio.equalsIgnoreCase("No Bio"))) {
                            continue;
                        }
                        Log.v(TAG, "artistExtrasExists (have art): " + artistImageURLOrPath);
                        Log.v(TAG, "artistExtrasExists (have bio): " + artistBio);
                        SongsMetaDataHelper.artistImagesMap.put(currentArtist, new String[]{artistImageURLOrPath, artistBio});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(context, true);
    }

    /**
     * Deletes the artist's local art file and stores an empty image path while keeping any stored
     * bio, in both artistImagesMap and the database. A null name returns before the database is
     * opened.
     */
    public static void removeArtistAlbumArtTask(Context context, String artistNameToRemove) {
        Log.d(TAG, "removeArtistAlbumArtTask");
        if (artistNameToRemove == null)
            return;
        beginArtistsExtraDatabase(context);
        // Created only when absent, so unlike the scan tasks this keeps the other cached artists.
        if (SongsMetaDataHelper.artistImagesMap == null)
            SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        try {
            String currentArtist = artistNameToRemove;
            String currentArtistFirstAlbumArtFileName = SongsMetaDataHelper.generateArtistArtFileName(currentArtist, false);
            File artistImageFile = StorageHelper.loadArtFromStorage(currentArtistFirstAlbumArtFileName);
            // loadArtFromStorage may return null when there is no local file.
            if(artistImageFile != null && artistImageFile.exists())
                artistImageFile.delete();
            String artistImageURLOrPath = "";
            String artistBio = "";
            boolean artistExtrasExists = artistsInfoDatabase.artistExists(currentArtist);
            if (artistExtrasExists) {
                Log.v(TAG, "artistExtrasExists: " + artistExtrasExists);
                try {
                    String[] artistExtrasToLookUp = artistsInfoDatabase.getAllExtrasFromId(currentArtist);
                    artistBio = artistExtrasToLookUp[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The cached and stored entries are overwritten; createArtistExtra runs whether or not
            // a row existed before.
            SongsMetaDataHelper.artistImagesMap.put(currentArtist, new String[]{artistImageURLOrPath, artistBio});
            artistsInfoDatabase.createArtistExtra(currentArtist, artistImageURLOrPath, artistBio);
            Log.v(TAG, "removeArtistAlbumArtTask finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(context, true);
    }

    /**
     * Stores imagePath as the artist's image while keeping any stored bio, updating the map and
     * the database. A null path or name returns before the database is opened.
     */
    public static void saveArtistAlbumArtTask(Context context, String artistNameToSave, String imagePath) {
        Log.d(TAG, "saveArtistAlbumArtTask");
        if (imagePath == null ||  artistNameToSave == null)
            return;
        beginArtistsExtraDatabase(context);
        // Created only when absent, so the other cached artists stay in the map.
        if (SongsMetaDataHelper.artistImagesMap == null)
            SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        try {
            String currentArtist = artistNameToSave;
            String artistImageURLOrPath = imagePath;
            String artistBio = "";
            boolean artistExtrasExists = artistsInfoDatabase.artistExists(currentArtist);
            if (artistExtrasExists) {
                Log.v(TAG, "artistExtrasExists: " + artistExtrasExists);
                try {
                    String[] artistExtrasToLookUp = artistsInfoDatabase.getAllExtrasFromId(currentArtist);
                    artistBio = artistExtrasToLookUp[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SongsMetaDataHelper.artistImagesMap.put(currentArtist, new String[]{artistImageURLOrPath, artistBio});
            // createArtistExtra runs whether or not the artist row already existed, writing the
            // given path together with the stored bio, or "" when none was found.
            artistsInfoDatabase.createArtistExtra(currentArtist, artistImageURLOrPath, artistBio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(context, true);
    }
}
