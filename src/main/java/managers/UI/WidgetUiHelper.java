/*
 * Builds the widget's RemoteViews and pushes partial updates to every placed instance of
 * MusicManagerWidget. updateWidget is the entry point. It creates one RemoteViews tinted with the
 * widget color and sets the play/pause icon from whether anything is playing. It then dispatches
 * on an action code to handlers that add their changes and call partiallyUpdateAppWidget
 * themselves. The same RemoteViews object is handed along, so each later push re-sends the earlier
 * handlers' changes too. State is read from Constants and MusicService; the writes here go to
 * Constants.primaryWidgetColor and Constants.forceUpdateWidget.
 */
package managers.UI;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.data.MusicPlayingHelper;

import objects.Constants;

public class WidgetUiHelper {

    private static String TAG = WidgetUiHelper.class.getName();

    /**
     * The color is resolved in three steps. The cached Constants value is used if nonzero;
     * otherwise the stored "widget_primary_color" is loaded; if that is still 0, the app's
     * primaryColor is used. For example, with nothing stored and no database yet, primaryColor is
     * used. The result is cached in Constants, so later calls skip the database.
     */
    private static RemoteViews getRemoteView(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        try {
            if (Constants.primaryWidgetColor == 0) {
                if (MusicService.localDataBase != null) {
                    Constants.primaryWidgetColor = MusicService.localDataBase.getInt("widget_primary_color");
                }
            }
            if (Constants.primaryWidgetColor == 0) {
                Constants.primaryWidgetColor = Constants.primaryColor;
            }
            remoteViews.setInt(R.id.image_bg, "setColorFilter", Constants.primaryWidgetColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return remoteViews;
    }

    /**
     * Every match of the player_name string is replaced with the header_radio string. replaceAll
     * treats player_name as a regular expression. Under the LOVE pitch, "432" in the text then
     * becomes "528", so "x 432" shows as "x 528". NONE and any other pitch values leave the text
     * unchanged.
     */
    private static String getStringByVersion(Context context, final int whichString) {
        String finalStringToDisplay;
        finalStringToDisplay = (context.getString(whichString).replaceAll(context.getString(R.string.player_name), context.getString(R.string.header_radio)));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                finalStringToDisplay = finalStringToDisplay.replaceAll("432", "528");
            }
        }
        return finalStringToDisplay;
    }


