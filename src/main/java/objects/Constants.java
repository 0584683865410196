/*
 * Holds process-wide state as public static fields: request codes, setting keys, message action
 * and extra names, storage folders, playback and selection flags, MediaStore selection fragments,
 * pitch-shift factors and several enums that map to numeric codes. Callers read and write the
 * mutable fields directly, and nothing here resets them. Static initializers run once, top to
 * bottom, when the class is first initialized. Derived strings and the MIME argument array are
 * therefore built from the values declared above them, and later changes to those sources do not
 * reach them.
 */
package objects;

import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;

import com.parse.ParseObject;
import com.pelvinix.music_pitcher.MusicService;

import java.io.File;

import managers.data.StorageHelper;

/**
 * Store all statics here
 */
public class Constants {

    public static int IMAGE_PICKER_CURRENT_REQUEST_CODE;
    public static boolean isActivityRunning;
    public static int whichFragment;

    /**
     * These codes are distinct, so a result or permission callback can tell which request it
     * answers by comparing against them. Reusing a value would make two requests look the same.
     */
    public static final int ARTIST_IMAGE_REQUEST_CODE = 6789;
    public static final int THUMB_IMAGE_REQUEST_CODE = 68772;
    public static final int IMAGE_PICK_REQUEST_CODE = 7331;
    public static final int BACK_IMAGE_REQUEST_CODE = 27786;
    public static final String CUSTOM_BACKGROUND_URI = "background_image";
    public static final String CUSTOM_ICON_URI = "default_image";
    public static final String DARK_THEME = "main_theme_color";

    public static final int APP_BACKUP_PERMISSION_REQUEST = 9933;
    public static final int APP_RESTORE_PERMISSION_REQUEST = 3399;
    public static final int APP_METADATA_PERMISSION_REQUEST = 9630;
    public static final int APP_PERMISSION_REQUEST = 1234;

    public static final String KEEP_SCREEN_ON = "keep_screen_on";
    public static final int APP_RUNTIME_PERMISSION_REQUEST = 45678;

    public static final int SHARE_REQUEST_CODE = 12345;
    public static final int NOTIFICATION_ID = 9;

    /**
     * Stored settings are looked up by these string values. Changing a value leaves entries saved
     * under the old key unreachable, while the field names can change freely.
     */
    public static final String PREF_WATCH_MEDIA = "watch_media";
    public static final String PREF_BYPASS_INDICATOR = "bypass_indicator";
    public static final String PREF_VOTE_INDICATOR = "vote_indicator";
    public static final String PREF_FILTER_ON = "filter_on";
    public static final String PREF_FADE_ON = "fade_on";
    public static final String PREF_ALT_PLAYLISTS = "alt_playlists";
    public static final String PREF_ARTIST_ART_SEARCH = "artist_art_search";
    public static final String PREF_STICKY_ON = "sticky_on";
    public static final String PREF_STAGGERED_GRID = "staggered_grid";
    public static final String PREF_LOCKSCREEN_ALT = "lockscreen_alt";
    public static final String PREF_LANDSCAPE_ON = "landscape_on";
    public static final String PREF_EARPHONES_ON = "earphones_on";
    public static final String PREF_LOCKSCREEN_ON = "lockscreen_on";
    public static final String PREF_SHOW_ALBUMS_GRID = "show_albums_grid";
    public static final String PREF_SHOW_ARTISTS_GRID = "show_artists_grid";
    public static final String PREF_SCROLL_SONG = "scroll_song";
    public static final String PREF_SHOW_SONG_ART = "show_song_art";

