/*
 * Models one track, local or streamed, with its tags, ordering keys and art, and moves a subset of
 * those fields through an Android Parcel. Album art is resolved through a chain of fallbacks: a
 * valid link, a MediaStore album-art Uri, the default_image value from MusicService.localDataBase,
 * and then drawable or mipmap resources. The results are cached in albumArtLink, albumArtUri and
 * albumArtForDisplay, and several getters also clear these caches as a side effect.
 * getCleanAlbumArtUri only reads the Uri cache, so the Uri branches fire only after getAlbumArtUri
 * or setAlbumArtUri has filled it. Format, lyrics and genre load lazily, and SongComparator orders
 * songs by a list of keys.
 */
package objects;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

import managers.UI.ImagesHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.database.SongLyricsDatabase;
import managers.stream.StreamingPlaylistsManager;

public class Song implements Parcelable {
    /**
     * Used as the log tag in loadAlbumArtLink.
     */
    private static String TAG = Song.class.getName();
    long songPrimaryKey = 0;
    long playlistCreatorId;
    /**
     * Stays -1 until set; NUMBER_ASCENDING compares it, and it is parceled.
     */
    private int number = -1;
    /**
     * Not parceled, so an unparceled song is back to 64.
     */
    private int bitrate = 64;
    private int sessionId = 0;
    /**
     * An unset index of -1 sorts before every index of 0 or more under INDEX_ASCENDING.
     */
    private int sortIndex = -1;
    private int queueId = 0;
    /**
     * getAlbumArtUri treats -1 as "no album"; the default 0 still produces a Uri.
     */
    private long albumID = 0;
    private boolean selected = false;
    private boolean override432 = false;
    /**
     * Cache that is filled only by getAlbumArtUri or setAlbumArtUri and read back by
     * getCleanAlbumArtUri.
     */
    private Uri albumArtUri = null;
    /**
     * Returned by getThumbAlbumArtBitmap while it is not recycled.
     */
    private Bitmap albumArtBitmap;
    /**
     * The comparator calls compareTo on artist, title, album and genre, so these must stay
     * non-null. Only setGenre refuses null; the other setters store whatever they are given. path
     * has no default and is null when unset.
     */
    private String album = "",
            artist = "",
            duration = "",
            id = "",
            path,
            title = "",
            genre = "",
            format = "",
            lyrics = "";
    /**
     * Either a web address or a local image path, as checked by validArt.
     */
    private String albumArtLink;
    /**
     * Holds a String (a link or the default image), a Uri, or an Integer resource id, which is why
     * callers receive an Object.
     */
    private Object albumArtForDisplay = null;
    private String subItemPath = "";
    private String votes = "0";
    /**
     * null means never played; it is parceled as -1.
     */
    private Date lastPlayed;
    public Date lastAdded;

    /**
     * id stays "", and equals compares ids only, so every song built this way equals every other
     * until setId is called.
     */
    public Song(String songDur, String songTitle, String songArtist,
                String songPath, String album) {
        duration = songDur;
        title = songTitle;
        artist = songArtist;
        path = songPath;
        this.album = album;
    }

