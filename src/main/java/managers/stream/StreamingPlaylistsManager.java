/*
 * Turns streaming playlists into StreamingPlaylist objects holding StreamingPlaylistItem entries,
 * from M3U text, PLS text or JSON station arrays. The line-based and chunk-based parsers pass each
 * piece of text to addMP3, which pulls out a remote URL or an existing local media path and wraps
 * it in an item. parseStreamingFile and countStreamingFile choose a parser from the file
 * extension. For M3U they run the whole-text splitter first and rerun the line-by-line parser when
 * StreamingHelper.isStreamingPossible rejects the result. parseStream is a separate #EXTINF parser
 * that also reads logo, duration and name. The static helpers build single items from a URL, a
 * Song or the globally selected song.
 */
package managers.stream;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelvinix.music_pitcher.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import managers.data.SongsQueryManager;

import objects.Constants;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamingPlaylistsManager {

    private static String TAG = StreamingPlaylistsManager.class.getName();

    //M3U Extensions
    private final String EXT_M3U = "#EXTM3U";
    /**
     * parseStream skips this marker's 9 characters to reach the playlist name that follows it.
     */
    private final String EXT_PLAYLIST_NAME = "#PLAYLIST";
    /**
     * Used as a regex prefix when splitting whole M3U text, and as a plain separator in
     * parseStream.
     */
    private final String EXT_INF = "#EXTINF";
    /**
     * parseStream skips this marker's 8 characters and then strips '=' and quotes to get the logo
     * URL.
     */
    private final String EXT_LOGO = "tvg-logo";
    /**
     * This marks remote entries and gives the start offset of each cut URL, so "https" addresses
     * match too because they begin with it.
     */
    private final String EXT_URL = "http";
    /**
     * Passed to StreamingHelper.isStreamingPossible in the File-based parsing methods, and to the
     * device path check for local media inside addMP3.
     */
    private Context context;

    public StreamingPlaylistsManager(Context context) {
        this.context = context;
    }

    /**
     * A path matches either when it contains a media extension, or when the path itself is a
     * substring of an extension entry. The second case lets a bare lowercased codec name from the
     * JSON (for an entry such as ".mp3", the codec "mp3") count as audio. Anything containing
     * "m3u8" is always rejected. An empty path is contained in every entry, so it counts as audio
     * whenever the list is non-empty.
     */
    public static boolean checkIfAudio(String path) {
        for (String extension : Constants.mediaExtensions) {
            if (path.contains(extension) && !path.contains("m3u8")) {
                return true;
            } else if (extension.contains(path) && !path.contains("m3u8")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes four characters from the last dot, for example ".png" out of "a.png?x=1", and looks
     * them up in the image list. If fewer than four characters follow the dot, substring throws
     * and a three-character slice is tried. With no dot at all, both slices throw and the result
     * is false. A ".jpeg" path yields ".jpe" on the first try.
     */
    public static boolean checkIfImage(String path) {
        try {
            String extension = path.substring(path.lastIndexOf("."), path.lastIndexOf(".") + 4);
            return Arrays.asList(Constants.imageExtensions).contains(extension);
        } catch (Exception ex) {
            try {
                String extension = path.substring(path.lastIndexOf("."), path.lastIndexOf(".") + 3);
                return Arrays.asList(Constants.imageExtensions).contains(extension);
            } catch (Exception ex2) {
                return false;
            }
        }
    }

    /**
     * Builds a placeholder item for a bare stream URL. It uses the radio header label as its name
     * and a default icon path.
     */
    public static StreamingPlaylistItem createDummyStreamingPlaylistItem(Context context, String currentStreamFullPath) {
        StreamingPlaylistItem item = new StreamingPlaylistItem();
        item.setItemName(context.getString(R.string.header_radio));
        item.setItemUrl(currentStreamFullPath);
        // The icon is the path part of an android.resource URI made from this package name and a
        // fixed number.
        item.setItemIcon(Uri.parse("android.resource://" + context.getPackageName() + File.separator + "2131165818").getPath());
        return item;
    }

    /**
     * Falls back to the radio header label when the song has no title. It uses the song's path and
     * format as the URL and extension.
     */
    public static StreamingPlaylistItem createDummyStreamingPlaylistItem(Context context, Song currentSong) {
        StreamingPlaylistItem item = new StreamingPlaylistItem();
        if (currentSong.getTitle() != null) {
            item.setItemName(currentSong.getTitle());
        } else {
            item.setItemName(context.getString(R.string.header_radio));
        }
        item.setItemUrl(currentSong.getPath());
        item.setItemExtension(currentSong.getFormat());
        String iconTemp = Uri.parse("android.resource://" + context.getPackageName() + File.separator + "2131165818").getPath();
        // The album art link, when the song has one, replaces the default resource icon.
        if (currentSong != null && currentSong.getAlbumArtLink() != null) {
            iconTemp = currentSong.getAlbumArtLink();
        }
        item.setItemIcon(iconTemp);

        return item;
    }

    /**
     * Copies fields from the shared Constants.selectedSongToPlay. If no song is selected, the
     * resulting NullPointerException is printed and null is returned.
     */
    public static StreamingPlaylistItem createFullStreamingPlaylistItemByCurrentSong() {
        try {
            StreamingPlaylistItem item = new StreamingPlaylistItem();
            item.setItemName(Constants.selectedSongToPlay.getTitle());
            item.setItemIcon(Constants.selectedSongToPlay.getAlbumArtLink());
            item.setItemUrl(Constants.selectedSongToPlay.getPath());
            item.setItemBitRate(Constants.selectedSongToPlay.getBitrate());
            item.setItemVotes(Constants.selectedSongToPlay.getVotes());
            item.setItemExtension(Constants.selectedSongToPlay.getFormat());
            Log.d(TAG, "createFullStreamingPlaylistItemByCurrentSong: " + item.getItemUrl());
            return item;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getLogo(String path) {
        if (path.contains(".jpg")) {
            return path.substring(path.indexOf("http"), path.indexOf(".jpg") + 4);
        } else if (path.contains(".png")) {
            return path.substring(path.indexOf("http"), path.indexOf(".png") + 4);
        } else if (path.contains(".jpeg")) {
            return path.substring(path.indexOf("http"), path.indexOf(".jpeg") + 5);
        }
        return "";
    }

    public static String getMedia(String path, String extension) {

        int index = path.indexOf(extension) + extension.length();
        if (path.contains("http")) {
            return path.substring(path.indexOf("http"), index);
        }
        return path.substring(0, index);
    }

    /**
     * Linear search for the first item whose URL equals the given path exactly. Any exception,
     * such as a null playlist or an item without a URL, ends the search and returns null.
     */
    public static StreamingPlaylistItem getStreamingPlaylistItemBySong(String currentStreamFullPath, StreamingPlaylist tempStreamingPlaylist) {
        try {
            for (int i = 0; i < tempStreamingPlaylist.getPlaylistItems().size(); i++) {
                StreamingPlaylistItem item = tempStreamingPlaylist.getPlaylistItems().get(i);
                if (item.getItemUrl().equals(currentStreamFullPath)) {
                    return item;
                }
            }
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token in the platform charset. An empty stream makes next() throw, which is turned
     * into an empty string.
     */
    public String convertStreamToString(InputStream is) {

        try {
            return new Scanner(is).useDelimiter("\\A").next();
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * Parses the file the same way as parseStreamingFile(File), then counts distinct items. An
     * extension that is neither .m3u nor .pls leaves playlist null, and the resulting exception
     * returns 0.
     */
    public int countStreamingFile(File playlistFile) {
        try {
            Log.d(TAG, "countStreamingFile");
            StreamingPlaylist playlist = null;
            if (playlistFile.getName().contains(".m3u")) {
                playlist = parseM3UFile1(playlistFile);
                if (!StreamingHelper.isStreamingPossible(context, playlist)) {
                    playlist = parseM3UFile2(playlistFile);

                }

            } else if (playlistFile.getName().contains(".pls")) {
                playlist = parsePlsFile1(playlistFile);
            }
            // Deduplication uses the item type's equals and hashCode. LinkedHashSet keeps the
            // first occurrence of each item in its original order.
            Set<StreamingPlaylistItem> set = new LinkedHashSet<>(playlist.getPlaylistItems());
            playlist.setPlaylistItems(new LinkedList<>(set));
            return playlist.getPlaylistItems().size();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Collects the "name" of every JSON object whose "stationcount" is positive. optInt gives 0
     * when the key is missing, so such entries are skipped. Array elements that are not objects
     * are logged and skipped.
     */
    public List<String> parseFilters(JSONArray jsonArray) {
        Log.d(TAG, "parseFilters");

        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jObj = jsonArray.getJSONObject(i);
                if (jObj != null && jObj.optInt("stationcount") > 0) {
                    String temp = jObj.optString("name");
                    list.add(temp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d(TAG, "parseFilters: " + list.size());
        return list;
    }

    /**
     * Builds a playlist named after the query, or "Playlist" when the query is null. A null array
     * gives an empty playlist. Entries rejected by parseJsonObject are dropped, but an exception
     * while reading an element abandons the whole array and returns null.
     */
    public StreamingPlaylist parseJsonArray(String playlistName, JSONArray jsonArray) {
        try {
            Log.d(TAG, "parseJsonArray");
            Log.d(TAG, "query: " + playlistName);
            StreamingPlaylist playlist = new StreamingPlaylist();
            List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
            playlist.setPlaylistName((playlistName != null) ? playlistName : "Playlist");
            playlist.setPlaylistParams("No Params");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    StreamingPlaylistItem item = parseJsonObject(jObj);
                    if (item != null) {
                        playlistItems.add(item);
                    }
                }
            }
            Log.d(TAG, "playlistItems: " + playlistItems.size());
            playlist.setPlaylistItems(playlistItems);
            return playlist;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a station only when its lowercased codec passes checkIfAudio and its URL has no
     * ".flv". Rejected stations return null. getInt("bitrate") throws JSONException when the key
     * is missing or not numeric; the outer catch turns that into null.
     */
    public StreamingPlaylistItem parseJsonObject(JSONObject jObj) {
        try {
            StreamingPlaylistItem item = new StreamingPlaylistItem();
            try {
                boolean checkIfAudio = checkIfAudio(jObj.optString("codec").toLowerCase());
                if (!(jObj.optString("url").contains(".flv")) && checkIfAudio) {

                    item.setId(jObj.optString("stationuuid"));
                    item.setItemName(jObj.optString("name"));
                    item.setItemTags(jObj.optString("tags"));
                    item.setItemUrl(jObj.optString("url"));
                    item.setItemIcon(jObj.optString("favicon"));
                    item.setItemVotes(jObj.optString("votes"));
                    item.setItemBitRate(jObj.getInt("bitrate"));
                    item.setItemExtension(jObj.optString("codec"));
                    item.setItemJson(jObj);
                    return item;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return item;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole file into one string. If it carries #EXTM3U or #EXTINF, the text is split
     * into per-entry chunks; otherwise the work is handed to the line-by-line parser. A missing
     * file returns the default-named playlist without an item list being set. A file that exists
     * but cannot be opened throws FileNotFoundException.
     */
    public StreamingPlaylist parseM3UFile1(File file) throws FileNotFoundException {
        StreamingPlaylist playlist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        playlist.setPlaylistName("Noname Playlist");
        playlist.setPlaylistParams("No Params");
        if (file.exists()) {
            // The channel is read to the end before the file is closed. A read failure leaves an
            // empty string, which then falls through to parseM3UFile2.
            RandomAccessFile raf = new RandomAccessFile(file.getPath(), "r");
            FileChannel fC = raf.getChannel();
            String playlistString = convertStreamToString(Channels.newInputStream(fC));
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (playlistString.contains(EXT_M3U) || playlistString.contains(EXT_INF)) {
                playlistString = playlistString.replaceAll(EXT_M3U, "").trim();
                String[] playlistElements = playlistString.split(EXT_INF + ".*,");
                for (int i = 0; i < playlistElements.length; i++) {
                    Object objToAdd = addMP3(playlistElements[i], false);
                    if (objToAdd != null) {
                        if (objToAdd instanceof StreamingPlaylistItem) {
                            playlistItems.add((StreamingPlaylistItem) objToAdd);
                        }
                        if (objToAdd instanceof String) {
                            playlist.setPlaylistName((String) objToAdd);
                        }
                    }
                }
                playlist.setPlaylistItems(playlistItems);
                return playlist;
            } else {
                return parseM3UFile2(file);
            }

        }
        return playlist;
    }

    /**
     * Same chunk splitting as the File version, but without the marker check or fallback. Callers
     * can rerun parseM3UFile2 on a second copy of the content.
     */
    public StreamingPlaylist parseM3UFile1(InputStream in) throws FileNotFoundException {
        StreamingPlaylist playlist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        playlist.setPlaylistName("Noname Playlist");
        playlist.setPlaylistParams("No Params");
        String playlistString = convertStreamToString(in);
        playlistString = playlistString.replaceAll(EXT_M3U, "").trim();
        String[] playlistElements = playlistString.split(EXT_INF + ".*,");
        for (int i = 0; i < playlistElements.length; i++) {
            Object objToAdd = addMP3(playlistElements[i], false);
            if (objToAdd != null) {
                if (objToAdd instanceof StreamingPlaylistItem) {
                    playlistItems.add((StreamingPlaylistItem) objToAdd);
                }
                if (objToAdd instanceof String) {
                    playlist.setPlaylistName((String) objToAdd);
                }
            }
        }
        playlist.setPlaylistItems(playlistItems);
        return playlist;
    }


    /**
     * Feeds each physical line to addMP3 in M3U mode. An IOException, including a file that cannot
     * be opened, prints a message and returns the default-named playlist without an item list
     * being set.
     */
    public StreamingPlaylist parseM3UFile2(File file) {
        StreamingPlaylist playlist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        playlist.setPlaylistName("Noname Playlist");
        playlist.setPlaylistParams("No Params");
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                Object o = addMP3(line, false);
                if (o != null) {
                    if (o instanceof StreamingPlaylistItem) {
                        playlistItems.add((StreamingPlaylistItem) o);
                    }
                    if (o instanceof String) {
                        playlist.setPlaylistName((String) o);
                    }
                }
            }
            playlist.setPlaylistItems(playlistItems);
            return playlist;
        } catch (IOException e) {
            System.out.println("error is reading the file");
        }
        return playlist;
    }

    /**
     * Line-by-line M3U parsing of an already open stream. The stream is read to its end and is not
     * closed here.
     */
    public StreamingPlaylist parseM3UFile2(InputStream in) {
        StreamingPlaylist playlist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        playlist.setPlaylistName("Noname Playlist");
        playlist.setPlaylistParams("No Params");
        try {
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bufReader.readLine()) != null) {
                Object o = addMP3(line, false);
                if (o != null) {
                    if (o instanceof StreamingPlaylistItem) {
                        playlistItems.add((StreamingPlaylistItem) o);
                    }
                    if (o instanceof String) {
                        playlist.setPlaylistName((String) o);
                    }
                }
            }
            playlist.setPlaylistItems(playlistItems);
            return playlist;
        } catch (IOException e) {
            System.out.println("error is reading the file");
        }
        return playlist;
    }

    /**
     * PLS mode makes addMP3 keep local media only on lines containing "File". Remote URLs are kept
     * from any line that lacks "Title". Items read before an exception are still attached to the
     * result.
     */
    public StreamingPlaylist parsePlsFile1(File file) {
        Log.d(TAG, "parsePlsFile1 from file:" + file.getAbsolutePath());
        StreamingPlaylist playlist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        playlist.setPlaylistName("Noname Playlist");
        playlist.setPlaylistParams("No Params");
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                Object o = addMP3(line, true);
                if (o != null) {
                    if (o instanceof StreamingPlaylistItem) {
                        playlistItems.add((StreamingPlaylistItem) o);
                    }
                    if (o instanceof String) {
                        playlist.setPlaylistName((String) o);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        playlist.setPlaylistItems(playlistItems);
        return playlist;
    }

    /**
     * Stream counterpart of the PLS file parser, with the same per-line rules. The stream is left
     * open.
     */
    public StreamingPlaylist parsePlsFile1(InputStream in) {
        Log.d(TAG, "parsePlsFile1 from stream");
        StreamingPlaylist playlist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        playlist.setPlaylistName("Noname Playlist");
        playlist.setPlaylistParams("No Params");
        try {
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bufReader.readLine()) != null) {
                Object o = addMP3(line, true);
                if (o != null) {
                    if (o instanceof StreamingPlaylistItem) {
                        playlistItems.add((StreamingPlaylistItem) o);
                    }
                    if (o instanceof String) {
                        playlist.setPlaylistName((String) o);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        playlist.setPlaylistItems(playlistItems);
        return playlist;
    }

    /**
     * Separate #EXTINF parser that also keeps the duration, logo and display name. The text is
     * split on #EXTINF, and a chunk containing #EXTM3U is treated as the header. Any chunk without
     * a comma, or without "http" after its first comma, throws, and the whole parse then returns
     * null.
     */
    public StreamingPlaylist parseStream(InputStream input) {
        try {
            Log.d(TAG, "parseStream from stream");
            StreamingPlaylist playlist = new StreamingPlaylist();
            List<StreamingPlaylistItem> itemsList = new ArrayList<StreamingPlaylistItem>();
            String allLines = convertStreamToString(input);
            String[] items = allLines.split(EXT_INF);
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (item.contains(EXT_M3U)) {
                    if (item.contains(EXT_PLAYLIST_NAME)) {
                        // Assumes the header chunk starts with "#EXTM3U", skipping its 7
                        // characters for the params. For "#EXTM3U x\n#PLAYLIST:My List\n", the
                        // params are " x\n" and the name is "My List\n", with only colons removed.
                        String temp = item.substring(7, item.indexOf(EXT_PLAYLIST_NAME));
                        playlist.setPlaylistName(item.substring(item.indexOf(EXT_PLAYLIST_NAME) + 9).replace(":", ""));
                        playlist.setPlaylistParams(temp);
                    } else {
                        playlist.setPlaylistName("Noname Playlist");
                        playlist.setPlaylistParams("No Params");
                    }

                } else {
                    StreamingPlaylistItem playlistItem = new StreamingPlaylistItem();
                    String parts[] = item.split(",");
                    String duration = "";
                    String logo = "";
                    if (parts[0].contains(EXT_LOGO)) {
                        duration = parts[0].substring(0, parts[0].indexOf(EXT_LOGO)).replace(":", "").replace("\n", "");
                        logo = parts[0].substring(parts[0].indexOf(EXT_LOGO) + 8).replace("=", "").replace("\"", "").replace("\n", "");
                        playlistItem.setItemDuration(duration);
                        playlistItem.setItemIcon(logo);
                    } else {
                        duration = parts[0].replace(":", "").replace("\n", "");
                        playlistItem.setItemDuration(duration);
                        playlistItem.setItemIcon("");
                    }
                    // The name is the text before the first "http" in the part after the first
                    // comma, so a comma inside the name shifts the parts.
                    String name = parts[1].substring(0, parts[1].indexOf(EXT_URL)).replace("\n", "");
                    String path = parts[1].substring(parts[1].indexOf(EXT_URL)).replace("\n", "");
                    playlistItem.setItemName(name);
                    playlistItem.setItemUrl(path);
                    itemsList.add(playlistItem);
                }
            }
            playlist.setPlaylistItems(itemsList);
            return playlist;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The M3U stream is buffered into a string first, because the fallback parser needs a second
     * copy of content that can be read only once. PLS is parsed straight from the stream. Any
     * other extension returns null.
     */
    public StreamingPlaylist parseStreamingFile(Context context, InputStream inputStream, String fileExtension) {

        try {
            StreamingPlaylist playlist = null;
            if (fileExtension.contains(".m3u")) {
                String content = convertStreamToString(inputStream);
                playlist = parseM3UFile1(new ByteArrayInputStream(content.getBytes()));
                if (!StreamingHelper.isStreamingPossible(context, playlist)) {
                    playlist = parseM3UFile2(new ByteArrayInputStream(content.getBytes()));
                }

            } else if (fileExtension.contains(".pls")) {
                playlist = parsePlsFile1(inputStream);
            }
            return playlist;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * An M3U name here may go through parseM3UFile2 twice: once inside parseM3UFile1 when the
     * markers are absent, and again when the streaming check rejects the result. A name containing
     * ".m3u" also covers ".m3u8" files.
     */
    public StreamingPlaylist parseStreamingFile(File playlistFile) {
        try {
            StreamingPlaylist playlist = null;
            if (playlistFile.getName().contains(".m3u")) {
                playlist = parseM3UFile1(playlistFile);
                if (!StreamingHelper.isStreamingPossible(context, playlist)) {
                    playlist = parseM3UFile2(playlistFile);

                }

            } else if (playlistFile.getName().contains(".pls")) {
                playlist = parsePlsFile1(playlistFile);
            }
            return playlist;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Turns one line or chunk into a StreamingPlaylistItem, or null. Text with "http" is handled
     * as a remote entry and always returns inside that block. Text without it is kept only when it
     * names audio that exists on the device.
     */
    private Object addMP3(String path, boolean plsContains) {
        try {

            Object newItemObj = null;
            StreamingPlaylistItem newItem = new StreamingPlaylistItem();

            String file = "";
            String logo = "";

            if (path.contains(EXT_URL)) {//  ------------------HTTP BLOCK-------------------

                if (path.contains(EXT_URL)) {
                    // Audio-looking URLs are cut right after their extension; in PLS mode this
                    // happens only on lines containing "File".
                    if (checkIfAudio(path)) {
                        for (String extension : Constants.mediaExtensions) {
                            if (path.contains(extension) && !path.contains(".m3u8")) {
                                if (!plsContains) {
                                    file = getMedia(path, extension);
                                    break;
                                } else if (plsContains && path.contains("File")) {
                                    file = getMedia(path, extension);
                                    break;
                                }
                            }
                        }

                    } else if (plsContains && !path.contains("Title")) {
                        file = path.substring(path.indexOf(EXT_URL));
                    } else if (checkIfImage(path)) {

                        logo = getLogo(path);

                    } else if (path.contains(".m3u8") || path.contains(".flv") || path.contains(".swf")) {
                        // unsupported stream formats are skipped
                    } else {
                        file = path.substring(path.indexOf(EXT_URL)).split("[\\r\\n]")[0];

                    }

                    // An item is produced only for a URL of at least four characters, so lines
                    // that gave only a logo or nothing at all return null.
                    if (file != null && file.length() >= 4) {

                        newItem.setItemUrl(file);
                        newItem.setItemIcon(logo);
                        newItemObj = newItem;
                    }
                    return newItemObj;
                }
                if (path.toLowerCase().contains("title")) {
                    newItemObj = path.substring(path.indexOf("=") + 1);
                }

            } //----------------------------------------------------MEDIA BLOCK-LOCAL-------------------------------------------------
            else if (checkIfAudio(path)) {
                for (String extension : Constants.mediaExtensions) {
                    if (path.contains(extension) && !path.contains(".m3u8")) {
                        if (!plsContains) {
                            file = getMedia(path, extension);
                            break;
                        } else if (plsContains && path.contains("File")) {
                            file = getMedia(path, extension);
                            break;
                        }
                    }
                }

                // The local file must exist on the device, as checked through SongsQueryManager
                // with the field context, before it becomes an item.
                if (file != null && file.length() >= 4 && SongsQueryManager.checkIfSongPathExistsInDevice(context, file)) {
                    Log.d(TAG, "local media: " + file);
                    newItem.setItemUrl(file);
                    newItemObj = newItem;
                }

            }
            return newItemObj;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