    /**
     * A sender and its receiver match only when both use the same constant, so change a value only
     * together with every place that reads it.
     */
    public static final String INTENT_ACTION = "music_service_action";
    public static final String INTENT_INNER_ACTION = "inner_callback_action";
    public static final String INTENT_INNER_WIDGET_ACTION = "inner_widget_callback_action";
    public static final String INTENT_INNER_ASYNC_ACTION = "inner_async_callback_action";
    public static final String INTENT_CALLBACK_ASYNC_ACTION = "callback_async_callback_action";
    public static final String INTENT_INNER_ALBUM_FETCHER_ACTION = "inner_album_art_callback_action";
    public static final String INTENT_INNER_ARTIST_FETCHER_ACTION = "inner_artist_art_callback_action";
    /**
     * There is one extra key per payload kind, so a single message can carry values of several
     * types side by side under distinct names.
     */
    public static final String INTENT_INNER_ASYNC_INT = "inner_async_callback_int";
    public static final String INTENT_INNER_ASYNC_PARACELABLE = "inner_async_callback_paracelable";
    public static final String INTENT_INNER_ASYNC_LONG = "inner_async_callback_long";
    public static final String INTENT_INNER_ASYNC_STRING = "inner_async_callback_string";
    public static final String INTENT_INNER_ASYNC_STRINGS = "inner_async_callback_strings";
    public static final String INTENT_INNER_ASYNC_BOOLEAN = "inner_async_callback_boolean";
    public static final String INTENT_INNER_ASYNC_BOOLEANS = "inner_async_callback_booleans";
    public static final String INTENT_INNER_ASYNC_ARRAY = "inner_async_callback_array";
    public static final String INTENT_INNER_ASYNC_SECOND_ARRAY = "inner_async_callback_second_array";
    public static final String INTENT_INNER_ASYNC_BYTES = "inner_async_callback_bytes";

    /**
     * These have no initializer, so each starts null (and isInSD false) until it is assigned
     * elsewhere. Code that reads them must run after that assignment.
     */
    public static File mainFolderFile;
    public static File mostParentPath;
    public static File mostParentSDPath;
    public static File currentFolder;
    public static File artFolderFile;
    public static File plsFolderFile;
    public static File m3uFolderFile;
    public static File extraFolderFile;
    public static File tempFolderFile;
    public static boolean isInSD;

    public static String albumArtInAndroid = "content://media/external/audio/albumart";
    /**
     * Relative folder names end in a slash so that appending a file name stays inside the folder:
     * artFolder + "a.jpg" gives "AlbumArt/a.jpg".
     */
    public static String artFolder = "AlbumArt/";
    public static String plsFolder = "Pls/";
    public static String m3uFolder = "M3U/";
    public static String extraFolder = "Extras/";
    public static String tempFolder = "Temp/";

    public static boolean isScanning;
    public static boolean isScanningExtras;
    public static boolean autoPlay;
    public static boolean needScanExtras;

    public static ParseObject webPlayerCoupon;
    public static boolean disableGestures;
    public static boolean forceUpdateWidget;

    /**
     * proActivated is a separate field, and isProEntitled below does not read it.
     */
    public static boolean proActivated;
    public static boolean subscriptionActivated;

    /**
     * The stored purchase state: true only once the billing check has recorded a purchase.
     */
    public static boolean isProEntitled() {
        // Returns false while MusicService.localDataBase is null, short-circuiting before
        // getBoolean is called, so the method can be used before that store exists.
        return MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("pro_activated");
    }

    public static boolean searchingAlbums;

    public static boolean isKeepScreen;
    public static boolean isEarphonesPlugged;
    public static boolean isInScreenShotMode;

    public static Song selectedSongToPlay;
    public static boolean playAfterAlbumSelect;
    public static boolean playAfterArtistSelect;
    public static boolean playAfterGenreSelect;
    public static String currentlySelectedGenre;
    public static PlayList currentlySelectedPlayList;
    public static boolean addToPlaylistAfterOpen;

    /**
     * Operator fragments carry their own surrounding spaces so that plain concatenation gives
     * well-formed SQL. For example, column + LIKE gives "column LIKE ? ", with a ? placeholder to
     * bind one argument to.
     */
    public static String LIKE = " LIKE ? ";
    public static String IN = " IN ";