    public Song(String songPath) {
        path = songPath;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Fields that are not parceled
     * (genre, bitrate, votes, the art caches, subItemPath) come back with their defaults.
     */
    protected Song(Parcel in) {
        duration = in.readString();
        title = in.readString();
        artist = in.readString();
        path = in.readString();
        album = in.readString();
        format = in.readString();
        lyrics = in.readString();
        id = in.readString();
        number = in.readInt();
        sortIndex = in.readInt();
        queueId = in.readInt();
        albumID = in.readLong();
        override432 = in.readByte() != 0;
        long lastPlayedDate = in.readLong();
        Date temp = null;
        // A stored -1 is the marker for a null Date; any other value is epoch milliseconds.
        lastPlayed = lastPlayedDate == -1? temp: new Date(lastPlayedDate);
        long lastAddedDate = in.readLong();
        lastAdded = lastAddedDate == -1? temp: new Date(lastAddedDate);
    }

    /**
     * The keys are applied in the given order, and the first one that differs decides. For
     * example, (ARTIST_ASCENDING, TITLE_ASCENDING) sorts by artist and then by title within the
     * same artist.
     */
    public static Comparator<Song> getComparator(SortParameter... sortParameters) {
            return new SongComparator(sortParameters);
    }

    public String getSubItemPath() {
        return subItemPath;
    }

    public void setSubItemPath(String onlinePath) {
        subItemPath = onlinePath;
    }

    /**
     * Short-circuits, so a link containing "http" anywhere is accepted without consulting
     * checkIfImage; a local path must pass checkIfImage.
     */
    private boolean validArt(){
        return albumArtLink!=null&&albumArtLink.length()>0&&(albumArtLink.contains("http")||StreamingPlaylistsManager.checkIfImage(albumArtLink));
    }

    /**
     * Equality rests on id alone; hashCode also uses id, so the two agree while id is non-null.
     */
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object != null && object instanceof Song) {
            isEqual = this.id.equals(((Song) object).id);
        }
        return isEqual;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Returns the link when it is valid and differs from default_image. Otherwise, if no album Uri
     * has been cached, it clears the link and returns default_image, which may be null. If a Uri
     * is cached, it returns the link unchanged, even when that link is invalid.
     */
    public String getAlbumArt() {
        if (validArt() && (MusicService.localDataBase.getString("default_image") == null || !albumArtLink.equals(MusicService.localDataBase.getString("default_image"))))
            return albumArtLink;
        if (getCleanAlbumArtUri() == null) {
            albumArtLink = null;
            return MusicService.localDataBase.getString("default_image");
        }
        return albumArtLink;
    }

