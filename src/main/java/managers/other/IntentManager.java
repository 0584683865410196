/*
 * Builds the Intents and PendingIntents that route notification, widget and launcher taps to
 * MusicService, Main or the widget receiver, and turns incoming intents into shared playback
 * state. Each tap target carries a "music_service_action" code, and that code doubles as the
 * request code so targets for different actions stay apart. The prepare methods read album,
 * artist, genre or playlist extras and write the selection and song lists into static fields of
 * Constants and MusicService; the go methods then open the matching screen from those fields. The
 * start methods enqueue background work on the art fetchers and AsyncManager or start the service
 * and main activity, catching and printing any exception.
 */
package managers.other;

import static objects.Constants.ASYNC_TYPE.ALBUM_ART_GET_FROM_URL;
import static objects.Constants.ASYNC_TYPE.ALBUM_ART_SEARCH;
import static objects.Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH;
import static objects.Constants.TYPE_CALLBACK.EXIT;
import static objects.Constants.TYPE_CALLBACK.MAIN_ACTION;
import static objects.Constants.TYPE_CALLBACK.NEXT_ACTION;
import static objects.Constants.TYPE_CALLBACK.PAUSE_ACTION;
import static objects.Constants.TYPE_CALLBACK.PLAY_ACTION;
import static objects.Constants.TYPE_CALLBACK.PREV_ACTION;
import static objects.Constants.TYPE_CALLBACK.REPEAT;
import static objects.Constants.TYPE_CALLBACK.SHUFFLE;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.MusicManagerWidget;
import managers.UI.PlayerUiHelper;
import managers.background.AlbumArtFetcher;
import managers.background.ArtistArtFetcher;
import managers.background.AsyncManager;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;

public class IntentManager {

    /**
     * Full class name, used as the log tag and also handed to the MusicPlayingHelper checks as the
     * caller tag.
     */
    private static String TAG = IntentManager.class.getName();