    public static String AND = " AND ";
    public static String OR = " OR ";


    public static String GREATER = " > ";

    public static String liveQueryPrefix = "live432://";
    /**
     * Static initializers run in textual order, so LIKE must be declared above this line. The
     * result, "_id LIKE ? ", is fixed at class initialization, and later writes to LIKE do not
     * change it.
     */
    public static String idSelection = MediaStore.Audio.Media._ID + LIKE;
    public static String specialExtensionMimeSelection = MediaStore.Files.FileColumns.MIME_TYPE + LIKE;
    /**
     * Extensions are lowercase and keep their leading dot.
     */
    public static String[] imageExtensions = new String[]{".jpg", ".jpeg", ".png", ".gif"};
    public static String[] mediaExtensions = new String[]{".mp3", ".ogg", ".aac",".flac",".m4a", ".wav", ".opus", ".ape", ".wma"};
    /**
     * Built when the class initializes, by calling StorageHelper.getMimeTypeFromExtension once per
     * extension in the same order as mediaExtensions.
     */
    public static String[] mediaExtensionsMimeArgs = new String[]
            {StorageHelper.getMimeTypeFromExtension(".mp3"),
                    StorageHelper.getMimeTypeFromExtension(".ogg"),
                    StorageHelper.getMimeTypeFromExtension(".aac"),
                    StorageHelper.getMimeTypeFromExtension(".flac"),
                    StorageHelper.getMimeTypeFromExtension(".m4a"),
                    StorageHelper.getMimeTypeFromExtension(".wav"),
                    StorageHelper.getMimeTypeFromExtension(".opus"),
                    StorageHelper.getMimeTypeFromExtension(".ape"),
                    StorageHelper.getMimeTypeFromExtension(".wma")};
    /**
     * Joins nine copies of the MIME LIKE fragment with OR, giving nine ? placeholders that bind
     * one-to-one to mediaExtensionsMimeArgs. Adding an extension means adding it to
     * mediaExtensions, to the argument array and as one more fragment here, or the placeholder and
     * argument counts no longer match.
     */
    public static String mediaExtensionsMimeSelection =
            specialExtensionMimeSelection + OR + specialExtensionMimeSelection + OR + specialExtensionMimeSelection
                    + OR + specialExtensionMimeSelection + OR + specialExtensionMimeSelection + OR
                    + specialExtensionMimeSelection + OR + specialExtensionMimeSelection + OR + specialExtensionMimeSelection
                    + OR + specialExtensionMimeSelection;

    public static String[] mediaWithPathExtensionsProjection = null;

    public static String songTitleDefaultValue = "<Unknown>";
    public static String songArtistDefaultValue = "<Unknown>";
    public static String songAlbumDefaultValue = "<Unknown>";

    public static String artistTag = "artist";
    public static String albumTag = "album";
    public static String artistAlbumTag = "artistAlbum";
    public static String genreTag = "genre";
    public static String BROADCAST_INTENT_ACTION = "com.pelvinix.music_pitcher.LOCAL.BROADCAST.RECEIVE";
    public static String CAST_INTENT_ACTION = "com.pelvinix.music_pitcher.LOCAL.CAST.RECEIVE";
    public static String EXTERNAL_INTENT_ACTION = "com.pelvinix.music_pitcher.intent.external";

    public static boolean extraViewShown;
    public static boolean isShuffle;

    public static int primaryColor;
    public static int primaryWidgetColor;
    public static int primaryBottomColor;

    public static int whichPitch;

    /**
     * tempo432Change and pitchRatio432Change both equal 432/440 ≈ 0.9818182. pitch432Change is
     * that ratio in semitones: 12·log2(432/440) ≈ -0.3177, rounded to -0.32.
     */
    public static float tempo432Change = 0.9818182f;
    public static float pitch432Change = -0.32f;
    public static float pitchRatio432Change = 0.9818182f;
    public static float tempo528Change = 1.0090909f;
    public static float pitch528Change = 0.156f;
    public static float pitchRatio528Change = 1.0090909f;