    private static void handleBypassWidget(final Context context, final RemoteViews remoteViews) {
        try {

            // Both labels are built up front. Which one is shown depends on isBypassedPitch. With
            // no player, neither is set and the label keeps its previous text, but the push below
            // still happens.
            final String active_string = getStringByVersion(context, R.string.bypass_440);
            final String not_active_string = getStringByVersion(context, R.string.bypass_432);

            if (MusicService.player != null && MusicService.player.isBypassedPitch()) {
                Log.d(TAG, "Set Widget Bypass On - " + active_string);
                remoteViews.setTextViewText(R.id.bypassWidget, active_string);

            } else if (MusicService.player != null) {
                Log.d(TAG, "Set Widget Bypass Off - " + not_active_string);
                remoteViews.setTextViewText(R.id.bypassWidget, not_active_string);
            }

            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            // getAppWidgetIds returns every placed instance of the widget, so all copies on the
            // home screen get the same update.
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is used when nothing is playing, so the button shows the play icon.
     */
    private static void handlePauseButton(final Context context, final RemoteViews remoteViews) {
        try {
            Log.d(TAG, "handlePauseButton");
            remoteViews.setImageViewResource(R.id.btnPlay, R.drawable.btn_play);
            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is used while something is playing, so the button shows the pause icon.
     */
    private static void handlePlayButton(final Context context, final RemoteViews remoteViews) {
        try {
            Log.d(TAG, "handlePlayButton");
            remoteViews.setImageViewResource(R.id.btnPlay, R.drawable.btn_pause);

            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The widget is reset to its idle look. The four track controls are made visible again in case
     * radio mode hid them. The repeat and shuffle handlers each push once before the idle texts
     * are set and pushed at the end.
     */
    private static void handlePlayerExit(final Context context, final RemoteViews remoteViews) {
        try {
            remoteViews.setImageViewResource(R.id.albumCover, R.mipmap.player_icon_small_color);
            remoteViews.setViewVisibility(R.id.btnNext, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btnPrevious, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btnRepeat, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btnShuffle, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.btnPlay, R.drawable.btn_play);

            handleRepeatButton(context, remoteViews);
            handleShuffleButton(context, remoteViews);

            String not_active_string = getStringByVersion(context, R.string.player_not_active);
            String not_active_album = getStringByVersion(context, R.string.player_not_active_album);

            remoteViews.setTextViewText(R.id.songName, not_active_string);
            remoteViews.setTextViewText(R.id.album_name, not_active_album);
            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private static void handlePlayerExtras(final Context context, final RemoteViews remoteViews) {
        try {
            // In radio mode the track controls are hidden. The receiver ignores next, previous,
            // shuffle and repeat while radio is active, so the buttons would do nothing.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                remoteViews.setImageViewResource(R.id.albumCover, R.mipmap.player_icon);
                remoteViews.setViewVisibility(R.id.btnNext, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.btnPrevious, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.btnRepeat, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.btnShuffle, View.INVISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.btnNext, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnPrevious, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnRepeat, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnShuffle, View.VISIBLE);
            }

            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleRepeatButton(final Context context, final RemoteViews remoteViews) {
        try {
            // A value of 1 shows the repeat-one icon and 2 shows the highlighted repeat icon. Any
            // other value, including 0, shows repeat as off.
            if (Constants.isRepeat == 1) {
                Log.d("Widget Reciever", "Set Repeat Once On");
                remoteViews.setImageViewResource(R.id.btnRepeat, R.drawable.img_btn_repeat_1);
            } else if (Constants.isRepeat == 2) {
                Log.d("Widget Reciever", "Set Repeat On");
                remoteViews.setImageViewResource(R.id.btnRepeat, R.drawable.btn_repeat_focused);
            } else {
                Log.d("Widget Reciever", "Set Repeat Off");
                remoteViews.setImageViewResource(R.id.btnRepeat, R.drawable.btn_repeat);
            }
            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleShuffleButton(final Context context, final RemoteViews remoteViews) {
        try {
            if (Constants.isShuffle) {
                Log.d("Widget Reciever", "Set Shuffle On");
                remoteViews.setImageViewResource(R.id.btnShuffle, R.drawable.btn_shuffle_focused);
            } else {
                Log.d("Widget Reciever", "Set Shuffle Off");
                remoteViews.setImageViewResource(R.id.btnShuffle, R.drawable.btn_shuffle);
            }
            final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleSongTitle(final Context context, final RemoteViews remoteViews) {
        try {
            // When a song is selected, this branch makes no push of its own. The title and album
            // reach the widget through the pushes made by the bypass, shuffle and repeat handlers
            // called below it.
            if (Constants.selectedSongToPlay != null) {
                Log.i(TAG, "handleSongTitle - " + Constants.selectedSongToPlay.getTitle());
                remoteViews.setTextViewText(R.id.songName, Constants.selectedSongToPlay.getTitle());
                // The title is already set above, so a failure reading the album only skips the
                // album text.
                try {
                    remoteViews.setTextViewText(R.id.album_name, Constants.selectedSongToPlay.getAlbum());
                    remoteViews.setTextViewText(R.id.songName, Constants.selectedSongToPlay.getTitle());
                } catch (Exception ignore) {
                }
                handleBypassWidget(context, remoteViews);
                handleShuffleButton(context, remoteViews);
                handleRepeatButton(context, remoteViews);
            } else {
                // A null selection means playback has closed, so the idle texts and small icon are
                // shown and pushed directly.
                Log.i(TAG, "handleSongTitle - App Closing");
                final String valueString = getStringByVersion(context, R.string.player_not_active);
                final String not_active_string = getStringByVersion(context, R.string.player_not_active_album);
                remoteViews.setTextViewText(R.id.songName, valueString);
                remoteViews.setTextViewText(R.id.album_name, not_active_string);
                remoteViews.setImageViewResource(R.id.albumCover, R.mipmap.player_icon_small_color);
                final ComponentName widget = new ComponentName(context, MusicManagerWidget.class);
                final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(allWidgetIds, remoteViews);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateWidget(final Context context, final int whichWidgetAction) {
        Log.d(TAG, "updateWidget - " + whichWidgetAction);
        // The widget color is applied before any handler runs, so every push carries it.
        final RemoteViews remoteViews = getRemoteView(context);
        try {
            final boolean isPlaying = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG);

            // The play/pause icon is set for every action code before the dispatch. That is why
            // PAUSE_ACTION and UPDATE_ACTION need nothing more.
            if (isPlaying) {
                handlePlayButton(context, remoteViews);
            } else {
                handlePauseButton(context, remoteViews);
            }

            if (whichWidgetAction == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
                // A full refresh on PLAY_ACTION happens only when forceUpdateWidget is set. The
                // flag is cleared before the handlers run, so each setting triggers one refresh.
                if (Constants.forceUpdateWidget) {
                    Log.d(TAG, "updateWidget - forceUpdateWidget");
                    Constants.forceUpdateWidget = false;

                    handleBypassWidget(context, remoteViews);
                    handlePlayerExtras(context, remoteViews);
                    handleShuffleButton(context, remoteViews);
                    handleSongTitle(context, remoteViews);
                    updateWidgetCover(context, remoteViews);
                }
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.BYPASS.getValue()) {
                handleBypassWidget(context, remoteViews);
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.ALBUM_COVER.getValue()) {
                handlePlayerExtras(context, remoteViews);
                handleSongTitle(context, remoteViews);
                updateWidgetCover(context, remoteViews);
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
                handleShuffleButton(context, remoteViews);
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
                handleRepeatButton(context, remoteViews);
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.TITLE.getValue()) {
                handleSongTitle(context, remoteViews);
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.EXTRAS.getValue()) {
                handlePlayerExtras(context, remoteViews);
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()) {
                // only the play button state needs updating
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue()) {
                // only the play button state needs updating
            } else if (whichWidgetAction == Constants.TYPE_CALLBACK.EXIT.getValue()) {
                handlePlayerExit(context, remoteViews);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It pushes everything accumulated on remoteViews as a partial update, so the layout and its
     * click intents are kept. It runs after the other handlers, so their changes are included
     * again. A null, empty or recycled bitmap skips the update and keeps the
     * previous cover.
     */
    private static void updateWidgetCover(final Context context, final RemoteViews remoteViews) {
        try {
            if (Constants.selectedSongToPlay != null) {
                // The bitmap is checked for null before getByteCount is called on it.
                final Bitmap albumCoverBitmap = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(context);

                if (albumCoverBitmap != null && albumCoverBitmap.getByteCount() > 0 && !albumCoverBitmap.isRecycled()) {
                    try {

                        remoteViews.setImageViewBitmap(R.id.albumCover, albumCoverBitmap);
                        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
                        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MusicManagerWidget.class)), remoteViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
