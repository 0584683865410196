/*
 * Scans the shared song list for songs with no album art and looks up cover images from a remote
 * XML web service by album and then by track. Work arrives through enqueueWork and reaches
 * onHandleWork, which starts startAlbumCoverScan unless a scan is already running. For each chosen
 * song, the lookup methods fetch XML and pick an image URL with getAlbumArtUrlFromXml.
 * saveAlbumArtToLocalIfNeeded then downloads that image and attaches it to the song. When the scan
 * ends, the service clears Constants.searchingAlbums, broadcasts "FINISHED" and stops itself.
 */
package managers.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import managers.UI.ImagesHelper;
import managers.UI.MediaBroadcastManager;
import managers.background.NetworkHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.XmlHelper;

import objects.Constants;
import objects.Song;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlbumCoversAutoFind extends MyServiceImpl2 {
    public static String TAG = AlbumCoversAutoFind.class.getName();
    /**
     * Job id under which enqueueWork submits this class's work.
     */
    public static final int JOB_ID = 432;
    /**
     * Instance flag that keeps onHandleWork from starting a second scan while one is still
     * looping; it is set inside the loop and cleared after it.
     */
    private boolean isRunning = false;

    /**
     * Delegates to the inherited static enqueueWork, passing this class and JOB_ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AlbumCoversAutoFind.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        try {
            // A null intent does nothing; otherwise the storage folders are created before any
            // scan, since downloaded covers are saved into them.
            if (intent != null) {
                StorageHelper.createFoldersIfNeeded(this);
                if (!isRunning) {
                    startAlbumCoverScan();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startAlbumCoverScan() {
        Log.d(TAG, "startAlbumCoverScan");

        // With a null or empty song list nothing runs at all: no FINISHED broadcast and no
        // stopSelf.
        if (MusicService.songsList != null && MusicService.songsList.size() > 0) {

            try {
                if (Constants.searchingAlbums && !NetworkHelper.isNetworkOffline(this)) {
                    // Iterates over a copy so changes to the shared MusicService list during the
                    // slow network calls don't affect the loop.
                    ArrayList<Song> songs = new ArrayList<>(MusicService.songsList);

                    // at most this many songs are looked up per scan
                    final int limitAllowedCalls = 50;
                    boolean retrieveSuccess;

                    // The limit counts songs visited, skipped ones included: with 120 songs only
                    // indexes 0 to 49 are checked, and with 10 songs all 10 are.
                    for (int i = 0; i < limitAllowedCalls && i < songs.size(); i++) {
                        isRunning = true;
                        Song song = songs.get(i);
                        // Rechecked on every song so that clearing Constants.searchingAlbums
                        // elsewhere, or losing the network, ends the loop at the next song.
                        if (Constants.searchingAlbums && !NetworkHelper.isNetworkOffline(this)) {
                            long songSize = new File(song.getPath()).length();
                            // Only files over 1,048,576 bytes are looked up, so a 900 KB file is
                            // skipped; File.length returns 0 for a missing file, so missing files
                            // are skipped too.
                            if (songSize > 1024 * 1024){
                                try {
                                    boolean checkIfArtExists = checkIfArtExists(song);
                                    Log.d(TAG, "art exists? " + checkIfArtExists);

                                    // Lookup needs no existing art, plus an artist and an album
                                    // that are both non-null and not equal, ignoring case, to
                                    // Constants.songArtistDefaultValue.
                                    if (!checkIfArtExists && song.getArtist() != null && !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue) && song.getAlbum() != null && !song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                        String fileName;
                                        fileName = SongsMetaDataHelper.generateAlbumArtFileName(song, false);
                                        retrieveSuccess = retrieveAlbumArtByAlbumId(song, fileName);
                                        if (retrieveSuccess) {
                                            retrieveAlbumArtByTrackId(song, fileName);
                                        }
                                    } else if(song.getArtist() != null && !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue)){
                                        if (song.getAlbum() != null && !song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)){
                                            if (checkIfArtExists) {
                                                Log.d(TAG, song.getTitle());
                                                Log.d(TAG, "art exists");
                                            }
                                        } else {
                                            Log.d(TAG, song.getTitle());
                                            Log.d(TAG, "album null");
                                        }
                                    } else {
                                        Log.d(TAG, song.getTitle());
                                        Log.d(TAG, "artist null");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even when the scan loop was skipped for being offline or having the flag off,
            // so the flag is always reset and FINISHED is always sent once the list is non-empty.
            try {
                Log.d(TAG, "Finished");
                isRunning = false;
                Constants.searchingAlbums = false;
                songsAlbumArtSaveToDbTask(true);

                stopSelf();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true if any one of the display object, path or URI for clean album art is non-null;
     * an exception while reading them counts as no art.
     */
    private boolean checkIfArtExists(Song song) {
        try {
            String title = song.getTitle();
            Object object = song.getCleanAlbumArtForDisplay();
            String path = song.getCleanAlbumArt();
            Uri uri = song.getCleanAlbumArtUri();

            Log.d(TAG, "checkIfArtExists song: " + title);
            Log.d(TAG, "checkIfArtExists 1: " + object);
            Log.d(TAG, "checkIfArtExists 2: " + path);
            Log.d(TAG, "checkIfArtExists 3: " + uri);

            if (object != null) {
                return true;
            } else if (path != null) {
                return true;
            } else if (uri != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks the cover up by artist and album; the returned flag starts as true and stays true, so
     * startAlbumCoverScan goes on to the track lookup after this call.
     */
    public boolean retrieveAlbumArtByAlbumId(Song song, String artName) {

        boolean retrieveSuccess = true;

        try {
            // The non-greedy pattern removes each bracketed part separately, so "Song [Live] x
            // [2]" becomes "Song  x" after trimming.
            String trackName = song.getTitle().replaceAll("\\[.*?\\]", "").trim();
            trackName = SongsMetaDataHelper.getOnlyStrings(trackName);
            Log.d(TAG, "retrieveAlbumArtByAlbumId: trackName = " + trackName);
            String albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: albumName = " + albumName);
            String artistName = song.getArtist();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: artistName = " + artistName);

            albumName = albumName.replaceAll("\\[.*?\\]", "").trim();
            albumName = SongsMetaDataHelper.getOnlyStrings(albumName);
            Log.d(TAG, "retrieveAlbumArtByAlbumId: new albumName = " + albumName);
            // URLEncoder uses form encoding, so a space in the artist or album becomes "+".
            String url = "https://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key="
                    + "YOUR_LASTFM_API_KEY" + "&autocorrect="
                    + URLEncoder.encode("1", "UTF-8") + "&artist="
                    + URLEncoder.encode(artistName, "UTF-8") + "&album="
                    + URLEncoder.encode(albumName, "UTF-8");

            XmlHelper parser = new XmlHelper();
            String xml = parser.getXmlFromUrl(this, url);
            // An empty or null response only logs and leaves the song unchanged.
            if (xml != null && xml.length() > 0) {
                String albumArtUrl = getAlbumArtUrlFromXml(parser, xml);
                saveAlbumArtToLocalIfNeeded(song, artName, albumArtUrl);
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retrieveSuccess;
    }

    /**
     * Picks an image URL by size preference, medium first, then large, then small; each pass
     * returns the first matching element in document order. For images sized small, medium and
     * large, the medium URL is returned.
     */
    private String getAlbumArtUrlFromXml(XmlHelper parser, String xml) {

        String albumArtUrl;
        String size;

        try {
            Document doc = parser.getDomElement(xml);
            // getElementsByTagName searches the whole document, so image elements nested anywhere
            // in the response are candidates.
            NodeList nl = doc.getElementsByTagName("image");

            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);
                size = e.getAttribute("size");
                albumArtUrl = parser.getElementValue(e);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + size + " = " + albumArtUrl);

                if (size.contentEquals("medium")) {
                    return albumArtUrl;
                }
            }

            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);
                size = e.getAttribute("size");
                albumArtUrl = parser.getElementValue(e);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + size + " = " + albumArtUrl);

                if (size.contentEquals("large")) {
                    return albumArtUrl;
                }
            }

            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);
                size = e.getAttribute("size");
                albumArtUrl = parser.getElementValue(e);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + size + " = " + albumArtUrl);

                if (size.contentEquals("small")) {
                    return albumArtUrl;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Reached when no image has one of the three sizes, for example only "extralarge", or when
        // parsing fails.
        return null;
    }

    /**
     * Looks the cover up by cleaned track title and artist, then saves it under the same file name
     * the album lookup used.
     */
    public void retrieveAlbumArtByTrackId(Song song, String artName) {

        try {
            String trackName = song.getTitle().replaceAll("\\[.*?\\]", "").trim();
            trackName = SongsMetaDataHelper.getOnlyStrings(trackName);
            Log.d(TAG, "retrieveAlbumArtByArtistId: trackName = " + trackName);
            String albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByArtistId: albumName = " + albumName);
            String artistName = song.getArtist();
            Log.d(TAG, "retrieveAlbumArtByArtistId: artistName = " + artistName);


            albumName = albumName.replaceAll("\\[.*?\\]", "").trim();
            albumName = SongsMetaDataHelper.getOnlyStrings(albumName);
            Log.d(TAG, "retrieveAlbumArtByArtistId: new albumName = " + albumName);
            // Unlike the album lookup, this query sends the track and artist and leaves out the
            // album.
            String url = "https://ws.audioscrobbler.com/2.0/?method=track.getinfo&api_key="
                    + "YOUR_LASTFM_API_KEY" + "&autocorrect="
                    + URLEncoder.encode("1", "UTF-8") + "&track="
                    + URLEncoder.encode(trackName, "UTF-8") + "&artist="
                    + URLEncoder.encode(artistName, "UTF-8");

            XmlHelper parser = new XmlHelper();
            String xml = parser.getXmlFromUrl(this, url);
            if (xml != null && xml.length() > 0) {
                String albumArtUrl = getAlbumArtUrlFromXml(parser, xml);
                saveAlbumArtToLocalIfNeeded(song, artName, albumArtUrl);
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the chosen image and attaches the saved file to the song; every failure ends
     * quietly without changing the song.
     */
    private void saveAlbumArtToLocalIfNeeded(final Song song, String artName, String albumArtUrl) {
        try{
            Log.d(TAG, "saveAlbumArtToLocalIfNeeded");

            // save external song cover
            if (song != null && StorageHelper.isLegitImageFile(albumArtUrl)) {
                try {

                    final String internalPath = StorageHelper.saveOnlineImageToStorage(this, albumArtUrl, artName);
                    // A null path means the download produced nothing to attach.
                    if (internalPath == null) {
                        return;
                    }
                    Log.d(TAG, "internalPath: " + internalPath);
                    // A non-empty saved path is attached right away and ends the method, so the
                    // bitmap steps below run only when the returned path is empty.
                    if (internalPath.length() > 0) {
                        saveAlbumArtFromUrl(song, internalPath);
                        return;
                    }

                    Bitmap bmp = ImagesHelper.loadImageFromStorage(internalPath);
                    if (bmp == null) {
                        return;
                    }

                    // Saves the decoded bitmap again under the same art name and attaches that
                    // second path if it is non-empty.
                    final String externalPath = StorageHelper.saveLocalImageToStorage(artName, bmp);
                    if (externalPath == null) {
                        return;
                    }

                    Log.d(TAG, "externalPath: " + externalPath);
                    if (externalPath.length() > 0) {
                        saveAlbumArtFromUrl(song, externalPath);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // end save external album cover

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Attaches a non-empty image path to the song through SongsMetaDataHelper, passing null for
     * the two trailing arguments; an empty path does nothing.
     */
    private void saveAlbumArtFromUrl(final Song song, String internalPath) {
        try{
            if (internalPath.length() > 0) {
                {

                    Log.d(TAG, "saveAlbumArtFromUrl");
                    SongsMetaDataHelper.saveAlbumArtToSong(this, song, internalPath, null, null);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the art-search broadcast with "FINISHED" only when update is true; startAlbumCoverScan
     * always passes true.
     */
    public void songsAlbumArtSaveToDbTask(boolean update) {
        Log.d(TAG, "songsAlbumArtSaveToDbTask");

        if (update) {
            MediaBroadcastManager.artSearchUIBroadcast(this, "FINISHED");
        }
    }
}