    /**
     * Custom tuning (PitchPreferences): while useCustomPitch is on, playback moves from
     * customBaseHz to customTargetHz, a shift of customPitchChange semitones (440 to 432 by
     * default).
     */
    public static boolean useCustomPitch;
    public static float customBaseHz = 440f;
    public static float customTargetHz = 432f;
    /**
     * Copies pitch432Change once at class initialization, so the custom shift starts out equal to
     * the 432 shift. Later writes to pitch432Change do not carry over.
     */
    public static float customPitchChange = pitch432Change;

    public static float tempoRatio432Change = 1.33f;
    public static float tempoRatio528Change = 1.81f;

    /**
     * Values run from 0 to 57 in declaration order, so getValue currently equals ordinal(). The
     * explicit values keep each code fixed even if constants are reordered or inserted.
     */
    public static enum TYPE_CALLBACK {
        UPDATE_ACTION(0),
        MAIN_ACTION(1),
        PLAY_ACTION(2),
        PAUSE_ACTION(3),
        NEXT_ACTION(4),
        PREV_ACTION(5),
        SHUFFLE(6),
        REPEAT(7),
        BYPASS(8),
        TRACK_STARTED(9),
        TRACK_END(10),
        TRACK_PAUSED(11),
        TRACK_PITCH(12),
        RADIO_STOP(13),
        RADIO_START(14),
        RADIO_PITCH(15),
        RADIO_STARTED(16),
        RADIO_STOPPED(17),
        RADIO_SEARCH(18),
        RADIO_TOP(19),
        RADIO_DATA(20),
        RADIO_VOTED(21),
        RE_SCAN(22),
        ALBUM_COVER(23),
        TITLE(24),
        EXTRAS(25),
        HANDLE_PLAYER(26),
        CLOSE_NOTIFICATION(27),
        START_FOREGROUND(28),
        STOP_FOREGROUND(29),
        CHANGE_VISUALISER(30),
        LOADED_FILES(31),
        SHOW_META(32),
        ADD_REMOVE_QUEUE(33),
        SELECT_SONG(34),
        NEW_PLAYER(35),
        LOCKSCREEN_SHOW(36),
        LOCKSCREEN_HIDE(37),
        RESTART_AUDIO_MANAGER(38),
        CAST_DEVICE_SELECTED(39),
        CAST_DEVICE_CONNECT(40),
        CAST_DEVICE_DISCONNECT(41),
        RADIO_SELECTED(42),
        RADIO_FAV_CHANGE(43),
        RADIO_REC_CHANGE(44),
        RADIO_DATA_CHANGED(45),
        RADIO_FAV_LOADED(46),
        RADIO_REC_LOADED(47),
        RADIO_TOP_CLICK(48),
        RADIO_TOP_NEW(49),
        LOADED_FILTER_FOR_RADIO_BY_COUNTRY(50),
        LOADED_FILTER_FOR_RADIO_BY_LANGUAGE(51),
        LOADED_FILTER_FOR_RADIO_BY_CODEC(52),
        RADIO_FILTERS_BY_COUNTRY(53),
        RADIO_FILTERS_BY_LANGUAGE(54),
        RADIO_FILTERS_BY_CODEC(55),
        NETWORK_CHANGED(56),
        EXIT(57);

        private int mValue;

