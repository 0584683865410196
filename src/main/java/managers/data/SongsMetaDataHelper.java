/*
 * Reads, writes and looks up song metadata for a music player: embedded tags through jaudiotagger,
 * MediaStore rows through the content resolver, and an app-side extras database. Album art flows
 * from startAlbumCoverScan through the Last.fm lookups retrieveAlbumArtByAlbumId and
 * retrieveAlbumArtByTrackId. saveAlbumArtToLocalIfNeeded then downloads the image, and
 * saveAlbumArtToSong embeds it in the audio file and registers it with the media store. Found
 * paths collect in the static maps albumArtPerSong and albumArtPerAlbumId, which
 * songsAlbumArtSaveToDbTask writes into the extras database before discarding the per-song map.
 * The edit methods write user changes to the extras database, refresh MusicService.songsExtrasMap,
 * update the matching MediaStore row and ask for a rescan. The nested parseRadioStreamData class
 * pulls the current artist and title out of an ICY radio stream.
 */
package managers.data;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.background.AlbumArtFetcher;
import managers.background.NetworkHelper;
import managers.data.database.SongExtrasDatabase;
import managers.data.database.SongLyricsDatabase;

import objects.Constants;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.aiff.AiffTag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.wav.WavTag;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import view.custom.MetaDataView;

// Helper class for song's meta data
public class SongsMetaDataHelper {

    private static String TAG = SongsMetaDataHelper.class.getName();

    /**
     * Cache from album id to an art location, either a URL from a lookup or a local file path. It
     * lets songs from the same album reuse one result instead of repeating the network search. It
     * is read only when the id is positive and the map is non-empty.
     */
    public static Map<Long, String> albumArtPerAlbumId;
    /**
     * Song id to local art path, filled while art is found and later written to the extras
     * database by songsAlbumArtSaveToDbTask. That method sets it back to null, so every writer
     * must create the map again before putting into it.
     */
    public static Map<String, String> albumArtPerSong;
    /**
     * Artist name to a two-element array. It is read through getArtistImageExtras, which tolerates
     * the map being null.
     */
    public static Map<String, String[]> artistImagesMap;

    /**
     * The {image, bio} the last artist art task loaded for the artist, or null when it has none.
     */
    public static String[] getArtistImageExtras(String artist) {
        // The static field is read once into a local, so the null check and the lookup both use
        // the same map even if the field is reassigned in between.
        Map<String, String[]> images = artistImagesMap;
        return images == null ? null : images.get(artist);
    }