    /**
     * Builds the tap target for opening the app. From Android 11 (API R) it targets the Main
     * activity through getActivity; below that it targets MusicService through getService with the
     * same MAIN_ACTION extra, so on older systems the service receives the request instead of an
     * activity.
     */
    public static PendingIntent getActivityPendingIntent(Context context){
        Intent intent =  new Intent(context.getApplicationContext(), (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ? Main.class : MusicService.class));
        intent.putExtra("music_service_action", MAIN_ACTION.getValue());
        // FLAG_UPDATE_CURRENT makes an already existing matching PendingIntent take this intent's
        // extras instead of keeping stale ones; FLAG_IMMUTABLE exists only from API 23, hence the
        // version check, and stops the holder from filling in the intent.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // The fixed request code 432 keeps this target apart from the exit one, which uses
            // 234: below API R both are service intents for MusicService that differ only in
            // extras, and extras are ignored when the system matches PendingIntents, so equal
            // codes would make them share one slot.
            pendingIntent = PendingIntent.getActivity(context, 432, intent, flag);
        }else {
            pendingIntent = PendingIntent.getService(context, 432, intent, flag);
        }
        return  pendingIntent;
    }

    /**
     * Tap target that sends EXIT to MusicService; its request code must stay different from the
     * one used by getActivityPendingIntent.
     */
    public static PendingIntent getExitPendingIntent(Context context){
        Intent intent =  new Intent(context.getApplicationContext(), MusicService.class);
        intent.putExtra("music_service_action", EXIT.getValue());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, 234, intent, flag);
    }

    /**
     * Returns a service PendingIntent for one of six action codes: pause, play, next, previous,
     * shuffle or repeat. Any other code leaves the result null, so callers must handle null. The
     * referenced service must still be alive, because each branch calls get() on the reference
     * several times and uses the result directly.
     */
    public static PendingIntent getNotificationPendingIntent(WeakReference<MusicService> musicServiceWeakReference, int resource){
        PendingIntent intent = null;
        // Explicit MusicService component, set on each intent built below.
        ComponentName name = new ComponentName(musicServiceWeakReference.get(), MusicService.class);

        if (resource == PAUSE_ACTION.getValue()) {
            Intent pauseAction = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            pauseAction.putExtra("music_service_action", PAUSE_ACTION.getValue());
            pauseAction.setComponent(name);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            // The action code itself is the request code, so each action keeps its own
            // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the extra
            // and, for example, the pause button would start sending play.
            // setNotificationListeners uses the same codes for the same service, so both resolve
            // to matching PendingIntents.
            intent = PendingIntent.getService(musicServiceWeakReference.get(), PAUSE_ACTION.getValue(), pauseAction, flag);
        } else if (resource == PLAY_ACTION.getValue()) {
            Intent playAction = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            playAction.putExtra("music_service_action", PLAY_ACTION.getValue());
            playAction.setComponent(name);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            intent = PendingIntent.getService(musicServiceWeakReference.get(), PLAY_ACTION.getValue(), playAction, flag);
        } else if (resource == NEXT_ACTION.getValue()) {
            Intent playAction = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            playAction.putExtra("music_service_action", NEXT_ACTION.getValue());
            playAction.setComponent(name);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            intent = PendingIntent.getService(musicServiceWeakReference.get(), NEXT_ACTION.getValue(), playAction, flag);
        } else if (resource == PREV_ACTION.getValue()) {
            Intent playAction = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            playAction.putExtra("music_service_action", PREV_ACTION.getValue());
            playAction.setComponent(name);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            intent = PendingIntent.getService(musicServiceWeakReference.get(), PREV_ACTION.getValue(), playAction, flag);
        } else if (resource == SHUFFLE.getValue()) {
            Intent playAction = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            playAction.putExtra("music_service_action", SHUFFLE.getValue());
            playAction.setComponent(name);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            intent = PendingIntent.getService(musicServiceWeakReference.get(), SHUFFLE.getValue(), playAction, flag);
        } else if (resource == REPEAT.getValue()) {
            Intent playAction = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            playAction.putExtra("music_service_action", REPEAT.getValue());
            playAction.setComponent(name);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            intent = PendingIntent.getService(musicServiceWeakReference.get(), REPEAT.getValue(), playAction, flag);
        }
        // Still null here when the code matched none of the six branches.
        return intent;
    }

    /**
     * Resolves the song an intent refers to. The "song_id" extra wins when present; "song_path" is
     * read only when song_id is absent, and with neither extra the method returns null at once.
     */
    public static Song getSong(Intent intent){
        String extraString = intent.getStringExtra("song_id");
        if (extraString == null) {
            Log.d(TAG, "no extraString 1");
            extraString = intent.getStringExtra("song_path");
            if (extraString == null) {
                Log.d(TAG, "no extraString 2");
                return null;
            }
        }


        // The chosen string is first looked up as an id and, if that returns null, as a path, so
        // either extra works with either lookup; for example, an intent carrying only a path
        // reaches getSongFromPath on the second try.
        Song song = ArrayHelper.getSongFromId(extraString);
        if(song == null){
            song = ArrayHelper.getSongFromPath(extraString);
        }

        // Null when both lookups fail.
        if(song == null){
            Log.d(TAG, "no song");
            return null;
        }

        return song;
    }

    /**
     * Opens the album screen for the album in the intent. prepareAlbum must run first because the
     * navigation receives Constants.currentlySelectedAlbum, which prepareAlbum writes; if the
     * intent has no album_id, that field is left as it was and the previously selected album is
     * passed on.
     */
    public static void goAlbum(final WeakReference<Main> mainWeakReference, Intent intent){
        prepareAlbum(mainWeakReference.get(), intent);
        PlayerUiHelper.goSelectedSongAlbum(mainWeakReference, Constants.currentlySelectedAlbum, false);
    }

    /**
     * Same order for artists: prepareArtist writes Constants.currentlySelectedArtist before it is
     * read here, and a missing artist extra leaves the earlier artist in place.
     */
    public static void goArtist(final WeakReference<Main> mainWeakReference, Intent intent){
        prepareArtist(mainWeakReference.get(), intent);
        PlayerUiHelper.goSelectedSongArtist(mainWeakReference, Constants.currentlySelectedArtist, false);
    }

    /**
     * Same order for genres: prepareGenre writes Constants.currentlySelectedGenre first, and a
     * missing genre extra leaves the earlier genre in place.
     */
    public static void goGenre(final WeakReference<Main> mainWeakReference, Intent intent){
        prepareGenre(mainWeakReference.get(), intent);
        PlayerUiHelper.goSelectedSongGenre(mainWeakReference, Constants.currentlySelectedGenre, false);
    }

    /**
     * Only prepares the playlist state and hands showActivity on; no screen change is made here.
     */
    public static void goPlaylist(final WeakReference<Main> mainWeakReference, Intent intent, boolean showActivity){
        preparePlaylist(mainWeakReference.get(), intent, showActivity);
    }

    public static void prepareAlbum(final Context context, Intent intent){
        // -1 is the default when the extra is absent, so any negative id counts as missing; 0 and
        // above proceed, e.g. album_id 0 is accepted.
        long extraLong = intent.getLongExtra("album_id", -1);
        if (extraLong < 0) {
            Log.d(TAG, "no extraLong");
            return;
        }

        // The selected album is stored, and its songs become the current list.
        Constants.currentlySelectedAlbum = extraLong;
        // Both list fields are set to the same list object, so the playing list is exactly the
        // album list just built.
        MusicService.currentSongsList = ArrayHelper.createAlbumList(extraLong);
        MusicService.playingSongsList = MusicService.currentSongsList;
        // Called after both lists are replaced, so anything it reads from them is the new album.
        ArrayHelper.handleShuffleArray(context);
        return;
    }

    /**
     * Makes the artist from the intent the current and playing list, optionally narrowed by
     * album_id. The artist extra is required; album_id is optional and stays -1 when absent.
     */
    public static void prepareArtist(final Context context, Intent intent){
        String extraString = intent.getStringExtra("artist");
        // album_id is read before the artist check; when the artist is missing the method returns
        // and this value goes unused.
        long extraLong = intent.getLongExtra("album_id", -1);
        if (extraString == null) {
            Log.d(TAG, "no extraString");
            return;
        }

        // Resets the album selection to -1, the same value prepareAlbum treats as no album, while
        // the album inside the artist is kept in its own field.
        Constants.currentlySelectedAlbum = -1;
        Constants.currentlySelectedArtist = extraString;
        Constants.currentlySelectedAlbumInArtist = extraLong;

        // The artist and the possibly -1 album id are both passed to the list builder, which
        // decides how a missing album narrows the list.
        MusicService.currentSongsList = ArrayHelper.createArtistList(Constants.currentlySelectedArtist, extraLong);
        MusicService.playingSongsList = MusicService.currentSongsList;
        ArrayHelper.handleShuffleArray(context);

        return;
    }

    /**
     * Requires the genre extra, then sets the selection, both list fields and the shuffle handling
     * in the same order as the album path.
     */
    public static void prepareGenre(final Context context, Intent intent){
        String extraString = intent.getStringExtra("genre");
        if (extraString == null) {
            Log.d(TAG, "no extraString");
            return;
        }

        Constants.currentlySelectedGenre = extraString;
        MusicService.currentSongsList = ArrayHelper.createInnerGenreList(context, Constants.currentlySelectedGenre);
        MusicService.playingSongsList = MusicService.currentSongsList;
        ArrayHelper.handleShuffleArray(context);

        return;
    }

    /**
     * Finds the playlist whose id equals the playlist_id extra and makes its songs the current and
     * playing list. Nothing changes if the extra is missing or empty, if MusicService.playLists is
     * null or empty, or if no id matches.
     */
    public static void preparePlaylist(final Context context, Intent intent, boolean showActivity){
        String extraString = intent.getStringExtra("playlist_id");
        if (extraString == null) {
            Log.d(TAG, "no extraString");
            return;
        }

        if(MusicService.playLists != null && !MusicService.playLists.isEmpty()) {
            if (extraString != null && extraString.length() > 0) {
                for (PlayList playList : MusicService.playLists) {
                    // The first match wins; the break ends the scan, so a later playlist with the
                    // same id is never used.
                    if (playList.getId().equals(extraString)) {
                        Constants.currentlySelectedPlayList = playList;
                        // Songs are fetched by the playlist's name, while enterPlaylist below is
                        // given its id.
                        MusicService.currentSongsList = PlayListsManager.getAllPlaylistSongs(context, playList.getName());
                        MusicService.playingSongsList = MusicService.currentSongsList;
                        PlayListsManager.enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), true);
                        break;
                    }
                }
            }
        }

        return;
    }

    /**
     * Queues an AlbumArtFetcher job with the get-from-URL action and the caller's strings.
     * Failures while enqueuing are printed and swallowed.
     */
    public static void saveSingleAlbumArt(final Context context, String[] strings){
        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), AlbumArtFetcher.class);
            serviceIntent.putExtra("inner_album_art_callback_action", ALBUM_ART_GET_FROM_URL.getValue());
            serviceIntent.putExtra("inner_async_callback_strings", strings);
            AlbumArtFetcher.enqueueWork(context, serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same job as saveSingleAlbumArt but with the search action code.
     */
    public static void searchSingleAlbumArt(final Context context, String[] strings){
        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), AlbumArtFetcher.class);
            serviceIntent.putExtra("inner_album_art_callback_action", ALBUM_ART_SEARCH.getValue());
            serviceIntent.putExtra("inner_async_callback_strings", strings);
            AlbumArtFetcher.enqueueWork(context, serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds click targets on two RemoteViews for the notification. The play button gets pause or
     * play depending on state; shuffle, repeat and close are bound on the first views only; the
     * cover is bound on both; previous and next are bound only while no radio is active.
     */
    public static void setNotificationListeners(Context context, RemoteViews views, RemoteViews bigviews){
        try {
            // action buttons
            try {
                // Logged only when the player exists, since the log dereferences it.
                if (MusicService.player != null)
                    Log.d(TAG, "MusicService.player.isPlayerPaused() - " + MusicService.player.isPlayerPaused());

                // The play button's action is chosen in order: something playing gives pause; an
                // active but paused radio gives play; an existing, unpaused player gives pause
                // only if it also reports playing, otherwise nothing is bound in this pass;
                // anything else gives play. E.g. with no player and no radio, the last branch
                // binds play.
                if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                    Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
                    intent.putExtra("music_service_action", PAUSE_ACTION.getValue());
                    int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag = flag | PendingIntent.FLAG_IMMUTABLE;
                    }
                    // The request code equals the action code, as in getNotificationPendingIntent,
                    // so the pause and play targets never overwrite each other's extra.
                    PendingIntent piPlay = PendingIntent
                            .getService(context, PAUSE_ACTION.getValue(), intent, flag);
                    views.setOnClickPendingIntent(R.id.notification_play, piPlay);
                    bigviews.setOnClickPendingIntent(R.id.btn_play_small, piPlay);
                    Log.d(TAG, "Radio Next Play/Pause action is - pause");
                } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                    Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
                    intent.putExtra("music_service_action", PLAY_ACTION.getValue());
                    int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag = flag | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent piPlay = PendingIntent
                            .getService(context, PLAY_ACTION.getValue(), intent, flag);
                    views.setOnClickPendingIntent(R.id.notification_play, piPlay);
                    bigviews.setOnClickPendingIntent(R.id.btn_play_small, piPlay);
                    Log.d(TAG, "Radio Next Play/Pause action is - play");
                } else if (MusicService.player != null && !MusicService.player.isPlayerPaused()) {
                    if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                        Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
                        intent.putExtra("music_service_action", PAUSE_ACTION.getValue());
                        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            flag = flag | PendingIntent.FLAG_IMMUTABLE;
                        }
                        PendingIntent piPlay = PendingIntent
                                .getService(context, PAUSE_ACTION.getValue(), intent, flag);
                        views.setOnClickPendingIntent(R.id.notification_play, piPlay);
                        bigviews.setOnClickPendingIntent(R.id.btn_play_small, piPlay);
                        Log.d(TAG, "Next Play/Pause action is - pause");
                    }
                } else {
                    Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
                    intent.putExtra("music_service_action", PLAY_ACTION.getValue());
                    int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag = flag | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent piPlay = PendingIntent
                            .getService(context, PLAY_ACTION.getValue(), intent, flag);
                    views.setOnClickPendingIntent(R.id.notification_play, piPlay);
                    bigviews.setOnClickPendingIntent(R.id.btn_play_small, piPlay);
                    Log.d(TAG, "Next Play/Pause action is - play");
                }

                // Shuffle is bound on the first RemoteViews only.
                Intent shuffleIntent = new Intent(context.getApplicationContext(), MusicService.class);
                shuffleIntent.putExtra("music_service_action", SHUFFLE.getValue());
                int flag4 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag4 = flag4 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent piShuffle = PendingIntent
                        .getService(context, SHUFFLE.getValue(), shuffleIntent, flag4);
                views.setOnClickPendingIntent(R.id.notification_shuffle, piShuffle);

                // Repeat is bound on the first RemoteViews only.
                Intent repeatIntent = new Intent(context.getApplicationContext(), MusicService.class);
                repeatIntent.putExtra("music_service_action", REPEAT.getValue());
                int flag5 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag5 = flag5 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent piRepeat = PendingIntent
                        .getService(context, REPEAT.getValue(), repeatIntent, flag5);
                views.setOnClickPendingIntent(R.id.notification_repeat, piRepeat);

                // The cover sends MAIN_ACTION to MusicService rather than to Main, and uses the
                // same view id in both layouts.
                Intent showAction = new Intent(context.getApplicationContext(), MusicService.class);
                showAction.putExtra("music_service_action", MAIN_ACTION.getValue());
                int flag6 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag6 = flag6 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent piShowAction = PendingIntent
                        .getService(context, MAIN_ACTION.getValue(), showAction, flag6);
                views.setOnClickPendingIntent(R.id.notification_cover, piShowAction);
                bigviews.setOnClickPendingIntent(R.id.notification_cover, piShowAction);

                // Previous and next are bound only when no radio is active; while a radio plays,
                // this call leaves those buttons unbound.
                if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                    Intent previousButton = new Intent(context.getApplicationContext(), MusicService.class);
                    previousButton.putExtra("music_service_action", PREV_ACTION.getValue());
                    int flag1 = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag1 = flag1 | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent pendingPreviousButton = PendingIntent
                            .getService(context, PREV_ACTION.getValue(), previousButton, flag1);
                    views.setOnClickPendingIntent(R.id.notification_previous, pendingPreviousButton);
                    bigviews.setOnClickPendingIntent(R.id.btn_previous_small, pendingPreviousButton);

                    Intent nextButton = new Intent(context.getApplicationContext(), MusicService.class);
                    nextButton.putExtra("music_service_action", NEXT_ACTION.getValue());
                    int flag2 = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag2 = flag2 | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent pendingNextButton = PendingIntent
                            .getService(context, NEXT_ACTION.getValue(), nextButton, flag2);
                    views.setOnClickPendingIntent(R.id.notification_next, pendingNextButton);
                    bigviews.setOnClickPendingIntent(R.id.btn_next_small, pendingNextButton);
                }

                // The close button sends EXIT and is bound on the first views only.
                Intent closeNotification = new Intent(context.getApplicationContext(), MusicService.class);
                closeNotification.putExtra("music_service_action", EXIT.getValue());
                int flag3 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag3 = flag3 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pendingCloseButton = PendingIntent
                        .getService(context, EXIT.getValue(), closeNotification, flag3);
                views.setOnClickPendingIntent(R.id.notification_clear, pendingCloseButton);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the home screen widget buttons. One RemoteViews object is built once and reused for
     * all widget ids, and after each button is bound the whole view is pushed with
     * updateAppWidget, so each push carries every binding made so far. With no widgets placed, the
     * id array is empty and nothing is updated.
     */
    public static void setWidgetListeners(final Context context){
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            // Ids of all placed instances of MusicManagerWidget.
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,  MusicManagerWidget.class));

            for (int appWidgetId : appWidgetIds) {
                // Each button is a broadcast to MusicManagerWidget with the standard update
                // action, all widget ids and its action code. Component and action are the same
                // for all buttons, so only the request code, the action code, keeps their
                // PendingIntents apart.
                Intent playIntent = new Intent(context, MusicManagerWidget.class);
                playIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                playIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                playIntent.putExtra("music_service_action", PLAY_ACTION.getValue());
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag = flag | PendingIntent.FLAG_IMMUTABLE;
                }
                // Broadcast PendingIntents are kept separately from service ones, so reusing
                // PLAY_ACTION's value here does not clash with the notification's play target.
                PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, PLAY_ACTION.getValue(), playIntent, flag);
                views.setOnClickPendingIntent(R.id.btnPlay, playPendingIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

                // Previous and next are bound only while no radio is active, as in the
                // notification.
                if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                    Intent nextIntent = new Intent(context, MusicManagerWidget.class);
                    nextIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    nextIntent.putExtra("music_service_action", NEXT_ACTION.getValue());
                    int flag3 = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag3 = flag3 | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, NEXT_ACTION.getValue(), nextIntent, flag3);
                    views.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

                    Intent prevIntent = new Intent(context, MusicManagerWidget.class);
                    prevIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    prevIntent.putExtra("music_service_action", PREV_ACTION.getValue());
                    int flag4 = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        flag4 = flag4 | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, PREV_ACTION.getValue(), prevIntent, flag4);
                    views.setOnClickPendingIntent(R.id.btnPrevious, prevPendingIntent);
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
                }

                Intent shuffleIntent = new Intent(context, MusicManagerWidget.class);
                shuffleIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                shuffleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                shuffleIntent.putExtra("music_service_action", SHUFFLE.getValue());
                int flag5 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag5 = flag5 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent shufflePendingIntent = PendingIntent.getBroadcast(context, SHUFFLE.getValue(), shuffleIntent, flag5);
                views.setOnClickPendingIntent(R.id.btnShuffle, shufflePendingIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

                Intent repeatIntent = new Intent(context, MusicManagerWidget.class);
                repeatIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                repeatIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                repeatIntent.putExtra("music_service_action", REPEAT.getValue());
                int flag6 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag6 = flag6 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent repeatPendingIntent = PendingIntent.getBroadcast(context, REPEAT.getValue(), repeatIntent, flag6);
                views.setOnClickPendingIntent(R.id.btnRepeat, repeatPendingIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

                // The album cover sends the main action through the widget receiver.
                Intent mainIntent = new Intent(context, MusicManagerWidget.class);
                mainIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                mainIntent.putExtra("music_service_action", MAIN_ACTION.getValue());
                int flag7 = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    flag7 = flag7 | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent mainPendingIntent = PendingIntent.getBroadcast(context, MAIN_ACTION.getValue(), mainIntent, flag7);
                views.setOnClickPendingIntent(R.id.albumCover, mainPendingIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues an album art search with no strings, unlike searchSingleAlbumArt, which sends the
     * same action with the caller's strings.
     */
    public static void startAlbumArtFetcher(final Context context){
        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), AlbumArtFetcher.class);
            serviceIntent.putExtra("inner_album_art_callback_action", ALBUM_ART_SEARCH.getValue());
            AlbumArtFetcher.enqueueWork(context, serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues an artist art search on ArtistArtFetcher, under its own extra key for the action.
     */
    public static void startArtistArtFetcher(final Context context){
        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), ArtistArtFetcher.class);
            serviceIntent.putExtra("inner_artist_art_callback_action", ARTIST_ALBUM_ART_SEARCH.getValue());
            ArtistArtFetcher.enqueueWork(context, serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues generic background work on AsyncManager: the code selects the task, and strings and
     * booleans are passed through as they are; either array may be null, as in startUISongsScan.
     */
    public static void startAsyncManager(final Context context, int code, String[] strings, boolean[] booleans){
        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), AsyncManager.class);
            serviceIntent.putExtra("inner_async_callback_action", code);
            serviceIntent.putExtra("inner_async_callback_strings", strings);
            serviceIntent.putExtra("inner_async_callback_booleans", booleans);
            AsyncManager.enqueueWork(context, serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a service so it may run in the foreground. From API 26 (O) the platform's foreground
     * start is used, through ContextCompat from API 30 (R); below 26 a plain startService is used.
     * A service started as foreground is expected by the platform to call startForeground shortly
     * after. Any exception from the start call is printed and swallowed, so callers get no failure
     * signal.
     */
    public static void startForegroundService(Context context, Intent serviceIntent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ContextCompat.startForegroundService(context, serviceIntent);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the system photo picker, limited to images. The launch carries no request code, so the
     * caller's code is stored in Constants.IMAGE_PICKER_CURRENT_REQUEST_CODE first, for the code
     * that handles the picked result; it stays stored even if the launch fails.
     */
    public static void startImagePickActivity(final Main main, int requestCode){
        try {
            Log.d(TAG, "startImagePickActivity");
            Constants.IMAGE_PICKER_CURRENT_REQUEST_CODE = requestCode;
            // Launch the photo picker and let the user choose only images.
            main.pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }catch (Exception e){
            // On failure a permission error toast is shown; the toast is guarded as well, so a
            // second failure is only printed.
            try {
                Toast.makeText(main, main.getString(R.string.permission_error), Toast.LENGTH_LONG).show();
            }catch (Exception e2){
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Starts Main in a task, with the URI as its data when one is given. setFlags replaces all
     * flags and must come before addFlags, or NEW_TASK would be wiped; NEW_TASK is needed when the
     * context is not an activity, and CLEAR_TOP closes activities above an existing Main.
     */
    public static void startMainActivity(final Context context, Uri schemeUri){
        try {
            Intent nextIntent = new Intent(context, Main.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (schemeUri != null) {
                Log.e(TAG, "has intent");
                nextIntent.setData(schemeUri);
            }
            context.startActivity(nextIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same launch as startMainActivity, without data.
     */
    public static void startMainActivityFromScratch(final Context context){
        try {
            Intent nextIntent = new Intent(context, Main.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(nextIntent);
            Log.d(TAG, "startMainActivityFromScratch");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts MusicService with no action extra; from is only logged.
     */
    public static void startMusicService(final Context context, String from){
        try {
            Log.i(TAG, "startMusicService - " + from);
            Intent serviceIntent = new Intent(context.getApplicationContext(), MusicService.class);
            startForegroundService(context.getApplicationContext(), serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts MusicService with extra as the music_service_action code, the same key the
     * PendingIntents above carry.
     */
    public static void startMusicServiceWithExtra(final Context context, int extra){
        try {
            Log.i(TAG, "startMusicServiceWithExtra: "+extra);
            Intent serviceIntent = new Intent(context.getApplicationContext(), MusicService.class);
            serviceIntent.putExtra("music_service_action", extra);
            startForegroundService(context.getApplicationContext(), serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends an action to MusicService only while MusicService.isServiceActive is true; otherwise
     * the call is dropped, so this method never starts a stopped service. from is only logged.
     */
    public static void startMusicServiceWithSpecificUpdate(final Context context, int extra, String from){
        try {
            if(MusicService.isServiceActive) {
                Log.i(TAG, "startMusicServiceWithSpecificUpdate from " + from);
                Intent serviceIntent = new Intent(context.getApplicationContext(), MusicService.class);
                serviceIntent.putExtra("music_service_action", extra);
                startForegroundService(context.getApplicationContext(), serviceIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a song scan through AsyncManager only if none is running, Main is still alive and the
     * song list is null or empty. Otherwise the UI is told scanning is finished; e.g. with 500
     * songs already loaded no scan runs and finishScanningMedia is called, which also happens when
     * Main has been collected.
     */
    public static void startUISongsScan(final WeakReference<Main> mainWeakReference){
        try {
            if (!Constants.isScanning && mainWeakReference.get() != null && ( MusicService.songsList == null || MusicService.songsList.isEmpty())) {
                Log.i(TAG, "startUISongsScan");
                IntentManager.startAsyncManager(mainWeakReference.get(), Constants.ASYNC_TYPE.SONG_SCAN.getValue(), null, null);
            } else {
                Log.i(TAG, "dont startUISongsScan");
                PlayerUiHelper.finishScanningMedia(mainWeakReference);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues widget work on AsyncManager under inner_widget_callback_action, a different key from
     * the generic action key startAsyncManager uses.
     */
    public static void startWidgetUiHelper(final Context context, int code){
        try {
            Log.d(TAG, "Has Permission");
            Intent serviceIntent = new Intent(context.getApplicationContext(), AsyncManager.class);
            serviceIntent.putExtra("inner_widget_callback_action", code);
            AsyncManager.enqueueWork(context, serviceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