        private TYPE_CALLBACK(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values step by 90 from 90 to 540, and none equals a TYPE_CALLBACK value, so the two sets of
     * codes cannot be confused.
     */
    public static enum TYPE_NOTIFICATION_UPDATE_CALLBACK {
        PLAY_ACTION(90), PAUSE_ACTION(180), SHUFFLE(270), REPEAT(360), BYPASS(450), LOAD(540);

        private int mValue;

        private TYPE_NOTIFICATION_UPDATE_CALLBACK(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }


    /**
     * Inner views take their parent's value times ten (ALBUMS 1 to ALBUMS_INNER 10, GENRES 3 to
     * GENRES_INNER 30). ARTISTS_ALBUMS_INNER is ARTISTS times a hundred, 200.
     */
    public static enum TYPE_FRAGMENT {
        ALL_SONGS(0), ALBUMS(1), ALBUMS_INNER(10), ARTISTS(2), ARTISTS_ALBUMS_INNER(200), ARTISTS_INNER(20),
        GENRES(3), GENRES_INNER(30), PLAYLISTS(4), PLAYLISTS_INNER(40), FOLDERS(5), RADIO(6);

        private int mValue;

        private TYPE_FRAGMENT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Special lists use negative ids from -1 to -5, leaving 0 for REGULAR.
     */
    public static enum PLAYLIST_IDS {
        CREATE(-1), PLAY_NEXT(-2), FAVORITES(-3), RECENTS(-4), STREAMING(-5), REGULAR(0);

        private int mValue;

        private PLAYLIST_IDS(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Codes 10000 to 10004 lie outside the range of every other enum in this class.
     */
    public static enum PLAY_STATE {
        PLAY(10000), PAUSE(10001), NEXT(10002), PREVIOUS(10003), STOPPED(10004);

        private int mValue;

        private PLAY_STATE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static enum SWITCH_PITCH {
        NONE(0), PURE(1), LOVE(2);

        private int mValue;

        private SWITCH_PITCH(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static enum ASYNC_TYPE {
        SONG_SCAN(1000), PLAYLIST_SCAN(1001), PLAYLIST_CREATION_SCAN(1002), RADIO_SCAN(1003), LYRICS_LOAD(1004),
        LYRICS_UPDATE(1005), LYRICS_SEARCH(1006), SONG_SELECT(1007), FILES_SCAN(1008), LOAD_NEXT_SONG(1009),
        RECENT_INSERT(1010), ALBUM_ART_SEARCH(1011), ALBUM_ART_GET_FROM_URL(1012), SONG_LIST_PITCH(1013),
        SONG_LIST_SHUFFLE(1014), SONG_LOCK_SCREEN_SHOW(1015), COMBINE_ALBUM_ART(1016), START_PLAYING_RADIO(1017),
        RADIO_RECENT_INSERT(1018), RADIO_FAV_INSERT(1018), SONGS_EXTRA_SCAN(1019), ARTIST_ALBUM_ART_SEARCH(1020),
        ARTIST_ALBUM_ART_UPDATE(1021), SONG_ALBUM_ART_SAVE(1022);

        private int mValue;

        private ASYNC_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * HIDE is the negative of META_SHOW, and the show actions count up from 900000 to 900007.
     */
    public static enum EXTRA_VIEW_ACTION {
        HIDE(-900000), META_SHOW(900000), SEARCH_SHOW(900001),
        COUNT_DOWN_SHOW(900002), CREATE_PLAYLIST_SHOW(900003),
        EDIT_PLAYLIST_SHOW(900004), EQUALIZER_SHOW(900005), PROMO_SHOW(900006),
        CREDITS_SHOW(900007);

        private int mValue;

        private EXTRA_VIEW_ACTION(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static MediaSessionCompat mediaSessionCompat;

    public static int NUM_PAGES = 1;
    public static boolean onlyPreparePlayer;
    public static boolean onlyPrepareRadio;
    public static int isRepeat = 0;

    public static long now;

    /**
     * These are the starting values before any selection is stored: -1 for both album ids and an
     * empty artist name.
     */
    public static long currentlySelectedAlbum = -1;
    public static String currentlySelectedArtist = "";
    public static long currentlySelectedAlbumInArtist = -1;

    public static String KEY_RECYCLER_STATE = "recycler_state";

    public static int trialStationsMax = 5;
    public static int trialFavStationsMax = 3;
    public static int stationsMax = 100;

}