    /**
     * Reports whether the song already has art from any of three sources: the display object, the
     * cleaned link, or the cleaned URI. Any one non-null value is enough. Any exception from the
     * getters counts as "no art", so the scan will then try to fetch some.
     */
    public static boolean checkIfArtExists(Song item) {
        try {
            String path = item.getTitle();
            Object object = item.getCleanAlbumArtForDisplay();
            String link = item.getCleanAlbumArt();
            Uri uri = item.getCleanAlbumArtUri();
            Log.d(TAG, "checkIfArtExists song: " + path);
            Log.d(TAG, "checkIfArtExists 1: " + object);
            Log.d(TAG, "checkIfArtExists 2: " + link);
            Log.d(TAG, "checkIfArtExists 3: " + uri);
            if (object != null) {
                return true;
            }

            if (link != null) {
                return true;
            }
            return uri != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the lyrics text into a new .lrc file in the app cache directory and returns it, or
     * returns null when creating or writing the file fails. The name comes from the title with
     * every character other than an ASCII letter or digit turned into '_'. For example, "Don't
     * Stop" becomes "Don_t_Stop".
     */
    public static File createTempLRCFile(Context context, Song song, String lyrics) {
        File tempFile = null;
        FileWriter writer = null;
        try {
            // Create a temporary .lrc file in the cache directory
            String safeFileName = song.getTitle().replaceAll("[^a-zA-Z0-9]", "_");
            // File.createTempFile needs a prefix of at least three characters, so short names are
            // padded. For example, "Hi" becomes "Hi___" and an empty title becomes "___"; the
            // random part and ".lrc" are then appended.
            tempFile = File.createTempFile(safeFileName.length() < 3 ? safeFileName + "___" : safeFileName, ".lrc", context.getCacheDir());

            writer = new FileWriter(tempFile);
            writer.write(lyrics);
            writer.flush();


            // Mark the file for deletion when the app exits
            tempFile.deleteOnExit();
            Log.d(TAG, "Created temp LRC file: " + tempFile.getAbsolutePath());
            Log.d(TAG, "Created temp LRC file: " + tempFile.length());

            return tempFile;
        } catch (IOException e) {
            Log.e(TAG, "Error creating temp LRC file: " + e.getMessage());
            return null;
        } finally {
            // The writer is closed here rather than in the try block, so it is also released when
            // the write throws. A close failure is only logged and does not change the returned
            // file.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing writer: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the cache file name "albumart_<title>&<album>&<artist>" with a .png or .jpg ending.
     * Inside each field, a listed character that is followed by a space becomes one underscore.
     * The last two passes turn every backslash and slash into '_', so the result never contains a
     * path separator.
     */
    public static String generateAlbumArtFileName(Song song, boolean isPng) {
        if (isPng) {
            return ("albumart_" + song.getTitle().replaceAll("[;\\/:*?\"<>|& " + "'] ", "_") + "&"
                    + song.getAlbum().replaceAll("[;\\/:*?\"<>|& " + "'] ", "_") + "&"
                    + song.getArtist().replaceAll("[;\\/:*?\"<>|& " + "'] ", "_") + ".png")
                    .replaceAll("\\\\", "_").replaceAll("/", "_");
        } else {
            return ("albumart_" + song.getTitle().replaceAll("[;\\/:*?\"<>|& " + "'] ", "_") + "&"
                    + song.getAlbum().replaceAll("[;\\/:*?\"<>|& " + "'] ", "_") + "&"
                    + song.getArtist().replaceAll("[;\\/:*?\"<>|& " + "'] ", "_") + ".jpg")
                    .replaceAll("\\\\", "_").replaceAll("/", "_");
        }
    }

    /**
     * Builds "artistart_<artist>" plus the image extension. Each character in the class, including
     * space, apostrophe and '&', becomes '_', and any remaining backslash or slash is replaced
     * too. Example: "AC/DC & Co" gives "artistart_AC_DC___Co.jpg".
     */
    public static String generateArtistArtFileName(String artist, boolean isPng) {
        if (isPng) {
            return ("artistart_" + artist.replaceAll("[;\\/:*?\"<>|& " + "']", "_") + ".png")
                    .replaceAll("\\\\", "_").replaceAll("/", "_");
        } else {
            return ("artistart_" + artist.replaceAll("[;\\/:*?\"<>|& " + "']", "_") + ".jpg")
                    .replaceAll("\\\\", "_").replaceAll("/", "_");
        }
    }

    /**
     * Picks one image URL from a lookup reply by size preference: the first "large" image in
     * document order, else the first "medium", else the first "small". It returns null when no
     * image element has one of those sizes or when parsing throws.
     */
    private static String getAlbumArtUrlFromXml(XmlHelper manager, String xml) {

        String coverArtUrl = null;

        try {

            NodeList imageNodes = manager.getDomElement(xml).getElementsByTagName("image");

            for (int i = 0; i < imageNodes.getLength(); i++) {
                Element e = (Element) imageNodes.item(i);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + e.getAttribute("size") + " = " + manager.getElementValue(e));

                String sizeLarge = "large";
                if (e.getAttribute("size").contentEquals(sizeLarge)) {
                    coverArtUrl = manager.getElementValue(e);
                    return coverArtUrl;
                }
            }
            // This pass is reached only when no image had size "large". Each pass walks the whole
            // node list again, so the order of sizes in the XML does not matter.
            for (int i = 0; i < imageNodes.getLength(); i++) {
                Element e = (Element) imageNodes.item(i);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + e.getAttribute("size") + " = " + manager.getElementValue(e));

                String sizeMedium = "medium";
                if (e.getAttribute("size").contentEquals(sizeMedium)) {
                    coverArtUrl = manager.getElementValue(e);
                    return coverArtUrl;
                }
            }
            for (int i = 0; i < imageNodes.getLength(); i++) {
                Element e = (Element) imageNodes.item(i);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + e.getAttribute("size") + " = " + manager.getElementValue(e));

                String sizeSmall = "small";
                if (e.getAttribute("size").contentEquals(sizeSmall)) {
                    coverArtUrl = manager.getElementValue(e);
                    return coverArtUrl;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the tag already in the file, or a new empty tag of the matching format when the file
     * has none. This gives callers something to write artwork into. Extensions other than mp3,
     * wav, flac, mp4, m4a and aiff leave the result null. Any exception also gives null.
     */
    public static Tag getAudioTag(AudioFile file, String data) {
        try {
            Tag tag = null;
            String ext = StorageHelper.getExtension(data);

            tag = file.getTag();
            // The extension is compared case-insensitively, so "MP3" and "mp3" both get an ID3v2.4
            // tag. mp4 and m4a share the same Mp4Tag type.
            if (tag == null) {
                if (ext.equalsIgnoreCase("mp3"))
                    tag = new ID3v24Tag();
                if (ext.equalsIgnoreCase("wav")) {
                    tag = new WavTag(WavOptions.READ_ID3_UNLESS_ONLY_INFO_AND_SYNC);
                }
                if (ext.equalsIgnoreCase("flac"))
                    tag = new FlacTag();
                if (ext.equalsIgnoreCase("mp4"))
                    tag = new Mp4Tag();
                if (ext.equalsIgnoreCase("m4a"))
                    tag = new Mp4Tag();
                if (ext.equalsIgnoreCase("aiff"))
                    tag = new AiffTag();
            }
            return tag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pulls the id attribute of the first release-group element inside release-group-list from an
     * XML reply whose root is "metadata". It returns null when the list count is 0, when no
     * release group appears, or on any parse error. The input stream is always closed before
     * returning.
     */
    public static String getMBIDForRArtistRelease(InputStream releaseGroups) {
        try {
            String artistName = null;
            boolean detailsFound = false;

            try {

                XmlPullParser parser = Xml.newPullParser();

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(releaseGroups, null);

                // nextTag moves to the first start tag, and require makes a reply with a different
                // root element throw. That exception leads to the catch below and a null result.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "metadata");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    Log.i("Parser", name);
                    // Starts by looking for the release-group-list tag

                    if (name.equals("release-group-list")) {
                        parser.require(XmlPullParser.START_TAG, null, "release-group-list");
                        // The count attribute must be a number: a missing or non-numeric value
                        // throws, and the method returns null. A count of 0 short-circuits before
                        // the children are read.
                        int countKey = Integer.parseInt(parser.getAttributeValue("", "count"));
                        if (countKey == 0)
                            return null;
                        Log.i("Parser", parser.getName());
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                Log.i("Parser", String.valueOf(parser.getName()));
                                continue;
                            }
                            String namePass = parser.getName();
                            Log.i("Parser", namePass);


                            // Starts by looking for the release-group tag

                            if (namePass.equals("release-group")) {
                                // Sibling elements before the first release-group are skipped
                                // whole by SkipTag. The first matching group ends the inner loop,
                                // so later groups are never read.
                                artistName = parser.getAttributeValue("", "id");
                                Log.i("ReleaseGroupID", artistName);
                                detailsFound = true;
                            } else {
                                SkipTag(parser);
                            }

                            if (detailsFound) {
                                break;
                            }
                        }
                        // After the list has been handled the outer loop stops too, so elements
                        // after release-group-list are ignored.
                        break;
                    } else {
                        SkipTag(parser);
                    }
                }
            } catch (Exception e) {
                // On failure the stream is closed here and again in the finally block. The method
                // then reports null instead of a partial id.
                if (releaseGroups != null) {
                    try {
                        releaseGroups.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                e.printStackTrace();
                return null;
            }
            return artistName;
        } finally {
            try {
                releaseGroups.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only ASCII letters and spaces. For example, "Hello, World 2!" becomes "Hello World ".
     * Digits, punctuation and accented letters are dropped, so the lookups below send plain words.
     */
    public static String getOnlyStrings(String s) {
        String originalString = s;
        try {
            Pattern pattern = Pattern.compile("[^a-z A-Z]");
            Matcher matcher = pattern.matcher(originalString);
            return matcher.replaceAll("");
        } catch (Exception e) {
            e.printStackTrace();
            return originalString;
        }
    }

    // Adapts a string resource to the radio naming and the selected pitch ("432" becomes "528" for LOVE)
    private static String getStringByVersion(Context baseContext, int stringId) {
        String returnString = "";

        returnString = baseContext.getString(stringId);
        returnString = returnString.replaceAll(baseContext.getString(R.string.player_name), baseContext.getString(R.string.header_radio));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                returnString = returnString.replaceAll("432", "528");
            }
        }

        return returnString;
    }

    /**
     * Asks the media scanner to index a file only when SongsQueryManager does not already find the
     * path in the device's media store. Paths that are already known are just logged. The
     * scan-complete callback only logs, so callers get no result back.
     */
    public static void notifyMediaScanner(Context myContext, String path, boolean directSong) {
        try {
            if (!SongsQueryManager.checkIfSongPathExistsInDevice(myContext, path)) {
                Log.e("notifyMediaScanner", path);
                updateMediaStore(myContext, path);
                // Two requests are sent: the scan broadcast from updateMediaStore and a direct
                // MediaScannerConnection scan restricted to the MIME types in
                // Constants.mediaExtensionsMimeArgs.
                MediaScannerConnection.scanFile(myContext,
                        new String[]{path}, Constants.mediaExtensionsMimeArgs,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.e("notifyMediaScanner", path + " - complete");
                                if (directSong) {
                                    Log.d(TAG, "onFileCreated audio file rescanned");
                                }
                            }
                        });
            } else {
                Log.e("notifyMediaScanner", "already in media store");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts the text between "<Lyric>" and "</Lyric>" from a raw reply. A null reply gives an
     * empty string. A reply without the lyric tags makes substring throw, which also returns an
     * empty string.
     */
    public static String parseLyricsAnswer(String ans) {
        String lyricText = "";
        if (ans != null) {
            try {
                // 7 and 10 are the lengths of "<Lyric>" and "<LyricUrl>", so the cut starts just
                // after the opening tag. Example: "<Lyric>la la</Lyric>" gives "la la". The reply
                // must also contain a LyricUrl pair, because a missing one throws in the second
                // substring and the result becomes "".
                lyricText = ans.substring(ans.indexOf("<Lyric>") + 7, ans.indexOf("</Lyric>"));
                ans.substring(ans.indexOf("<LyricUrl>") + 10, ans.indexOf("</LyricUrl>"));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        Log.d("Parsed Lyrics", lyricText);
        return lyricText;
    }

    /**
     * Turns an ICY metadata block into a key/value map. Example: "StreamTitle='A -
     * B';StreamUrl='';" gives StreamTitle="A - B" and StreamUrl="". Parts that do not match the
     * pattern are dropped. A null input throws inside the try and returns null.
     */
    public static Map<String, String> parseMetadata(String m) {
        try {
            Map<String, String> result = new HashMap<String, String>();
            String[] metaParts = m.split(";");
            // Each ';'-separated part must be exactly key='value', with a key made only of
            // letters. A value holding an apostrophe or a semicolon breaks this shape, so that
            // entry is dropped rather than cut short.
            Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
            Matcher m2;

            for (int i = 0; i < metaParts.length; i++) {
                m2 = p.matcher(metaParts[i]);
                if (m2.find()) {
                    result.put(m2.group(1), m2.group(2));
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Strips album art from a song in three independent steps, each with its own try so one
     * failure does not stop the others. The steps are: drop the MediaStore album-art row, delete
     * the local image file, and remove the artwork field from the file's tag. After that the
     * Song's art fields are reset and the file is rescanned.
     */
    public static void removeAlbumArtFromSong(Context mContext, Song item, Tag tag, AudioFile f) {
        try {
            Log.d(TAG, "Remove Album Art");
            try {
                // Album id 0 means there is no album row to delete, so the content resolver is
                // skipped for it.
                if (item.getAlbumId() != 0) {
                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    ContentResolver res = mContext.getContentResolver();
                    res.delete(ContentUris.withAppendedId(sArtworkUri, item.getAlbumId()), null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Only local paths are deleted; links containing "http" are left alone. When a
                // non-empty "default_image" is stored, that shared image is kept even if this song
                // points to it.
                if (item.getAlbumArtLink() != null && !item.getAlbumArtLink().contains("http"))
                    if (MusicService.localDataBase.getString("default_image") != null &&
                            MusicService.localDataBase.getString("default_image").length() > 0) {
                        if (!item.getAlbumArtLink().equals(MusicService.localDataBase.getString("default_image"))) {
                            File temp = new File(item.getAlbumArtLink());
                            temp.delete();
                        }
                    } else {
                        File temp = new File(item.getAlbumArtLink());
                        temp.delete();
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Callers may pass the already-read file and tag; null values are loaded here from
                // the song path. A failure while writing the tag is ignored, and the in-memory
                // reset below still runs.
                if (f == null)
                    f = AudioFileIO.read(new File(item.getPath()));
                if (tag == null)
                    tag = SongsMetaDataHelper.getAudioTag(f, item.getPath());
                tag.deleteArtworkField();
                f.setTag(tag);
                f.commit();
                AudioFileIO.write(f);
            } catch (Exception e) {
            }

            // The link becomes "" rather than null, so checkIfArtExists still sees a non-null link
            // for this song.
            item.setAlbumArtForDisplay(null);
            item.setAlbumArtBitmap(null);
            item.setAlbumArtLink("");
            updateMediaStore(mContext, item.getPath());
            Log.d(TAG, "AlbumArt removed");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns an album art URL for the song's artist and album from the Last.fm album.getinfo
     * method. A URL already cached for a positive album id is returned first. It returns null when
     * the reply is empty, has no usable image, or any step throws.
     */
    public static String retrieveAlbumArtByAlbumId(Context con, Song song, @SuppressWarnings("unused") String imageFile) {
        try {
            String trackName = "";
            String albumName = "";
            String artistName = "";
            // The cache is used only for a positive album id and a non-empty map. Otherwise the
            // field is set to a new empty map, so it is non-null from here on.
            if (song.getAlbumId() > 0 && albumArtPerAlbumId != null && albumArtPerAlbumId.size() > 0) {
                if (albumArtPerAlbumId.containsKey(song.getAlbumId())) {
                    Log.d(TAG, "retrieveAlbumArtByAlbumId: by existing album id");
                    return albumArtPerAlbumId.get(song.getAlbumId());
                }
            } else {
                albumArtPerAlbumId = new HashMap<Long, String>();
            }
            trackName = song.getTitle().replaceAll("\\[.*?\\]", "").trim();
            trackName = getOnlyStrings(trackName);
            Log.d(TAG, "retrieveAlbumArtByAlbumId: trackName = " + trackName);
            albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: albumName = " + albumName);
            artistName = song.getArtist();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: artistName = " + artistName);

            // Bracketed parts are cut before filtering. For example, "Abbey Road [Remastered]"
            // becomes "Abbey Road" and stays so after getOnlyStrings, which gives Last.fm's
            // autocorrect a cleaner name to match.
            albumName = albumName.replaceAll("\\[.*?\\]", "").trim();
            albumName = getOnlyStrings(albumName);
            Log.d(TAG, "retrieveAlbumArtByAlbumId: new albumName = " + albumName);


            // Artist and album are URL-encoded as UTF-8, so spaces and '&' in the names cannot
            // split the query. autocorrect=1 lets the service fix small spelling differences.
            String urlStringRequest = "https://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&autocorrect=" + URLEncoder.encode("1", "UTF-8") + "&artist=" + URLEncoder.encode(artistName, "UTF-8") + "&album=" + URLEncoder.encode(albumName, "UTF-8");

            XmlHelper xmlManager = new XmlHelper();
            String xml = xmlManager.getXmlFromUrl(con, urlStringRequest); // getting XML
            // An empty or null body is treated as "no result". A reply with images is reduced by
            // getAlbumArtUrlFromXml to its largest available size.
            if (xml != null && xml.length() > 0) {
                return getAlbumArtUrlFromXml(xmlManager, xml);
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Falls back to the track.getinfo method, matching by track title and artist. It returns the
     * best-sized image URL from the reply, or null on an empty reply or any error. Unlike the
     * album lookup it does not consult the album id cache.
     */
    public static String retrieveAlbumArtByTrackId(Context con, Song song, @SuppressWarnings("unused") String imageFile) {
        try {
            String trackName = "";
            String albumName = "";
            String artistName = "";

            // Example: "Help! [Remix]" becomes "Help!" after the bracket removal and then "Help"
            // after getOnlyStrings.
            trackName = song.getTitle().replaceAll("\\[.*?\\]", "").trim();
            trackName = getOnlyStrings(trackName);
            Log.d(TAG, "retrieveAlbumArtByTrackId: trackName = " + trackName);
            albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByTrackId: albumName = " + albumName);
            artistName = song.getArtist();
            Log.d(TAG, "retrieveAlbumArtByTrackId: artistName = " + artistName);

            albumName = albumName.replaceAll("\\[.*?\\]", "").trim();
            albumName = getOnlyStrings(albumName);
            Log.d(TAG, "retrieveAlbumArtByTrackId: new albumName = " + albumName);


            // Only track and artist go into this request; the cleaned album name is logged but not
            // sent.
            String urlStringRequest = "https://ws.audioscrobbler.com/2.0/?method=track.getinfo&api_key=YOUR_LASTFM_API_KEY&autocorrect=" + URLEncoder.encode("1", "UTF-8") + "&track=" + URLEncoder.encode(trackName, "UTF-8") + "&artist=" + URLEncoder.encode(artistName, "UTF-8");

            XmlHelper xmlManager = new XmlHelper();
            String xml = xmlManager.getXmlFromUrl(con, urlStringRequest); // getting XML
            if (xml != null && xml.length() > 0) {
                String albumArt = getAlbumArtUrlFromXml(xmlManager, xml);
                Log.d(TAG, "albumArtUrl: " + albumArt);
                return albumArt;
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Skips the current start tag together with all of its children
    private static void SkipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements, starting at 1 for the current one. For <a><b/></a>, starting
        // on <a>: <b> gives 2, </b> gives 1, </a> gives 0. The parser is left on the matching end
        // tag, so the caller's next() continues after the skipped element.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Downloads a found image into app storage under albumArtKey, embeds it into the song and
     * records it in both caches. It returns the local path, or null when the song is null, the URL
     * is not accepted as an image, the download gives no path, or an exception occurs.
     */
    public static String saveAlbumArtToLocalIfNeeded(Context mContext, Song newSong, String albumArtKey, String imageUrl) {
        String path = null;
        try {
            Log.d(TAG, "saveAlbumArtToLocalIfNeeded");

            if (newSong == null || !StorageHelper.isLegitImageFile(imageUrl))
                return null;
            try {
                // The download happens before anything touches the audio file, so a failed
                // download leaves the song unchanged.
                String internalPath = StorageHelper.saveOnlineImageToStorage(mContext, imageUrl, albumArtKey);
                if (internalPath == null) {
                    Log.d(TAG, "internalPath: " + internalPath);
                    return null;
                } else {
                    Log.d(TAG, "internalPath: " + internalPath);
                    if (imageUrl.length() > 0) {
                        Tag audioFileTag = null;
                        AudioFile x = null;
                        // A read failure leaves the file and tag null; saveAlbumArtToSong then
                        // tries to load them again itself.
                        try {
                            x = AudioFileIO.read(new File(newSong.getPath()));
                            audioFileTag = getAudioTag(x, newSong.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            saveAlbumArtToSong(mContext, newSong, internalPath, audioFileTag, x);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // To avoid rescan
                        SongsMetaDataHelper.albumArtPerSong.put(newSong.getId(), internalPath);
                        // The album cache is keyed by album id and only positive ids are stored,
                        // matching the check in retrieveAlbumArtByAlbumId.
                        if (newSong.getAlbumId() > 0) {
                            SongsMetaDataHelper.albumArtPerAlbumId.put(newSong.getAlbumId(), internalPath);
                        }
                        path = internalPath;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                path = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * Makes a local image the song's album art everywhere the app reads it. It replaces the
     * MediaStore album-art row, points the Song at the new path, requests scans, and finally
     * embeds the image bytes in the audio file's tag. It returns the given path even when some of
     * these steps fail.
     */
    public static String saveAlbumArtToSong(Context mContext, Song item, String albumArtPath, Tag tag, AudioFile f) {
        try {
            Log.d(TAG, "New Album Art location - " + albumArtPath);
            try {
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                ContentResolver res = mContext.getContentResolver();
                // The existing row for this album id is deleted first, so the insert that follows
                // leaves the new path as the album's art entry. A failure here is logged and the
                // later steps still run.
                res.delete(ContentUris.withAppendedId(sArtworkUri, item.getAlbumId()), null, null);
                ContentValues values = new ContentValues();
                values.put("album_id", item.getAlbumId());
                values.put("_data", albumArtPath);
                Uri albumArtContentUri = res.insert(sArtworkUri, values);
                Log.d(TAG, "New Album Art in Content Resolver - " + albumArtContentUri.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                item.setAlbumArtForDisplay(null);
                item.setAlbumArtBitmap(null);
                item.setAlbumArtLink(albumArtPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Both the image file and the audio file are rescanned, so the media store sees the
            // new image and the changed song.
            updateMediaStore(mContext, albumArtPath);
            updateMediaStore(mContext, item.getPath());
            try {
                // As in removeAlbumArtFromSong, a missing file or tag is loaded from the song
                // path. The old artwork is removed first so only the new picture remains in the
                // tag.
                if (f == null)
                    f = AudioFileIO.read(new File(item.getPath()));
                if (tag == null)
                    tag = SongsMetaDataHelper.getAudioTag(f, item.getPath());
                try {
                    tag.deleteArtworkField();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Embeds the image bytes of the local file, with the mime type they show.
                AndroidArtwork artwork = AndroidArtwork.createArtworkFromFile(new File(albumArtPath));
                artwork.setDescription(item.getTitle());

                // Set the artwork in the metadata
                tag.setField(artwork);

                f.setTag(tag);
                f.commit();
                AudioFileIO.write(f);

                Log.d(TAG, "AlbumArt saved " + albumArtPath);
            } catch (Exception e) {
            }
            Log.d(TAG, "AlbumArt saved " + albumArtPath);
            // The returned path does not show whether embedding succeeded, because failures while
            // writing the tag are ignored.
            return albumArtPath;
        } catch (Exception ex) {
            ex.printStackTrace();
            return albumArtPath;
        }
    }

    /**
     * Used by the manual art search: a null URL sends a null result to the UI, otherwise the image
     * is saved under the given name and its local path, possibly null, is broadcast. The song id
     * is only logged. The per-song map is created here so a later save to the database finds it
     * non-null.
     */
    public static void saveSongAlbumArtFromURLTask(Context context, String songId, String imageUrl, String name) {
        Log.d(TAG, "getSongAlbumArtFromURLTask: " + songId);
        try {
            if (imageUrl == null) {
                MediaBroadcastManager.artSearchUIBroadcast(context, null);
            } else {
                if (albumArtPerSong == null) {
                    albumArtPerSong = new HashMap<String, String>();
                }
                String path = StorageHelper.saveOnlineImageToStorage(context, imageUrl, name);
                MediaBroadcastManager.artSearchUIBroadcast(context, path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes every pending entry of albumArtPerSong into the extras database inside one
     * transaction, then reloads all extras into MusicService.songsExtrasMap. When broadcast is
     * true, the UI is notified with the given path or with "FINISHED" if the path is null.
     */
    public static void songsAlbumArtSaveToDbTask(Context context, String mySongArtPath, boolean broadcast) {

        Log.d(TAG, "songsAlbumArtSaveToDbTask");
        try {
            SongExtrasDatabase songsExtraDatabase = SongExtrasDatabase.getInstance(context, 3);
            SQLiteDatabase mDatabase = songsExtraDatabase.getWritableDatabase();
            mDatabase.beginTransaction();
            try {
                Log.d(TAG, "songsAlbumArtSaveToDbTask albumArtPerSong: " + albumArtPerSong.size());
                // Keys and values are copied from the same map into two lists, and each key is
                // paired with the value at the same index.
                List<String> listKeys = new LinkedList<String>(albumArtPerSong.keySet());
                List<String> listValues = new LinkedList<String>(albumArtPerSong.values());
                for (int i = 0; i < listKeys.size(); i++) {
                    String songId = listKeys.get(i);
                    String songArtPath = listValues.get(i);
                    Log.d(TAG, "songsAlbumArtSaveToDbTask songId: " + songId);
                    Log.d(TAG, "songsAlbumArtSaveToDbTask songAlbumArt: " + songArtPath);
                    songsExtraDatabase.insertSongArt(songId, songArtPath, mDatabase);
                }
                // After the insert the map is set to null, so a later caller starts from a fresh
                // map. If the map was already null, the exception is caught here and the extras
                // are still reloaded and committed below.
                albumArtPerSong.clear();
                albumArtPerSong = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The in-memory extras map is rebuilt inside the transaction, so it includes the
                // rows just inserted.
                MusicService.songsExtrasMap = songsExtraDatabase.getAllExtras(mDatabase);
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
                Log.d(TAG, "endSongsExtraDatabase (local) endTransaction");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (broadcast) {
                MediaBroadcastManager.artSearchUIBroadcast(context, mySongArtPath != null ? mySongArtPath : "FINISHED");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Searches the web for album art for every song in the current list that lacks it, and stops
     * as soon as Constants.searchingAlbums is cleared or the network goes offline. After the loop
     * the flag is cleared and the collected paths are saved with a "FINISHED" broadcast. Nothing
     * at all runs for an empty or null song list.
     */
    public static void startAlbumCoverScan(AlbumArtFetcher barActivity) {

        Log.d(TAG, "startAlbumCoverScan");

        if (MusicService.songsList != null &&
                MusicService.songsList.size() > 0) {


            try {
                if (Constants.searchingAlbums && !NetworkHelper.isNetworkOffline(barActivity)) {
                    // The loop works on a copy, so changes to MusicService.songsList during the
                    // long network scan do not affect the iteration.
                    ArrayList<Song> mySongsList = new ArrayList<Song>(MusicService.songsList);
                    // The stop conditions are checked before each song, so clearing
                    // Constants.searchingAlbums ends the scan after the song in progress.
                    for (int i = 0; i < mySongsList.size() && Constants.searchingAlbums
                            && !NetworkHelper.isNetworkOffline(barActivity); i++) {
                        Song song = mySongsList.get(i);
                        File file = new File(song.getPath());
                        // Files of 1,048,576 bytes (1024 * 1024) or less are skipped, including
                        // files of exactly that size; a missing file has length 0 and is skipped
                        // as well.
                        if (file.length() <= 1024 * 1024) {
                            // We'll make network calls only if file is larger than 1 mb
                            continue;
                        }
                        try {
                            String url = "";
                            boolean exists = SongsMetaDataHelper.checkIfArtExists(song);
                            Log.d(TAG, "art exists? " + exists);
                            // A lookup runs only for songs without art whose artist and album are
                            // both non-null and differ, ignoring case, from
                            // Constants.songArtistDefaultValue. Album is compared with the same
                            // default value as artist.
                            if (!exists &&
                                    song.getArtist() != null && !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue) &&
                                    song.getAlbum() != null && !song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                // A song whose album already has cached art reuses it without any
                                // network call and goes on to the next song.
                                if (song.getAlbumId() > 0 && albumArtPerAlbumId != null && albumArtPerAlbumId.size() > 0) {
                                    if (SongsMetaDataHelper.albumArtPerAlbumId.containsKey(song.getAlbumId())) {
                                        Log.d(TAG, "retrieveAlbumArtByAlbumId: by existing album id");
                                        albumArtPerSong.put(song.getId(), albumArtPerAlbumId.get(song.getAlbumId()));
                                        albumArtPerAlbumId.put(song.getAlbumId(), albumArtPerAlbumId.get(song.getAlbumId()));
                                        continue;
                                    }
                                }
                                String imageFile = SongsMetaDataHelper.generateAlbumArtFileName(song, false);
                                // The album lookup is tried first; the track lookup runs only when
                                // it returns null. Both use the same file name, since
                                // generateAlbumArtFileName depends only on title, album and
                                // artist.
                                url = SongsMetaDataHelper.retrieveAlbumArtByAlbumId(barActivity, song, imageFile);
                                if (url == null) {
                                    // If we don't have a url, we'll search internet for album art using track name
                                    String imageFile2 = SongsMetaDataHelper.generateAlbumArtFileName(song, false);
                                    url = SongsMetaDataHelper.retrieveAlbumArtByTrackId(barActivity, song, imageFile2);
                                }
                                // saveAlbumArtToLocalIfNeeded rejects a URL that is not a usable
                                // image, so a failed search stores nothing for this song.
                                SongsMetaDataHelper.saveAlbumArtToLocalIfNeeded(barActivity, song, imageFile, url);
                            } else if (song.getArtist() != null && !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                if (song.getAlbum() != null && !song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                    if (exists) {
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
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.d(TAG, "Finished");
                // Clearing the flag before saving marks the scan as over, even when the loop
                // stopped early or threw.
                Constants.searchingAlbums = false;
                //Finished downloading images
                songsAlbumArtSaveToDbTask(barActivity, null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the system media scanner to rescan one file by broadcasting
     * ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI. Errors while building or sending the
     * intent are only logged.
     */
    public static void updateMediaStore(Context context, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the lyrics for the song id in the lyrics database. The file's own tags and the media
     * store are not touched.
     */
    public static void updateSongLyrics(Context activity, Song item, String lyrics) {
        try {
            Log.e(TAG, "Meta saved with alternative: " + item.getPath());
            SongLyricsDatabase songExtrasHelper = SongLyricsDatabase.getInstance(activity);
            songExtrasHelper.createSongExtra(item.getId(), lyrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a user's edit of one song in two layers. First the values go into the extras
     * database, and MusicService.songsExtrasMap is refreshed from it. Then the matching MediaStore
     * row, found by file path, is updated and a rescan is requested. The metadata view is hidden
     * on each path except when write permission is being requested from the user.
     */
    public static void updateSongMetaData(MetaDataView activity, Song item, String title, String artist, String album, String genre, String track) {
        try {
            Log.e(TAG, "updateSongMetaData: " + item.getPath());
            SongExtrasDatabase songsExtraDatabase = SongExtrasDatabase.getInstance(activity.getContext(), 3);
            SQLiteDatabase mDatabase = songsExtraDatabase.getWritableDatabase();
            // The extras row and the map refresh share one transaction, which is committed before
            // the media store is touched, so the app-side values are kept even if the provider
            // update fails.
            mDatabase.beginTransaction();
            songsExtraDatabase.createSongExtra(item.getId(), title, artist, album, track, item.getAlbumArtLink(), genre, mDatabase);
            try {
                MusicService.songsExtrasMap.put(item.getId(), songsExtraDatabase.getAllExtrasFromId(item.getId(), mDatabase));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
                Log.d(TAG, "endSongsExtraDatabase (local) endTransaction");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The application context's resolver is used for the provider update, while the
            // permission request below still needs the activity context.
            ContentResolver mResolver = activity.getContext().getApplicationContext().getContentResolver();
            try {
                // Update provider

                Uri baseUri = StorageHelper.getAudioMediaUri();
                ContentValues updateValues = new ContentValues();
                String[] mediaProjection = {AudioColumns._ID,};

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    updateValues.put(AudioColumns.IS_PENDING, 1);
                }
                // The row is looked up by path, taking only _ID. A failed or empty query hides the
                // view and returns, leaving only the database change in place.
                Cursor cursor = SongsQueryManager.getSpecificSongCursor(activity.getContext(), baseUri, mediaProjection, item.getPath());
                if (cursor == null) {
                    // query failed, handle error.
                    activity.hideMeta();
                    return;
                } else if (cursor.getCount() == 0) {
                    // no matches found.
                    cursor.close();
                    activity.hideMeta();
                    return;
                }
                cursor.moveToFirst();

                // Get the row id and musicUri of the only row in the cursor.
                int rowIndex = cursor.getInt(cursor.getColumnIndexOrThrow(AudioColumns._ID));
                // The row id is joined to the base URI, so the update targets that single row
                // instead of using a selection.
                Uri musicUri = ContentUris.withAppendedId(baseUri, rowIndex);
                cursor.close();

                // Now perform the update on the musicUri returned by the query.
                updateValues.put(AudioColumns.TITLE, title);
                updateValues.put(AudioColumns.ARTIST, artist);
                updateValues.put(AudioColumns.ALBUM, album);
                updateValues.put(AudioColumns.GENRE, genre);
                // The track must be numeric: for example "07" is stored as 7, while "A1" throws
                // and goes to the catch below, which hides the view.
                updateValues.put(AudioColumns.TRACK, Integer.parseInt(track));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    updateValues.put(AudioColumns.IS_PENDING, 0);
                }
                // After the provider row changes, notifyMediaScanner scans the file only if the
                // path is not found in the media store.
                mResolver.update(musicUri, updateValues, null, null);
                notifyMediaScanner(activity.getContext(), item.getPath(), false);
                Log.e(TAG, "Meta saved with alternative: " + item.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later, writing another app's media throws
                    // RecoverableSecurityException. Its intent is launched from the Main activity
                    // with request code 9630, so the context must be Main. The method then returns
                    // without hiding the view.
                    if (ex instanceof RecoverableSecurityException) {

                        RecoverableSecurityException rse = (RecoverableSecurityException) ex;

                        // Ask the user to grant write access to this media item
                        IntentSender sender = rse.getUserAction().getActionIntent().getIntentSender();
                        ((Main) activity.getContext()).startIntentSenderForResult(sender, 9630, null, 0, 0, 0, null);
                        try {
                            notifyMediaScanner(activity.getContext(), item.getPath(), false);
                            return;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // Other failures hide the view and are rethrown, then caught and printed by the
                // outer catch, so the caller sees no exception.
                activity.hideMeta();
                throw new RuntimeException(ex.getMessage(), ex);
            }
            activity.hideMeta();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles whether the song is exempt from the pitch change. The flag is kept in the MediaStore
     * BOOKMARK column as "OVERRIDE_432" or "DONT_OVERRIDE_432", and the Song object is updated to
     * match. A toast is shown only when the song is the one currently selected to play.
     */
    public static void updateSongOverride(Context activity, Song item) {
        Cursor query = null;
        try {
            String[] mediaProjection = {AudioColumns._ID,};

            Uri baseUri = StorageHelper.getAudioMediaUri();
            query = SongsQueryManager.getSpecificSongCursor(activity, baseUri, mediaProjection, item.getPath());
            // If the first audio URI gives no cursor or no rows, the lookup is repeated against
            // StorageHelper.MEDIA_CONTENT_URI. The URI that matched is kept for building the row
            // URI.
            if (query == null) {
                baseUri = StorageHelper.MEDIA_CONTENT_URI;
                query = SongsQueryManager.getSpecificSongCursor(activity, baseUri, mediaProjection, item.getPath());
            } else if (query.getCount() == 0) {
                query.close();
                baseUri = StorageHelper.MEDIA_CONTENT_URI;
                query = SongsQueryManager.getSpecificSongCursor(activity, baseUri, mediaProjection, item.getPath());
            }
            if (query == null) {
                // query failed, handle error.
                return;
            } else if (query.getCount() == 0) {
                // no matches found.
                query.close();
                return;
            }
            query.moveToFirst();

            // Get the row id and musicUri of the only row in the cursor.
            int rowIndex = query.getInt(query.getColumnIndexOrThrow(AudioColumns._ID));
            Uri musicUri = ContentUris.withAppendedId(baseUri, rowIndex);
            query.close();

            // Now perform the update on the musicUri returned by the query.
            ContentValues updateValues = new ContentValues();
            // The Song object's flag changes here, before the provider write below.
            if (item.isOverride432()) {
                updateValues.put(AudioColumns.BOOKMARK, "DONT_OVERRIDE_432");
                item.setOverride432(false);
                try {
                    // getStringByVersion adapts the toast text to the radio naming and, for the
                    // LOVE pitch, turns "432" into "528".
                    if (Constants.selectedSongToPlay != null && item.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                        String message = getStringByVersion(activity, R.string.toast_bypass_off);
                        PlayerUiHelper.showSpecialToast(activity, message, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                updateValues.put(AudioColumns.BOOKMARK, "OVERRIDE_432");
                item.setOverride432(true);
                try {
                    if (Constants.selectedSongToPlay != null && item.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                        String message = getStringByVersion(activity, R.string.toast_bypass_on);
                        PlayerUiHelper.showSpecialToast(activity, message, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            ContentResolver mResolver = activity.getContentResolver();
            // Any exception in the lookup or the update is logged, and a cursor that is still open
            // is closed in the catch.
            mResolver.update(musicUri, updateValues, null, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Batch edit: every song gets the same artist, album and genre, but keeps its own title and
     * track number. Each song goes into the extras database and the in-memory map, then into its
     * MediaStore row. The view is hidden once at the end, or on failure.
     */
    public static void updateSongsMetaData(MetaDataView activity, LinkedList<Song> songsToUpdate, String artist, String album, String genre) {
        try {
            Log.e(TAG, "updateSongsMetaData: " + songsToUpdate.size());
            SongExtrasDatabase songsExtraDatabase = SongExtrasDatabase.getInstance(activity.getContext(), 3);
            SQLiteDatabase mDatabase = songsExtraDatabase.getWritableDatabase();
            mDatabase.beginTransaction();
            for (Song item :
                    songsToUpdate) {
                // The track number is stored as text from getNumber, so it does not come from user
                // input here.
                songsExtraDatabase.createSongExtra(item.getId(), item.getTitle(), artist, album, String.valueOf(item.getNumber()), item.getAlbumArtLink(), genre, mDatabase);
                try {
                    MusicService.songsExtrasMap.put(item.getId(), songsExtraDatabase.getAllExtrasFromId(item.getId(), mDatabase));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    mDatabase.setTransactionSuccessful();
                    mDatabase.endTransaction();
                    Log.d(TAG, "endSongsExtraDatabase (local) endTransaction");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ContentResolver mResolver = activity.getContext().getApplicationContext().getContentResolver();
                try {
                    // Update provider

                    Uri baseUri = StorageHelper.getAudioMediaUri();
                    ContentValues updateValues = new ContentValues();
                    String[] mediaProjection = {AudioColumns._ID,};

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        updateValues.put(AudioColumns.IS_PENDING, 1);
                    }
                    Cursor cursor = SongsQueryManager.getSpecificSongCursor(activity.getContext(), baseUri, mediaProjection, item.getPath());
                    // A song with no cursor or no matching row hides the view and returns, so the
                    // songs after it in the list are not updated.
                    if (cursor == null) {
                        // query failed, handle error.
                        activity.hideMeta();
                        return;
                    } else if (cursor.getCount() == 0) {
                        // no matches found.
                        cursor.close();
                        activity.hideMeta();
                        return;
                    }
                    cursor.moveToFirst();

                    // Get the row id and musicUri of the only row in the cursor.
                    int rowIndex = cursor.getInt(cursor.getColumnIndexOrThrow(AudioColumns._ID));
                    Uri musicUri = ContentUris.withAppendedId(baseUri, rowIndex);
                    cursor.close();

                    // Now perform the update on the musicUri returned by the query.
                    updateValues.put(AudioColumns.TITLE, item.getTitle());
                    updateValues.put(AudioColumns.ARTIST, artist);
                    updateValues.put(AudioColumns.ALBUM, album);
                    updateValues.put(AudioColumns.GENRE, genre);
                    // The numeric track number is written directly; nothing is parsed as in the
                    // single-song edit.
                    updateValues.put(AudioColumns.TRACK, item.getNumber());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        updateValues.put(AudioColumns.IS_PENDING, 0);
                    }
                    mResolver.update(musicUri, updateValues, null, null);
                    notifyMediaScanner(activity.getContext(), item.getPath(), false);
                    Log.e(TAG, "Meta saved with alternative: " + item.getPath());
                } catch (Exception ex) {
                    // A provider failure for one song is logged and the loop moves on to the next
                    // song.
                    ex.printStackTrace();
                }
            }
            activity.hideMeta();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (activity != null) {
                activity.hideMeta();
            }
        }
    }

    /**
     * Reads the current track metadata from an internet radio stream using the ICY protocol.
     * getTrackDetails is the entry point: it stores the URL, fetches one metadata block and splits
     * StreamTitle into artist and title. The instance keeps the stream and the last parsed map
     * between calls.
     */
    public static class parseRadioStreamData {
        /**
         * Set through setStreamUrl, which also clears the previous metadata.
         */
        protected URL streamUrl;
        private InputStream stream;
        /**
         * Last parsed key/value block; null before a fetch, after setStreamUrl, or when the stream
         * gives no metadata.
         */
        private Map<String, String> metadata;

        public parseRadioStreamData() {

        }

        /**
         * Opens the stream, reads the first ICY metadata block and returns it parsed by
         * parseMetadata. It returns null when the server sends no usable icy-metaint header.
         * Connection and read errors are swallowed, and the stream is closed in every case.
         */
        private Map<String, String> executeToFetchData() throws IOException {
            Map<String, List<String>> headers;

            try {
                URLConnection con = streamUrl.openConnection();
                // Without this request header, servers send plain audio with no interleaved
                // metadata, and no icy-metaint header comes back.
                con.setRequestProperty("Icy-MetaData", "1");
                con.connect();
                headers = con.getHeaderFields();
                stream = con.getInputStream();
                // The header value is the number of audio bytes between metadata blocks; its
                // absence means the stream carries no metadata.
                if (headers.containsKey("icy-metaint")) {
                    // Headers are sent via HTTP
                    List<String> meteaIntList = headers.get("icy-metaint");
                    if (meteaIntList != null) {
                        if (meteaIntList.size() > 0) {
                            List<String> meteaIntListInternal = headers.get("icy-metaint");
                            // A non-numeric value throws and is swallowed by the catch below.
                            int metaDataOffset = Integer.parseInt(meteaIntListInternal.get(0));
                            // An interval of 0 would put the length byte first, so it is treated
                            // as "no metadata".
                            if (metaDataOffset == 0) {
                                return null;
                            }
                            // Parse metadata
                            StringBuilder metaDataOut = new StringBuilder();
                            int b;
                            int count = 0;
                            // 16 * 255 = 4080 bytes, the largest block a single length byte can
                            // announce. It is replaced as soon as the real length byte is read.
                            int metaDataEndOffset = 16 * 255;
                            // The ICY layout is metaint audio bytes, then one length byte, then
                            // length * 16 bytes of metadata. The count is 1-based, so the length
                            // byte is at count == metaint + 1. Example: metaint 16000 with a
                            // length byte of 2 gives 32 metadata bytes. Bytes at counts 16002 to
                            // 16033 are kept, and the loop stops after the last of them.
                            while ((b = stream.read()) != -1) {
                                count++;
                                // Length multiplied by 16 gives the size of the metadata
                                if (count == metaDataOffset + 1)
                                    metaDataEndOffset = b * 16;
                                // Zero bytes are skipped because metadata blocks are padded with
                                // NULs up to a multiple of 16. A length byte of 0 gives an empty
                                // block and the loop stops right away, so the map comes back
                                // empty.
                                if (count > metaDataOffset + 1 && count <= (metaDataOffset + 1 + metaDataEndOffset)
                                        && b != 0) {
                                    // Each byte becomes one char with the same code, so the text
                                    // is read as ISO-8859-1 rather than UTF-8.
                                    metaDataOut.appendCodePoint(b);
                                }
                                if (count > metaDataOffset + metaDataEndOffset) {
                                    break;
                                }
                            }
                            // Only the first metadata block is read; the stream is then closed by
                            // the finally block.
                            metadata = parseMetadata(metaDataOut.toString());
                        } else {
                            if (stream != null) {
                                stream.close();
                            }
                            return null;
                        }
                    } else {
                        if (stream != null) {
                            stream.close();
                        }
                        return null;
                    }
                } else {
                    if (stream != null) {
                        stream.close();
                    }
                    return null;
                }
            } catch (Exception e) {
                if (e.equals(null))
                    Log.e("Error", e.getMessage());
            } finally {
                // Runs after every return in the try block as well, so the connection's stream is
                // never left open.
                if (stream != null) {
                    stream.close();
                }
            }
            return metadata;
        }

        /**
         * Always returns a TrackData, with "" in any field that could not be found, including when
         * the connection fails.
         */
        public TrackData getTrackDetails(URL streamUrl) {
            TrackData track = new TrackData();
            setStreamUrl(streamUrl);
            try {

                // Each call opens a new connection, so calling it repeatedly keeps the track up to
                // date.
                metadata = executeToFetchData();
                if (metadata != null) {

                    for (String key : metadata.keySet()) {
                        Log.d(TAG, "MetaData Key: " + key);
                    }

                    String artistAndTitles = "";

                    if (metadata != null && metadata.containsKey("StreamTitle")) {
                        artistAndTitles = metadata.get("StreamTitle");
                    }

                    // The split is at the first " - " when present (otherwise at the first '-').
                    // Example: "A-ha - B - C" gives artist "A-ha" and title "B - C". A StreamTitle
                    // without a dash leaves both fields as "".
                    String separator = !TextUtils.isEmpty(artistAndTitles) && artistAndTitles.contains(" - ") ? " - " : "-";
                    if (!TextUtils.isEmpty(artistAndTitles) && artistAndTitles.contains("-")) {
                        track.artist = (artistAndTitles.substring(0, artistAndTitles.indexOf(separator))).trim();
                    }

                    if (!TextUtils.isEmpty(artistAndTitles) && artistAndTitles.contains("-")) {
                        track.title = (artistAndTitles.substring(artistAndTitles.indexOf(separator) + separator.length())).trim();
                    }

                    // The StreamUrl value is passed on as the image URL after trimming; an empty
                    // value stays "".
                    if (metadata != null && metadata.containsKey("StreamUrl")) {
                        track.imageUrl = (metadata.get("StreamUrl")).trim();
                        Log.d(TAG, "trackData.imageUrl: " + track.imageUrl);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return track;
        }

        /**
         * Resetting metadata here means a failed fetch for the new URL cannot return the previous
         * station's data.
         */
        public void setStreamUrl(URL streamUrl) {
            metadata = null;
            this.streamUrl = streamUrl;
        }

        /**
         * All fields start as "" instead of null, so readers can use them without null checks.
         */
        public static class TrackData {
            public String artist = "";
            public String title = "";
            public String imageUrl = "";
        }
    }
}