    /**
     * A cached value wins, with two adjustments: a cached placeholder icon is swapped for
     * default_image when one is set, and for local callers it becomes img_2. If nothing is cached,
     * it tries the album Uri, then a valid non-default link, then default_image, then the radio
     * icon for live-radio paths, then img_2 for local callers, and finally the placeholder icon.
     * An exception in the first block falls through to recomputing; an exception in the second
     * returns whatever is cached.
     */
    public Object getAlbumArtForDisplay(boolean local) {
        try {
            if (albumArtForDisplay != null) {
                if (albumArtForDisplay instanceof Integer && (int) albumArtForDisplay == R.mipmap.player_icon_small_color && MusicService.localDataBase.getString("default_image") != null && MusicService.localDataBase.getString("default_image").length() > 0) {
                    albumArtLink = null;
                    albumArtForDisplay = MusicService.localDataBase.getString("default_image");
                } else if (albumArtForDisplay instanceof Integer && (int) albumArtForDisplay == R.mipmap.player_icon_small_color && local) {
                    // img_2 is returned without being stored, so the cache keeps the placeholder
                    // and later non-local calls still receive it.
                    return R.drawable.img_2;
                }
                return albumArtForDisplay;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            albumArtForDisplay = null;
            if (getCleanAlbumArtUri() != null) {
                // getAlbumArtUri rebuilds the Uri from albumID, replacing any Uri passed to
                // setAlbumArtUri; with albumID -1 it caches and returns null.
                albumArtForDisplay = getAlbumArtUri();
                return albumArtForDisplay;
            }
            try {
                if (getCleanAlbumArt() != null) {
                    // These are the same checks as validArt, plus a requirement that the link is
                    // not the default image, so default_image is chosen only by the branch below.
                    if (getCleanAlbumArt().length() > 0 && (getCleanAlbumArt().contains("http") || StreamingPlaylistsManager.checkIfImage(getCleanAlbumArt())) && (MusicService.localDataBase.getString("default_image") == null || !getCleanAlbumArt().equals(MusicService.localDataBase.getString("default_image")))) {
                        albumArtForDisplay = getCleanAlbumArt();
                        return albumArtForDisplay;
                    }
                    // Both caches are cleared so that the default-image and resource fallbacks
                    // below apply.
                    albumArtLink = null;
                    albumArtForDisplay = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (albumArtForDisplay == null && MusicService.localDataBase.getString("default_image") != null && MusicService.localDataBase.getString("default_image").length() > 0) {
                albumArtLink = null;
                albumArtForDisplay = MusicService.localDataBase.getString("default_image");
                return albumArtForDisplay;
            }
            albumArtLink = null;

            if (MusicPlayingHelper.isLiveRadioPath(getPath()))
                albumArtForDisplay = R.drawable.ic_radio_432_small;
            else if (local)
                return R.drawable.img_2;
            else
                albumArtForDisplay = R.mipmap.player_icon_small_color;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumArtForDisplay;
    }

    public void setAlbumArtForDisplay(String albumArtForDisplay) {
        this.albumArtForDisplay = albumArtForDisplay;
    }

    /**
     * Has a side effect: an invalid link is cleared before it is returned.
     */
    public String getAlbumArtLink() {
        if (!validArt()) {
            albumArtLink = null;
        }
        return albumArtLink;
    }

    public void setAlbumArtLink(String albumArtLink) {
        this.albumArtLink = albumArtLink;
    }

    /**
     * Appends the album id as a path segment; albumID 12 gives Constants.albumArtInAndroid
     * followed by "/12". The result is also cached for getCleanAlbumArtUri.
     */
    public Uri getAlbumArtUri() {
        if (getAlbumId() == -1) {
            albumArtUri = null;
            return null;
        }
        albumArtUri = ContentUris.withAppendedId(Uri.parse(Constants.albumArtInAndroid), getAlbumId());
        return albumArtUri;
    }

    public void setAlbumArtUri(Uri albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public long getAlbumId() {
        return albumID;
    }

    public void setAlbumId(long albumId) {
        this.albumID = albumId;
    }

    public String getArtist() {
        return artist;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Both branches return albumArtLink unchanged; the result is null only when there is no link.
     */
    public String getCleanAlbumArt() {
        if (albumArtLink != null) {
            if (MusicService.localDataBase.getString("default_image") != null && albumArtLink.equals(MusicService.localDataBase.getString("default_image")))
                return albumArtLink;
            else
                return albumArtLink;
        }

        return null;
    }

    /**
     * Reads only the cache and never computes, so it returns null until getAlbumArtForDisplay has
     * run. It also returns null when the cache holds the placeholder icon or the default image.
     */
    public Object getCleanAlbumArtForDisplay() {
        try {
            if (albumArtForDisplay == null)
                return null;
            if (albumArtForDisplay instanceof Integer && (int) albumArtForDisplay == R.mipmap.player_icon_small_color)
                return null;
            if (MusicService.localDataBase.getString("default_image") != null && MusicService.localDataBase.getString("default_image").length() > 0 && (albumArtForDisplay.equals(MusicService.localDataBase.getString("default_image"))))
                return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumArtForDisplay;
    }

    public Uri getCleanAlbumArtUri() {
        return albumArtUri;
    }

    public String getDur() {
        return duration;
    }

    /**
     * Derives the format from the path extension and caches it. The value is stored as-is and
     * lowercased on return. After an exception it stores "", which has length 0, so the next call
     * retries the lookup.
     */
    public String getFormat() {
        try {
            if (format == null || format.length() == 0)
                format = StorageHelper.getExtension(getPath());
            return format.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            format = "";
            return "";
        }
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * null and empty values are ignored, so genre never becomes null through this setter.
     */
    public void setGenre(String genre) {
        if (genre != null && genre.length() != 0)
            this.genre = genre;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Loads lyrics by id from the first element of SongLyricsDatabase's extra data. A failure
     * stores "", so the lookup repeats on the next call.
     */
    public String getLyrics(Context context) {
        try {
            if (lyrics == null || lyrics.length() == 0)
                lyrics = SongLyricsDatabase.getInstance(context).getExtraFromId(getId())[0];
            return lyrics;
        } catch (Exception e) {
            e.printStackTrace();
            lyrics = "";
            return "";
        }
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getPath() {
        return path;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getVotes() {
        return votes;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * The live cached bitmap is preferred; otherwise ImagesHelper is asked on every call, because
     * the result is not stored here.
     */
    public Bitmap getThumbAlbumArtBitmap(Context context) {
        try {
            if (albumArtBitmap != null && !albumArtBitmap.isRecycled())
                return albumArtBitmap;
            return ImagesHelper.getSongBitmap(context, this, true);
        } catch (Exception e) {
            e.printStackTrace();
            albumArtBitmap = null;
        }

        return null;
    }

    public void setAlbumArtBitmap(Bitmap albumArtBitmap) {
        this.albumArtBitmap = albumArtBitmap;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null id makes id.hashCode() throw, and the catch falls back to the path's hash.
     */
    public int hashCode() {
        try {
            return this.id.hashCode();
        } catch (Exception e) {
            return this.path.hashCode();
        }
    }

    public boolean isOverride432() {
        return override432;
    }

    public void setOverride432(boolean override432) {
        this.override432 = override432;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Keeps an already valid link. Otherwise it tries the stored art file under the non-PNG name
     * and then the PNG name. Each file must exist, be non-empty and pass validArt, which for a
     * local path means checkIfImage. If every attempt fails, the link is cleared and null is
     * returned.
     */
    public String loadAlbumArtLink(Context context) {
        try {
            if (validArt()) {
                return albumArtLink;
            }
            else {
                File external, externalPng;
                String targetAlbumArtPath, targetAlbumArtPathPng;
                targetAlbumArtPath = SongsMetaDataHelper.generateAlbumArtFileName(this, false);
                targetAlbumArtPathPng = SongsMetaDataHelper.generateAlbumArtFileName(this, true);
                external = StorageHelper.loadArtFromStorage(targetAlbumArtPath);
                if (external != null && external.exists() && external.length() > 0) {
                    albumArtLink = external.getPath();
                    Log.d(TAG, "insertSongArt external " + external + "");
                    if (validArt()) {
                        return albumArtLink;
                    }
                }
                externalPng = StorageHelper.loadArtFromStorage(targetAlbumArtPathPng);
                if (externalPng != null && externalPng.exists() && externalPng.length() > 0) {
                    albumArtLink = externalPng.getPath();
                    Log.d(TAG, "insertSongArt externalPng " + externalPng + "");
                    if (validArt()) {
                        return albumArtLink;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        albumArtLink = null;

        return null;
    }

    /**
     * Runs the MediaStore lookup at most once: the default value is stored before querying, so the
     * non-empty check makes later calls return early.
     */
    public void loadGenre(Context context) {
        if (genre != null && genre.length() > 0)
            return;
        else
            setGenre(Constants.songAlbumDefaultValue);

        Cursor genres = null;
        try {
            String[] genreColumns = {MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
            // parseInt throws for a non-numeric id; the outer catch then leaves the default genre
            // in place.
            Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(getId()));

            genres = context.getContentResolver().query(
                    genreUri, genreColumns, null, null, null);

            if (genres != null && genres.moveToFirst()) {
                // take the first genre name that is not the default value
                do {
                    try {
                        int genreNameCol = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                        String genreName = genres.getString(genreNameCol);
                        // The first genre name that is non-empty and differs from the default
                        // value, ignoring case, is taken; otherwise the default stays.
                        if (genreName != null && genreName.length() > 0 && !genreName.equalsIgnoreCase(Constants.songAlbumDefaultValue)) {
                            setGenre(genreName);
                            genres.close();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        genres.close();
                    }

                } while (genres.moveToNext());
                genres.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setGenre(Constants.songAlbumDefaultValue);
        }
        if (genres != null)
            genres.close();
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setLastPlayed(Date lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public void setLastAdded(Date lastAdded) {
        this.lastAdded = lastAdded;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(duration);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeString(album);
        dest.writeString(format);
        dest.writeString(lyrics);
        dest.writeString(id);
        dest.writeInt(number);
        dest.writeInt(sortIndex);
        dest.writeInt(queueId);
        dest.writeLong(albumID);
        dest.writeByte((byte) (override432 ? 1 : 0));
        dest.writeLong(lastPlayed!=null?lastPlayed.getTime():-1);
        dest.writeLong(lastAdded!=null?lastAdded.getTime():-1);
    }

    /**
     * Walks the keys in order. Each case returns on a difference and otherwise breaks to the next
     * key, so an empty key list makes all songs equal.
     */
    private static class SongComparator implements Comparator<Song> {
        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(Song o1, Song o2) {
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case ARTIST_ASCENDING:
                        int compareResult = o1.artist.compareTo(o2.artist);
                        if (compareResult != 0) {
                            return compareResult;
                        }
                        break;
                    case TITLE_ASCENDING:
                        int compareResult1 = o1.title.compareTo(o2.title);
                        if (compareResult1 != 0)
                            return compareResult1;
                        break;
                    case ALBUM_ASCENDING:
                        int compareResult2 = o1.album.compareTo(o2.album);
                        if (compareResult2 != 0)
                            return compareResult2;
                        break;
                    case NUMBER_ASCENDING:
                        // Only the sign of the difference is used; for example, numbers 3 and 7
                        // give -1.
                        if (o1.number - o2.number > 0)
                            return 1;
                        else if (o1.number - o2.number < 0)
                            return -1;
                        break;
                    case DATE_ASCENDING:
                        // Songs with no lastPlayed date sort before any played song.
                        int compareResult3 = o1.lastPlayed == null ? (o2.lastPlayed == null ? 0 : -1)
                                : o2.lastPlayed == null ? 1 : o1.lastPlayed.compareTo(o2.lastPlayed);
                        if (compareResult3 != 0)
                            return compareResult3;
                        break;
                    case DATE_DESCENDING:
                        // Arguments are swapped to give newest-added first; songs with no
                        // lastAdded date sort after any dated song.
                        int compareResult4 = o2.lastAdded == null ? (o1.lastAdded == null ? 0 : -1)
                                : o1.lastAdded == null ? 1 : o2.lastAdded.compareTo(o1.lastAdded);
                        if (compareResult4 != 0)
                            return compareResult4;
                        break;
                    case GENRE_ASCENDING:
                        // Plain String.compareTo, so the comparison is case-sensitive; the same
                        // holds for artist, title and album.
                        int compareResult5 = o1.genre.compareTo(o2.genre);
                        if (compareResult5 != 0)
                            return compareResult5;
                        break;
                    case QUEUE_ASCENDING:
                        if (o1.queueId - o2.queueId > 0)
                            return 1;
                        else if (o1.queueId - o2.queueId < 0)
                            return -1;
                        break;
                    case INDEX_ASCENDING:
                        // Unset songs (-1) come before every indexed song.
                        if (o1.sortIndex - o2.sortIndex > 0)
                            return 1;
                        else if (o1.sortIndex - o2.sortIndex < 0)
                            return -1;
                        break;
                }
            }
            //Defaulting to equality
            return 0;
        }
    }

    /**
     * DATE_ASCENDING orders by lastPlayed, while DATE_DESCENDING orders by lastAdded, newest
     * first.
     */
    public enum SortParameter {
        ARTIST_ASCENDING,
        TITLE_ASCENDING ,
        ALBUM_ASCENDING ,
        NUMBER_ASCENDING ,
        DATE_ASCENDING ,
        DATE_DESCENDING ,
        QUEUE_ASCENDING ,
        INDEX_ASCENDING ,
        GENRE_ASCENDING
    }

    /**
     * Rebuilds songs through the protected Parcel constructor.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
