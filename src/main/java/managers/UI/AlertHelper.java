/*
 * Builds and shows the app's dialogs and pop-up menus as static methods, each taking a Context or
 * a weak reference to the Main activity and casting to Main where it needs that activity's views.
 * Many dialogs take their theme from getDialogTheme and their tint from Constants.primaryColor,
 * and nearly all their text passes through getStringByVersion, which swaps the player name and, in
 * one pitch mode, the number 432. Button and menu handlers write settings into
 * MusicService.localDataBase, change shared state in Constants and MusicService, and pass the real
 * work to PlayListsManager, StorageHelper, IntentManager and PlayerUiHelper. Backup and restore
 * run on a ThreadPoolManager thread and post back to the UI thread to update the toolbar loading
 * indicator and report the result. The ads, pro and thank-you prompts check and set a stored flag
 * first, so each appears at most once while that flag stays set.
 */
package managers.UI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.parse.ParseObject;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import managers.audioFx.MediaActionHelper;
import managers.background.AnalyticsHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.StorageHelper;
import managers.other.BillingOfferLogic;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylistItem;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;

import view.adapters.list.AdvancedArrayAdapter;
import view.containers.ExtraViewContainer;
import view.containers.SlidingUpPanelLayout;
import view.custom.CustomButton;
import view.custom.DonationThankYouView;
import view.custom.LovelyCustomTextInputDialog;
import view.custom.MetaDataView;
import view.custom.SubscriptionView;

/**
 * Class which contains everything related to dialogs
 */
public class AlertHelper {

    /**
     * Tag passed to every Log.d call in this class; it holds the fully qualified class name.
     */
    private static String TAG = AlertHelper.class.getName();

    /**
     * Shows the "artwork finished" dialog
     *
     * @param mainWeakReference The reference to the main activity
     */
    public static void albumArtSearchFinished(final WeakReference<Main> mainWeakReference) {
        // The dialog cannot be dismissed with back or an outside tap, so OK is the only way out of
        // it. The weak reference is read again inside the click handler, not when the dialog is
        // built.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(mainWeakReference.get(), getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(mainWeakReference.get(), R.string.album_art_finished));

            dialog.setCancelable(false);
            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cache is emptied before recreate(), so the rebuilt activity does not
                    // start while the old cached entries are still on disk; swapping these two
                    // calls would rebuild first and clear afterwards.
                    StorageHelper.deleteCache(mainWeakReference.get());
                    mainWeakReference.get().recreate();
                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog regarding data export and import
     *
     * @param activity The main Activity
     */
    /** Hides the loading indicator and tells the user that a backup or restore step failed. */
    private static void showBackupRestoreFailure(final Main activity, final String message) {
        // Callers reach this from a ThreadPoolManager worker, and toolbar views may only be
        // touched on the main thread, so the work is posted there. Any exception in hiding the
        // indicator or showing the toast is printed and dropped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                    PlayerUiHelper.showSpecialToast(activity, message, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for storage access, then offers Backup, Restore and Cancel. Both long actions show the
     * toolbar loading indicator on the UI thread, do their file work on a pool thread, and finish
     * either with a success dialog on the UI thread or with a failure toast through
     * showBackupRestoreFailure.
     */
    public static void backupRestoreQuestion(final Main activity) {
        try {

            //Following code will check if the application can access the external storage
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions returns at once and only starts the system prompt, so neither
                // check waits for an answer. The dialog below is shown whether or not access is
                // granted, and both requests use the same request code, 1234.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_SETTINGS},
                        1234);
            } else {
                Log.d(TAG, "Permission (already) Granted!");
            }

            //Following code will check if the application can read the external storage
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS},
                        1234);
            } else {
                Log.d(TAG, "Permission2 (already) Granted!");
            }

            final LovelyStandardDialog dialog = new LovelyStandardDialog(activity);
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(activity, R.string.backup_data));

            dialog.setCancelable(true);
            // Backup writes shared preferences, then playlists, then backed-up folders. The first
            // step that throws skips the remaining steps and the success dialog, and "Backup
            // failed" is shown instead.
            dialog.setPositiveButton(R.string.backup_data_backup, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The indicator is shown before the task is queued, so it is visible for
                        // the whole time the pool thread works. A failure here is printed and does
                        // not stop the backup.
                        activity.toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(activity, R.string.backup_data_backup_load));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The three save calls do disk I/O, so they run on a pool thread and the click
                    // handler returns at once.
                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                StorageHelper.saveSharedPreferencesToFile(activity);
                                StorageHelper.savePlaylistsToFile(activity);
                                StorageHelper.backupFolders(activity);

                                // hideLoadingIndicatorContainer and showBackupSuccess both touch
                                // views, so the success path must move back to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                                            showBackupSuccess(activity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                showBackupRestoreFailure(activity, "Backup failed");
                            }
                        }
                    });


                }
            });

            // Restore is wired to the dialog's negative button. Its loading text comes from a
            // separate resource from the backup text, but it uses the same indicator.
            dialog.setNegativeButton(R.string.backup_data_restore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        activity.toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(activity, R.string.backup_data_restore_load));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // From API 29 restore goes through the system folder picker, and
                                // the restore itself happens in the activity result for that request.
                                // Older versions restore directly from storage.
                                if (Build.VERSION.SDK_INT >= 29) {

                                    // The folder picker's result arrives through the activity's
                                    // result callback under
                                    // Constants.APP_RESTORE_PERMISSION_REQUEST, so that constant
                                    // must match the code the activity checks there.
                                    final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    // EXTRA_INITIAL_URI is only a hint for where the picker opens;
                                    // the user can still browse to any other folder.
                                    i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                                    activity.startActivityForResult(i, Constants.APP_RESTORE_PERMISSION_REQUEST);

                                } else {

                                    // On older versions the order is folders, then shared
                                    // preferences, then playlists. All three run on this pool
                                    // thread because each one does file I/O.
                                    StorageHelper.restoreFolders(activity);
                                    StorageHelper.loadSharedPreferencesFromFile(activity);
                                    StorageHelper.loadPlaylistsFromFile(activity);

                                    // If any restore step throws, this is never reached; the
                                    // catch below hides the loading indicator instead.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                                                showRestoreSuccess(activity);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                showBackupRestoreFailure(activity, "Restore failed");
                            }
                        }
                    });

                }
            });

            // Cancel starts no work. It only hides the loading indicator.
            dialog.setNeutralButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that allows the user to change the art image of a song
     *
     * @param metaDataView
     * @param song
     * @param tag
     * @param audioFile
     */
    public static void changeArtImageQuestion(final MetaDataView metaDataView, final Song song, final Tag tag, final AudioFile audioFile) {
        // Offers to pick a new cover or to remove the current one. A picked image comes back later
        // through Main's activity result, so this method returns before any art changes. The meta
        // data view's context must be a Main, because the pick button casts it.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(metaDataView.getContext(), getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(metaDataView.getContext(), R.string.select_art));

            dialog.setCancelable(true);
            dialog.setPositiveButton(getStringByVersion(metaDataView.getContext(), R.string.meta_cover), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only when both tags are non-empty. For example, artist "X"
                    // with an empty album shows the toast and starts no picker.
                    if (song.getArtist().length() > 0 && song.getAlbum().length() > 0) {
                        // The request code must match the handler in Main that receives the
                        // picked image; the artist, background and thumbnail pickers below work
                        // the same way for their own images.
                        IntentManager.startImagePickActivity((Main) metaDataView.getContext(), Constants.IMAGE_PICK_REQUEST_CODE);
                    } else {
                        try {
                            // Any failure while showing this toast is ignored.
                            Toast.makeText(metaDataView.getContext(), "Music Track Should Have Artist and Album To Search For Album Cover", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {

                        }
                    }
                }
            });

            dialog.setNegativeButton(getStringByVersion(metaDataView.getContext(), R.string.remove_art), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remove button passes an empty path to the meta data view's artwork
                    // method instead of a file path or URL.
                    metaDataView.newArtworkFromLocalOrNetwork("");
                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog that allows the user to change the art image of the artist that owns the currently plating song
     *
     * @param context
     */
    public static void changeArtistImageQuestion(final Context context) {
        // The pick button uses ARTIST_IMAGE_REQUEST_CODE, which tells the result handler that the
        // image is artist art. The clear button acts on Constants.currentlySelectedArtist, not on
        // a parameter, so that shared field must be set before this dialog opens.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(context, R.string.select_artist_art));
            dialog.setCancelable(true);
            dialog.setPositiveButton(getStringByVersion(context, R.string.meta_cover), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentManager.startImagePickActivity((Main) context, Constants.ARTIST_IMAGE_REQUEST_CODE);
                }
            });

            dialog.setNegativeButton(getStringByVersion(context, R.string.clear_background), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cache is deleted first, then the stored art for the selected artist is
                    // removed, both from the click handler on the UI thread.
                    StorageHelper.deleteCache(context);
                    ArtistArtFetcher.removeArtistAlbumArtTask(context, Constants.currentlySelectedArtist);
                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog that allows the user to change the background image
     *
     * @param context
     * @param backThumbImage
     */
    public static void changeBackgroundImageQuestion(final Context context, final ImageView backThumbImage) {
        // The context must be a Main, because both the pick request and the clear branch cast it.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(context, R.string.select_background));

            dialog.setCancelable(true);
            dialog.setPositiveButton(getStringByVersion(context, R.string.meta_cover), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentManager.startImagePickActivity((Main) context, Constants.BACK_IMAGE_REQUEST_CODE);
                }
            });

            dialog.setNegativeButton(getStringByVersion(context, R.string.clear_background), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing resets three things together: the settings thumbnail goes back to
                    // the gallery icon, Main's background becomes transparent, and the stored
                    // "background_image" value becomes an empty string. A failure in any of them
                    // is printed.
                    try {
                        backThumbImage.setImageResource(android.R.drawable.ic_menu_gallery);
                        ((Main) context).backgroundImage.setImageResource(android.R.color.transparent);
                        MusicService.localDataBase.putString("background_image", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that warns the user that the application will restart in order to apply the color change
     *
     * @param context
     * @param color
     * @param colorText
     */
    public static void changeColorQuestion(final Context context, final int color, final TextView colorText) {
        // Both answers save the color under "primary_color". They differ only in whether Main is
        // finished now or the label is marked for a later restart. Constants.primaryColor is not
        // changed here, so the running screens keep their current color.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getStringByVersion(context, R.string.color_change_question)).setPositiveButton(getStringByVersion(context, R.string.theme_exit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The color is stored before Main is finished, so the next launch reads the
                    // new value.
                    MusicService.localDataBase.putInt("primary_color", color);
                    ((Main) context).finish();
                    dialog.cancel();
                }
            }).setNegativeButton(getStringByVersion(context, R.string.theme_stay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PlayerUiHelper.showSpecialToast(context, "Color will be changed after restart", Toast.LENGTH_SHORT);
                    MusicService.localDataBase.putInt("primary_color", color);
                    // The mark is appended with no space, for example "Blue" becomes
                    // "Blue(Restart...)".
                    colorText.setText(colorText.getText() + "(Restart...)");
                    dialog.cancel();
                }
            });
            builder.create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog that allows the user to change the default thumbnail, which is used for art-less songs
     *
     * @param mainWeakReference
     * @param defaultThumbImage
     */
    public static void changeDefaultImageQuestion(final WeakReference<Main> mainWeakReference, final ImageView defaultThumbImage) {
        // Sets or clears the default thumbnail, the image drawn for songs without art. Picking
        // goes through THUMB_IMAGE_REQUEST_CODE and Main's activity result.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(mainWeakReference.get(), getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(mainWeakReference.get(), R.string.select_thumb));

            dialog.setCancelable(true);
            dialog.setPositiveButton(getStringByVersion(mainWeakReference.get(), R.string.meta_cover), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentManager.startImagePickActivity(mainWeakReference.get(), Constants.THUMB_IMAGE_REQUEST_CODE);
                }
            });

            dialog.setNegativeButton(getStringByVersion(mainWeakReference.get(), R.string.clear_background), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clearing deletes cached images first, then the stored default art file,
                    // resets the preview to the app icon, empties "default_image", and finally
                    // refreshes every adapter.
                    StorageHelper.deleteCache(mainWeakReference.get());

                    try {
                        // A null result means no custom default file is stored, so there is
                        // nothing to delete. Any exception here is printed and the reset below
                        // still runs.
                        File defaultFile = StorageHelper.loadArtFromStorage("432_default_image.jpg");
                        if (defaultFile != null) {
                            Log.d(TAG, "defaultArtFile needs to be deleted");
                            defaultFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    defaultThumbImage.setImageResource(R.mipmap.player_icon_small_color);
                    MusicService.localDataBase.putString("default_image", "");
                    // Rows that are already drawn keep the old thumbnail until they are rebound,
                    // so all adapters are notified after the stored value is emptied.
                    PlayerUiHelper.notifyAllAdapters(mainWeakReference);
                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the application theme and recreates the main activity
     *
     * @param mainWeakReference
     * @param themeText
     */
    public static void changeThemeQuestion(WeakReference<Main> mainWeakReference, final TextView themeText) {
        // No dialog is shown here: the stored "main_theme_color" flips and Main is recreated. Any
        // value other than 0 becomes 0, for example 0 becomes 1, 1 becomes 0, and 2 becomes 0.
        // getDialogTheme reads the same key, so dialogs follow the new theme after recreate().
        try {

            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                MusicService.localDataBase.putInt("main_theme_color", 1);
            } else {
                MusicService.localDataBase.putInt("main_theme_color", 0);
            }
            mainWeakReference.get().recreate();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog that clears the favorites playlist
     *
     * @param context
     */
    public static void clearFavorites(final Context context) {
        // Asks for confirmation before PlayListsManager.clearFavorites; the message is the
        // clear-favorites resource with "?" appended. Cancel has an empty handler, and any failure
        // while clearing is printed.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(context, R.string.clear_favorites) + "?");

            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PlayListsManager.clearFavorites(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that clears the "play next" playlist
     *
     * @param context
     */
    public static void clearNextPlaylist(final Context context) {
        // Same confirmation pattern as clearFavorites, but it empties the "play next" list through
        // PlayListsManager.clearPlayNext.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(context, R.string.clear_play_next) + "?");

            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PlayListsManager.clearPlayNext(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that allows the user to create an empty playlist
     *
     * @param context
     * @param extraViewContainer
     * @param insertCurrentSong  If set to true, the currently playing song will be also added to the playlist
     */
    public static void createEmptyPlayList(final Context context, final ExtraViewContainer extraViewContainer, final boolean insertCurrentSong) {
        // Asks for a playlist name, rejects empty or duplicate names, creates the playlist, adds
        // it to MusicService.playLists, can insert the current song, and then passes the playlist
        // on to the extra view container.
        try {

            final LovelyCustomTextInputDialog lovelyTextInputDialog = new LovelyCustomTextInputDialog(context, getDialogTheme());
            lovelyTextInputDialog.setTopColor(Constants.primaryColor);
            lovelyTextInputDialog.setTopTitle(getStringByVersion(context, R.string.playlist_title));

            lovelyTextInputDialog.setCancelable(true);
            // The typed text is centered both horizontally and vertically in the input field.
            lovelyTextInputDialog.inputField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            lovelyTextInputDialog.setHint(getStringByVersion(context, R.string.create_playlist));
            lovelyTextInputDialog.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

            lovelyTextInputDialog.setConfirmButton(android.R.string.ok, new LovelyCustomTextInputDialog.OnTextInputConfirmListener() {
                @Override
                public void onTextInputConfirmed(String plyListName) {
                    try {
                        // An empty name only shows the too-short toast; a single character is
                        // enough to pass.
                        if (plyListName.length() > 0) {

                            // The keyboard is hidden through the input field's window token before
                            // any lookups or toasts.
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(lovelyTextInputDialog.inputField.getWindowToken(), 0);

                            // Duplicate names are rejected before anything is created, so the
                            // early return leaves MusicService.playLists and storage unchanged.
                            if (PlayListsManager.checkIfPlaylistExists(context, plyListName)) {
                                Log.d(TAG, "Found playlist with that name");
                                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.exists_playlist), Toast.LENGTH_SHORT);
                                return;
                            }

                            PlayList playList = PlayListsManager.createEmptyPlaylist(context, plyListName);
                            // The result is added to the shared playlist list only when
                            // creation succeeded.
                            if (playList != null) {
                                MusicService.playLists.add(playList);
                                try {
                                    Log.d(TAG, "Playlist created and fetched: " + playList.getId());
                                    // The current song is added only when insertCurrentSong is
                                    // true, a song is selected, and its path is not a live radio
                                    // stream. For example, with a radio station playing, the new
                                    // playlist stays empty. The insert uses the playlist's name
                                    // and the song's id.
                                    if (insertCurrentSong && Constants.selectedSongToPlay != null && !MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())) {
                                        PlayListsManager.insertSongToPlayList(context, playList.getName(), Constants.selectedSongToPlay.getId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Passes the new playlist to the same container call that the playlist
                            // menu's add-folder item uses, without a source view.
                            extraViewContainer.initPlaylistCreationDialog(null, playList, false);
                        } else {
                            PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.too_short_message), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            lovelyTextInputDialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that allows the user to save a specific playlist
     *
     * @param context
     * @param songs   The songs of the playlist
     */
    public static void createPlayList(final Context context, final List<String> songs) {
        // Saves a given list of song ids as a playlist under the name the user types.
        try {

            final LovelyCustomTextInputDialog lovelyTextInputDialog = new LovelyCustomTextInputDialog(context, getDialogTheme());
            lovelyTextInputDialog.setTopColor(Constants.primaryColor);
            lovelyTextInputDialog.setTopTitle(getStringByVersion(context, R.string.playlist_title));
            lovelyTextInputDialog.setCancelable(true);
            lovelyTextInputDialog.inputField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            lovelyTextInputDialog.setHint(getStringByVersion(context, R.string.create_playlist));
            lovelyTextInputDialog.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

            lovelyTextInputDialog.setConfirmButton(android.R.string.ok, new LovelyCustomTextInputDialog.OnTextInputConfirmListener() {
                @Override
                public void onTextInputConfirmed(String plyListName) {
                    // A name that contains the hint text, in any letter case, is ignored with no
                    // message. For example, submitting the hint itself saves nothing.
                    if (plyListName != null && plyListName.toLowerCase().contains(getStringByVersion(context, R.string.create_playlist).toLowerCase())) {
                        return;
                    }
                    if (plyListName.length() > 0) {

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(lovelyTextInputDialog.inputField.getWindowToken(), 0);

                        // The LinkedList constructor copies the ids, so the saved list is a
                        // separate object from the caller's list.
                        LinkedList<String> newSongs = new LinkedList<>(songs);
                        PlayListsManager.savePlayList(context, plyListName, newSongs);
                        Toast.makeText(context, "Added to " + plyListName + " PlayList", Toast.LENGTH_SHORT).show();


                    } else {
                        Toast.makeText(context, getStringByVersion(context, R.string.too_short_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            lovelyTextInputDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that allows the user to delete a playlist
     *
     * @param context              The Context of the application
     * @param playListNameToDelete The playlist name of the playlist that will be removed
     * @param playListId           The playlist id of the playlist that will be removed
     * @param exitFromCurrent      True, if the user will be removed from the currently browsing playlist
     */
    public static void deletePlayList(final Context context, final String playListNameToDelete, final String playListId, final boolean exitFromCurrent) {
        // A null id returns before any dialog is built; the deletion itself is done by playlist
        // name.
        if (playListId == null) {
            return;
        }
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(context, R.string.delete_playlist_question) + " - " + playListNameToDelete + "?");

            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // exitFromCurrent is passed on unchanged; the playlist context menu passes
                        // true.
                        PlayListsManager.deletePlaylist(context, playListNameToDelete, exitFromCurrent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that prompts the user for deleting a song from device
     *
     * @param weakReference The WeakReference of the main activity
     * @param position      The position of the song in adapter
     * @param song          The song that will be removed from the device
     * @param arrayAdapter  The adapter that contains the song that will be removed physically from device and from adapter
     */
    public static void deleteSongConfirm(final WeakReference<Main> weakReference, final int position, final Song song, final AdvancedArrayAdapter arrayAdapter) {
        // Deletes the song's media index entry and its file, then removes it from the service
        // lists, the queue and the given adapter, and refreshes every adapter.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(weakReference.get());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(weakReference.get(), R.string.delete_song_q));

            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //remember that the tuning tone was deleted on purpose

                    if (song.getPath().contains("pure440hztone")) {
                        MusicService.localDataBase.putBoolean("deleted_tune_check_on_purpose", true);
                    }

                    // The MediaStore row is removed by matching the DATA column to the song's
                    // path, so the media index stops listing it before the file itself is deleted.
                    final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
                    weakReference.get().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{song.getPath()});
                    // The selected playlist is reset whenever a song is deleted, whichever list
                    // the delete came from.
                    Constants.currentlySelectedPlayList = null;
                    File file = new File(song.getPath());
                    // The toast text is built from the file name before the file is deleted. For
                    // example, "/music/a.mp3" gives "a.mp3 " followed by the deleted-song text.
                    PlayerUiHelper.showSpecialToast(weakReference.get(), file.getName() + " " + AlertHelper.getStringByVersion(weakReference.get(), R.string.deleted_song), Toast.LENGTH_SHORT);
                    file.delete();

                    try {
                        // The full library list is matched by object, the current and playing
                        // lists by id, and then the queue. A failure here is printed, and the
                        // adapter update below still runs.
                        MusicService.songsList.remove(song);
                        MusicService.currentSongsList.remove(song.getId());
                        MusicService.playingSongsList.remove(song.getId());
                        ArrayHelper.removeSongFromQueue(song);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The list on show drops the song's row.
                    int row = arrayAdapter.fullSongs.indexOf(song);
                    // The row index was taken before the removals, because indexOf after removal
                    // would return -1. A song that is not in fullSongs also gives -1. songs is
                    // keyed by id, while fullSongs holds the Song objects.
                    arrayAdapter.songs.remove(song.getId());
                    arrayAdapter.fullSongs.remove(song);
                    arrayAdapter.notifyItemRemoved(row);
                    // Other lists that show the same song are refreshed as well.
                    PlayerUiHelper.notifyAllAdapters(weakReference);


                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that prompts the user for exiting the application or continuing the operation of the service
     *
     * @param context
     */
    public static void exitQuestion(final Context context) {
        // The first answer only sends the task to the background; the second clears the selected
        // song and asks the music service to exit. If the dialog cannot be built at all, Main is
        // finished directly.
        try {

            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            String message = getStringByVersion(context, R.string.exit_question);
            dialog.setMessage(message);

            dialog.setCancelable(true);
            // moveTaskToBack hides the app without finishing it and without stopping the music
            // service.
            dialog.setPositiveButton(getStringByVersion(context, R.string.exit_answer1), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) context).moveTaskToBack(true);
                }
            });

            dialog.setNegativeButton(getStringByVersion(context, R.string.exit_answer2), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected song is cleared before the service receives the EXIT request.
                    Constants.selectedSongToPlay = null;
                    IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue());
                }
            });
            dialog.show();

        } catch (Exception e) {
            ((Main) context).finish();
        }

    }

    /**
     * @return The theme of the alert dialogs
     */
    public static int getDialogTheme() {
        // A stored value of 0 selects customLovelyDialog; any other value selects the light
        // variant. changeThemeQuestion toggles this same key.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            return R.style.customLovelyDialog;
        } else {
            return R.style.customLovelyDialogLight;
        }
    }

    /**
     * Fetches a string based on application's version
     *
     * @param context
     * @param id
     * @return A string with the correct Hz
     */
    public static String getStringByVersion(Context context, int id) {
        // Looks up the resource text, replaces the player name with the header text, and in the
        // LOVE pitch mode also swaps the tuning number.
        String resString = context.getString(id);
        // replaceAll treats the player_name text as a regular expression and the header_radio text
        // as a replacement string, where "$" and backslashes have special meaning. Every
        // occurrence is replaced.
        resString = resString.replaceAll(context.getString(R.string.player_name), context.getString(R.string.header_radio));
        // Only in the LOVE pitch mode is every "432" changed to "528", for example "Play at 432
        // Hz" becomes "Play at 528 Hz". In every other mode, including NONE, the number is left as
        // it is.
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                resString = resString.replaceAll("432", "528");
            }
        }
        return resString;
    }

    public static void openUrlWithCustomTabs(Context context, String url) {
        try {
            // Sends a VIEW intent that carries Custom Tabs extras and is pinned to one browser
            // package. If that browser cannot handle it, a plain VIEW intent is sent instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Under the Custom Tabs protocol, the session extra key must be present, even with a
            // null value, for a browser to treat the intent as a custom tab request.
            intent.putExtra("android.support.customtabs.extra.SESSION", (String) null);
            // The toolbar color is the platform holo blue, not the app's primary color.
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", context.getResources().getColor(android.R.color.holo_blue_dark));
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON", android.R.drawable.ic_menu_close_clear_cancel);

            // If the pinned browser package is not installed, startActivity throws
            // ActivityNotFoundException and the catch below takes over.
            intent.setPackage("com.android.chrome");
            context.startActivity(intent);
        } catch (Exception e) {
            // The fallback lets the system pick any app that handles the URL. An exception from
            // this call is not caught here and reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }


    /**
     * Asks for a few words of feedback and hands them to the user's mail app, ready to send.
     *
     * @param context
     */
    public static void showFeedbackPopup(final Context context) {
        // Collects multi-line text and hands it to a mail app as the body. Nothing is sent from
        // inside the app.
        try {
            final LovelyCustomTextInputDialog dialog = new LovelyCustomTextInputDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setTopTitle(getStringByVersion(context, R.string.send_feedback));
            dialog.setHint(getStringByVersion(context, R.string.send_feedback_tip));
            dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            dialog.setCancelable(true);
            dialog.setConfirmButton(android.R.string.ok, new LovelyCustomTextInputDialog.OnTextInputConfirmListener() {
                @Override
                public void onTextInputConfirmed(String text) {
                    try {
                        // Whitespace-only input, for example "   ", counts as empty and only shows
                        // the too-short toast.
                        if (text.trim().isEmpty()) {
                            PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.too_short_message), Toast.LENGTH_SHORT);
                            return;
                        }
                        // ACTION_SENDTO with a bare "mailto:" limits the choice to email apps and
                        // leaves the recipient for the user to fill in.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        // The subject is the app name, then " - ", then the send-feedback title,
                        // both read with getString and so without the name and pitch swaps.
                        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - " + context.getString(R.string.send_feedback));
                        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label followed by the subscription price Play shows (the yearly plan when there is one),
     * or the label alone while no price is loaded.
     */
    public static String subscribeCtaWithPrice(final Context context, final String label) {
        // The context must be a Main for its billing manager. Any other context, or any failure
        // while reading offers, is printed and leaves the label alone.
        try {
            List<BillingOfferLogic.SubOffer> offers = ((Main) context).billingManager.subOffers();
            BillingOfferLogic.SubOffer offer = BillingOfferLogic.displayOffer(offers, BillingOfferLogic.defaultPlan(offers));
            // For example, the label "Subscribe" with a formatted price "4.99" gives "Subscribe ·
            // 4.99". A missing offer or a missing price returns just the label.
            if (offer != null && offer.recurringFormattedPrice != null) {
                return label + " · " + offer.recurringFormattedPrice;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }

    public static void rateApp(final Activity activity)
    {
        // Builds a store link from this app's own package name.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
        try {
            activity.startActivity(goToMarket);
            // The analytics event is logged only after startActivity returns. If no app handles
            // the store link, the exception is printed and no event is logged.
            AnalyticsHelper.ShareRateEvent(activity, 4);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Opens the guide page which explains how to make the Hz switch
     *
     * @param context
     */
    public static void show432GuideDialog(final Context context) {
            // Opens a fixed guide page through openUrlWithCustomTabs, with no dialog of its own.
            openUrlWithCustomTabs(context, "https://tuning-guide.example/guide");
    }

    /**
     * Shows a dialog message regarding new version about ads
     *
     * @param context
     */

    public static void showAdsMessage(final Context context) {
        // The flag is set before the dialog is shown, so closing it in any way still counts as
        // shown, and later calls do nothing.
        if (!MusicService.localDataBase.getBoolean("ad_message_shown")) {
            MusicService.localDataBase.putBoolean("ad_message_shown", true);
            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setTopTitle(getStringByVersion(context, R.string.buy_full_app_title_long));
            dialog.setMessage(getStringByVersion(context, R.string.buy_full_app_message_long));

            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.buy_full_app, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The store link comes from a string resource. If no app can open it, the
                    // ActivityNotFoundException is printed and the dialog action ends there.
                    Uri uri = Uri.parse(context.getString(R.string.share_pro_url));
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();

                    }

                }
            });

            dialog.setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();


        }

    }

    /**
     * Shows a dialog with a list of all available folder-batched options for an album
     *
     * @param context
     * @param song
     * @param positionInGrid
     */

    public static void showAlbumContextMenu(final Context context, final Song song, final int positionInGrid) {
        // The menu labels are added in a fixed order, and the switch below maps each position back
        // to its action.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        arrayAdapter.add(getStringByVersion(context, R.string.play_all));
        arrayAdapter.add(getStringByVersion(context, R.string.shuffle_all));
        arrayAdapter.add(getStringByVersion(context, R.string.add_folder_to_playlist));
        arrayAdapter.add(getStringByVersion(context, R.string.add_to_play_next));


        final LovelyChoiceDialog dialog = new LovelyChoiceDialog(context, getDialogTheme()).setTopColor(Constants.primaryColor)
                .setTopTitle(song.getAlbum() + ":")
                .setCancelable(true);
        dialog.setItems(arrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {
                switch (position) {
                    case 0:

                        try {
                            // The flag is set before the simulated grid click, so the code that
                            // handles that click already sees it.
                            Constants.playAfterAlbumSelect = true;
                            PlayerUiHelper.performGridViewClick(new WeakReference<>(((Main) context)), positionInGrid, Constants.albumTag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // performClick toggles shuffle, so it is clicked only when shuffle is off.
                        // This leaves shuffle on either way.
                        if (!Constants.isShuffle) {
                            ((Main) context).playerView.btnShuffle.performClick();
                        }
                        Constants.playAfterAlbumSelect = true;
                        PlayerUiHelper.performGridViewClick(new WeakReference<>(((Main) context)), positionInGrid, Constants.albumTag);
                        break;
                    case 2:
                        //add folder to PlayList
                        showInsertSongsToPlayList(context, ArrayHelper.createTempAlbumList(song.getAlbumId()));
                        break;
                    case 3:
                        ArrayHelper.addSongsToQueue(ArrayHelper.createTempAlbumList(song.getAlbumId()));
                        break;

                }

            }
        });
        dialog.show();
    }

    /**
     * Shows an "Information" dialog which indicates backup was successful
     *
     * @param context
     */
    public static void showBackupSuccess(final Context context) {
        // Information dialog only; OK has an empty handler.
        final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setMessage(getStringByVersion(context, R.string.backup_data_backup_success));

        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        dialog.show();
    }

    /**
     * Shows a dialog which prompts the user to exempt the application from battery optimizations
     *
     * @param mainWeakReference
     * @param intent
     */
    public static void showBatteryOptimizationMessage(final WeakReference<Main> mainWeakReference, final Intent intent) {
        try {

            // The dialog cannot be dismissed with back or an outside tap, so the user must pick
            // confirm or cancel.
            final LovelyStandardDialog dialog = new LovelyStandardDialog(mainWeakReference.get(), getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(mainWeakReference.get(), R.string.battery_optimisation_question));

            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.battery_optimisation_question_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller builds the intent; it is started from Main exactly as given.
                    mainWeakReference.get().startActivity(intent);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog which allows the user to customize the bottom color
     *
     * @param context
     * @param bottomColorImage
     */
    public static void showBottomColorPicker(final Context context, final ImageView bottomColorImage) {
        try {

            // The wheel starts at the primary color, not at the current bottom color, and only OK
            // saves anything.
            ColorPickerDialogBuilder
                    .with(context)
                    .setTitle(getStringByVersion(context, R.string.select_widget_color))
                    .initialColor(Constants.primaryColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton(getStringByVersion(context, android.R.string.ok), new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // The color is saved and set even when it is 0, but setColors runs
                            // only for a non-zero value. showColorPicker treats a stored bottom
                            // color of 0 as unset and overwrites it with the next primary color.
                            MusicService.localDataBase.putInt("bottom_primary_color", selectedColor);
                            Constants.primaryBottomColor = selectedColor;

                            if (selectedColor != 0) {
                                ((Main) context).setColors();
                            }
                        }
                    })
                    .setNegativeButton(getStringByVersion(context, android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing, just closes the pop-up
                        }
                    })
                    .build()
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog which allows the user to customize the buffer
     *
     * @param context
     */
    public static void showBufferDialog(final Context context) {
        // The context must be a Main, because its layout inflater is used for the slider view.
        View view = ((Main) context).getLayoutInflater().inflate(R.layout.buffer_slider_layout, null, false);
        final SeekBar bufferSeek = (SeekBar) view.findViewById(R.id.buffer_seekbar);
        final TextView bufferText = (TextView) view.findViewById(R.id.buffer_text);

        // The bar covers 0 to 400 ms, and the stored value is used directly as the bar position.
        // For example, 120 puts the bar at 120 and shows "120 ms".
        bufferSeek.setMax(400);
        bufferSeek.setProgress(MusicService.localDataBase.getInt("realtime_buffer_ms"));
        bufferText.setText(String.valueOf(MusicService.localDataBase.getInt("realtime_buffer_ms")) + " ms");
        bufferSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the bar while it is dragged; nothing is saved until OK.
                bufferText.setText(String.valueOf(progress) + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getStringByVersion(context, R.string.buffer_title))
                .setView(view)
                .setPositiveButton(getStringByVersion(context, android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AudioPlayer432.restartBASS(context);
                        // The saved value is the bar position, in milliseconds, at the moment OK
                        // is pressed; AudioPlayer432.restartBASS is called both before and after
                        // the value is stored.
                        int bufferToSave = bufferSeek.getProgress();
                        Log.d(TAG, "buffer to save - " + bufferToSave);
                        MusicService.localDataBase.putInt("realtime_buffer_ms", bufferToSave);
                        AudioPlayer432.restartBASS(context);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getStringByVersion(context, android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a dialog which prompts the user to by the Pro version of the application
     *
     * @param context
     */
    public static void showBuyAppMessage(final Context context) {
        // Unlike showAdsMessage, this prompt has no stored flag, so it appears on every call.
        final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setTopTitle(getStringByVersion(context, R.string.buy_full_app_title));
        dialog.setMessage(getStringByVersion(context, R.string.buy_full_app_message));

        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.buy_full_app, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(context.getString(R.string.share_pro_url));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                }
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog which allows the user to customize the color of the UI components
     *
     * @param context
     */
    public static void showColorPicker(final Context context) {
        // Saves the new primary color and applies it at once through setColors, whereas
        // changeColorQuestion only stores it for a restart.
        try {

            ColorPickerDialogBuilder
                    .with(context)
                    .setTitle(getStringByVersion(context, R.string.select_color))
                    .initialColor(Constants.primaryColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton(getStringByVersion(context, android.R.string.ok), new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            MusicService.localDataBase.putInt("primary_color", selectedColor);
                            Constants.primaryColor = selectedColor;
                            // A stored bottom color of 0 counts as unset, so the bottom color
                            // follows the first primary pick. For example, with bottom 0, picking
                            // red sets both colors to red; after that, new primary picks leave the
                            // bottom color alone.
                            if (MusicService.localDataBase.getInt("bottom_primary_color") == 0) {
                                MusicService.localDataBase.putInt("bottom_primary_color", selectedColor);
                                Constants.primaryBottomColor = Constants.primaryColor;
                            }
                            ((Main) context).setColors();
                        }
                    })
                    .setNegativeButton(getStringByVersion(context, android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing, just closes the pop-up
                        }
                    })
                    .build()
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog containing all available folder-batched options for a specific genre
     *
     * @param context
     * @param genre
     * @param positionInGrid
     */
    public static void showGenreContextMenu(final Context context, final String genre, final int positionInGrid) {
        // Same four items and positions as the album menu, but it sets playAfterGenreSelect and
        // builds the song list from the genre name.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        arrayAdapter.add(getStringByVersion(context, R.string.play_all));
        arrayAdapter.add(getStringByVersion(context, R.string.shuffle_all));
        arrayAdapter.add(getStringByVersion(context, R.string.add_folder_to_playlist));
        arrayAdapter.add(getStringByVersion(context, R.string.add_to_play_next));
        final LovelyChoiceDialog dialog = new LovelyChoiceDialog(context, getDialogTheme()).setTopColor(Constants.primaryColor)
                .setTopTitle(genre + ":")
                .setCancelable(true);
        dialog.setItems(arrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {
                // Position 0 plays the genre and position 1 plays it with shuffle on. Positions 2
                // and 3 pass the genre's songs to the playlists view and to the play-next queue.
                switch (position) {
                    case 0:
                        try {
                            Constants.playAfterGenreSelect = true;
                            PlayerUiHelper.performGridViewClick(new WeakReference<>(((Main) context)), positionInGrid, Constants.genreTag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        if (!Constants.isShuffle) {
                            ((Main) context).playerView.btnShuffle.performClick();
                        }
                        Constants.playAfterGenreSelect = true;
                        PlayerUiHelper.performGridViewClick(new WeakReference<>(((Main) context)), positionInGrid, Constants.genreTag);
                        break;
                    case 2:
                        //add folder to PlayList
                        showInsertSongsToPlayList(context, ArrayHelper.createTempInnerGenreList(context, genre));
                        break;
                    case 3:
                        ArrayHelper.addSongsToQueue(ArrayHelper.createTempInnerGenreList(context, genre));
                        break;

                }

            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog containing all available folder-batched options for a specific genre
     *
     * @param context        The context of the application
     * @param song
     * @param positionInGrid
     */
    public static void showGenreContextMenu(final Context context, final Song song, final int positionInGrid) {
        // Same menu as the overload that takes a genre name, except that the title and the song
        // lists come from song.getGenre().
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        arrayAdapter.add(getStringByVersion(context, R.string.play_all));
        arrayAdapter.add(getStringByVersion(context, R.string.shuffle_all));
        arrayAdapter.add(getStringByVersion(context, R.string.add_folder_to_playlist));
        arrayAdapter.add(getStringByVersion(context, R.string.add_to_play_next));
        final LovelyChoiceDialog dialog = new LovelyChoiceDialog(context, getDialogTheme()).setTopColor(Constants.primaryColor)
                .setTopTitle(song.getGenre() + ":")
                .setCancelable(true);
        dialog.setItems(arrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {
                // The positions match the order in which the labels were added above.
                switch (position) {
                    case 0:
                        try {
                            Constants.playAfterGenreSelect = true;
                            PlayerUiHelper.performGridViewClick(new WeakReference<>(((Main) context)), positionInGrid, Constants.genreTag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        if (!Constants.isShuffle) {
                            ((Main) context).playerView.btnShuffle.performClick();
                        }
                        Constants.playAfterGenreSelect = true;
                        PlayerUiHelper.performGridViewClick(new WeakReference<>(((Main) context)), positionInGrid, Constants.genreTag);
                        break;
                    case 2:
                        //add folder to PlayList
                        showInsertSongsToPlayList(context, ArrayHelper.createTempInnerGenreList(context, song.getGenre()));
                        break;
                    case 3:
                        ArrayHelper.addSongsToQueue(ArrayHelper.createTempInnerGenreList(context, song.getGenre()));
                        break;

                }

            }
        });
        dialog.show();
    }

    /**
     * Opens the playlists view which lets the user insert the given songs into a playlist
     *
     * @param context
     * @param songs   A list with all song Ids that will be inserted
     */
    public static void showInsertSongsToPlayList(final Context context, final List<String> songs) {
        // Returns quietly while MusicService.playLists is null.
        try {
            if (MusicService.playLists == null) {
                return;
            }
            if (context instanceof Main) {

                // Only a Main context with a non-null extra view container opens the playlists
                // view; any other context does nothing.
                ExtraViewContainer extraViewContainer = ((Main) context).extraViewContainer;
                if (extraViewContainer != null) {
                    extraViewContainer.initPlaylistsView(null, songs);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog with the other available products
     *
     * @param context
     */
    public static void showMoreDialog(final Context context) {

        // The flag is set on every call and is not checked here.
        MusicService.localDataBase.putBoolean("more_message_shown", true);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setCancelable(true);
        // The dialog is created before the view is inflated so that the close button's listener
        // can refer to it. setView is called on the dialog itself before show().
        final AlertDialog alertDialog = builder.create();
        View view = ((Main) context).getLayoutInflater().inflate(R.layout.view_more_products, null);

        CustomButton download = (CustomButton) view.findViewById(R.id.download);
        CustomButton download2 = (CustomButton) view.findViewById(R.id.download_2);
        AppCompatImageView close = (AppCompatImageView) view.findViewById(R.id.close);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both download links pass through getStringByVersion, so the player-name and
                // pitch swaps apply to these URLs as well.
                Uri uri = Uri.parse(getStringByVersion(context, R.string.mindala_url));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        download2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getStringByVersion(context, R.string.extension_url));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Shows a dialog with all available batched options for a specific playlist
     *
     * @param context
     * @param extraViewContainer
     * @param playList
     */
    public static void showPlayListContextMenu(final Context context, final ExtraViewContainer extraViewContainer, final PlayList playList) {
        // Builds a four-item menu whose third item depends on the playlist kind: clear for
        // favorites, clear for play next, and delete for every other playlist.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        Log.d(TAG, "showPlayListContextMenu: " + playList.getId());
        arrayAdapter.add(getStringByVersion(context, R.string.select_playlist));
        arrayAdapter.add(getStringByVersion(context, R.string.add_folder_to_playlist));

        // The two built-in lists can only be cleared, never deleted; every other playlist gets the
        // delete item in the same position.
        if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())) || playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
            if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                arrayAdapter.add(getStringByVersion(context, R.string.clear_favorites));
            } else {
                if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                    arrayAdapter.add(getStringByVersion(context, R.string.clear_play_next));
                }
            }
        } else {
            arrayAdapter.add(getStringByVersion(context, R.string.delete_playlist));
        }
        arrayAdapter.add(getStringByVersion(context, R.string.rearrange_playlist));

        // The favorites and recents playlists are titled with their translated names in upper case
        // instead of their stored names.
        String name = playList.getName();
        if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
            name = context.getString(R.string.favourites).toUpperCase();
        }

        if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
            name = context.getString(R.string.recent_playlist).toUpperCase();
        }

        final String finalName = name;
        final LovelyChoiceDialog dialog = new LovelyChoiceDialog(context, getDialogTheme()).setTopColor(Constants.primaryColor)
                .setTopTitle(finalName + ":")
                .setCancelable(true);
        dialog.setItems(arrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {
                // Item 0 enters the playlist, 1 adds songs or folders, 2 runs the kind-specific
                // clear or delete, and 3 opens the rearrange page.
                switch (position) {
                    case 0:
                        // Set before enterPlaylist, because its id is read back from
                        // Constants.currentlySelectedPlayList.
                        Constants.currentlySelectedPlayList = playList;
                        PlayListsManager.enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), true);
                        break;
                    case 1:
                        //add folder to PlayList
                        Constants.currentlySelectedPlayList = playList;
                        extraViewContainer.initPlaylistCreationDialog(null, Constants.currentlySelectedPlayList, false);
                        break;
                    case 2:
                        // Repeats the same id tests that were used when building the menu, so
                        // position 2 runs the action whose label was shown there.
                        if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())) || playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                            if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                                AlertHelper.clearFavorites(context);
                            } else {
                                if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {

                                    AlertHelper.clearNextPlaylist(context);
                                }
                            }
                        } else {
                            // Deletion goes by name through deletePlayList, which asks for its own
                            // confirmation and passes exitFromCurrent as true.
                            AlertHelper.deletePlayList(context, playList.getName(), playList.getId(), true);
                        }
                        break;
                    case 3:
                        // The selected playlist is set before the rearrange page opens.
                        Constants.currentlySelectedPlayList = playList;
                        ((Main) context).playListPage.showPlaylistRearrange();
                        break;


                }

            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog which lets the user choose between adding songs or folders to a playlist
     *
     * @param fromView
     * @param extraViewContainer
     * @param playList
     */
    public static void showPlaylistCreationDialog(final View fromView, final ExtraViewContainer extraViewContainer, final PlayList playList) {
        try {

            // Without a container or its context, no dialog can be built, so the method returns.
            if (extraViewContainer == null || extraViewContainer.getContext() == null) {
                return;
            }
            Context context = extraViewContainer.getContext();
            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setTopTitle(getStringByVersion(context, R.string.add_folder_to_playlist));
            dialog.setMessage(getStringByVersion(context, R.string.playlist_folders_files));
            dialog.setCancelable(true);
            // The positive button opens song-by-song selection and the negative button opens
            // folder selection, both for the same playlist and source view.
            dialog.setPositiveButton(getStringByVersion(context, R.string.playlist_songs_select), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extraViewContainer.initPlaylistCreationView(fromView, playList, false);
                }
            });
            dialog.setNegativeButton(getStringByVersion(context, R.string.playlist_folders_select), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extraViewContainer.initFolderSelectionPlaylistView(fromView, playList);
                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog message regarding Pro version of the application
     *
     * @param context
     */

    public static void showProMessage(final Context context) {
        // Shown at most once: the flag is set before the dialog is shown.
        if (!MusicService.localDataBase.getBoolean("pro_message_shown")) {
            MusicService.localDataBase.putBoolean("pro_message_shown", true);
            final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setTopTitle(getStringByVersion(context, R.string.full_app_title_long));
            dialog.setMessage(getStringByVersion(context, R.string.full_app_message_long));

            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();


        }

    }

    /**
     * Shows a dialog which allows the user to customize the buffer for radio stations
     *
     * @param context
     */
    public static void showRadioBufferDialog(final Context context) {
        View view = ((Main) context).getLayoutInflater().inflate(R.layout.buffer_slider_layout, null, false);
        final SeekBar bufferSeek = (SeekBar) view.findViewById(R.id.buffer_seekbar);
        final TextView bufferText = (TextView) view.findViewById(R.id.buffer_text);

        // The bar runs from 0 to 60 and stands for 5 to 65 seconds. A stored 20 puts the bar at
        // 15, while the label shows the stored value itself.
        bufferSeek.setMax(60);
        bufferSeek.setProgress(MusicService.localDataBase.getInt("radio_buffer") - 5);
        bufferText.setText(String.valueOf(MusicService.localDataBase.getInt("radio_buffer")) + " Seconds");
        bufferSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label adds the same 5-second offset, so bar position 30 reads "35 Seconds".
                bufferText.setText((progress + 5) + " Seconds");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getStringByVersion(context, R.string.radio_buffer_title))
                .setMessage(getStringByVersion(context, R.string.radio_buffer_tip))
                .setView(view)
                .setPositiveButton(getStringByVersion(context, android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The offset is added back on save, so bar position 0 stores 5 seconds and
                        // bar position 60 stores 65 seconds.
                        int bufferToSave = bufferSeek.getProgress() + 5;
                        Log.d(TAG, "buffer to save - " + bufferToSave + " Seconds");
                        MusicService.localDataBase.putInt("radio_buffer", bufferToSave);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getStringByVersion(context, android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a dialog with all available batched options for a specific radio station
     *
     * @param context
     * @param musicCallback
     * @param streamingPlaylistItem
     */
    public static void showRadioContextMenu(final Context context, final MusicCallback musicCallback, final StreamingPlaylistItem streamingPlaylistItem) {
        // The first two items are always play and vote. Then comes an add-favorite or
        // remove-favorite item, and a remove-from-recents item only when the station is in the
        // recents list.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);

        Log.d(TAG, "showRadioContextMenu " + streamingPlaylistItem.getId());
        arrayAdapter.add(getStringByVersion(context, R.string.play_radio));
        arrayAdapter.add(getStringByVersion(context, R.string.vote_radio));
        // With no stored favorites list, or an empty one, the menu offers adding.
        if (MusicService.localDataBase.getList("favourite_radio_stations") == null || MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()) {
            arrayAdapter.add(getStringByVersion(context, R.string.add_radio_favorite));
        } else {
            LinkedList<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
            Log.d(TAG, "showRadioContextMenu");
            Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
            for (int i = 0; i < favouriteStationPaths.size(); i++) {
                Log.d(TAG, "favouriteStationPaths contains? " + favouriteStationPaths.get(i));
            }
            // Stations are matched by the "stationuuid" field of the item's JSON. optString
            // returns "" when that field is missing.
            if (favouriteStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                Log.d(TAG, "favouriteStationPaths contains");
                arrayAdapter.add(getStringByVersion(context, R.string.remove_radio_favorite));
            } else {
                Log.d(TAG, "favouriteStationPaths not contains");
                arrayAdapter.add(getStringByVersion(context, R.string.add_radio_favorite));
            }
        }

        // The recents item is added only when the station is in that list, so a fourth position
        // exists only then.
        if (MusicService.localDataBase.getList("recent_radio_stations") != null && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()) {
            LinkedList<String> recentStationPaths = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
            Log.d(TAG, "showRadioContextMenu");
            Log.d(TAG, "recentStationPaths: " + recentStationPaths.size());
            for (int i = 0; i < recentStationPaths.size(); i++) {
                Log.d(TAG, "recentStationPaths contains? " + recentStationPaths.get(i));
            }
            if (recentStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                Log.d(TAG, "recentStationPaths contains");
                arrayAdapter.add(getStringByVersion(context, R.string.remove_radio_recents));
            }
        }

        final LovelyChoiceDialog dialog = new LovelyChoiceDialog(context, getDialogTheme()).setTopColor(Constants.primaryColor)
                .setTopTitle(streamingPlaylistItem.getItemName() + ":")
                .setCancelable(true);
        dialog.setItems(arrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {
                // Positions follow the order in which the labels were added above.
                switch (position) {
                    case 0:

                        try {
                            musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), streamingPlaylistItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        Log.d(TAG, "voteForRadioStation");
                        // Voting goes through StreamingHelper with the same callback that was
                        // passed to this menu.
                        StreamingHelper.voteForRadioStation(context, musicCallback, streamingPlaylistItem, -1);
                        break;
                    case 2:
                        // The favorites list is read again when the item is tapped, so the add or
                        // remove action follows the list as it is at that moment.
                        if (MusicService.localDataBase.getList("favourite_radio_stations") == null || MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()) {
                            StorageHelper.putFavouriteRadioStation(context, streamingPlaylistItem, musicCallback);
                            return;
                        }

                        LinkedList<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
                        Log.d(TAG, "showRadioContextMenu");
                        Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
                        if (favouriteStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                            Log.d(TAG, "favouriteStationPaths contains");
                            StorageHelper.removeFavouriteRadioStation(context, streamingPlaylistItem, musicCallback);

                        } else {
                            Log.d(TAG, "favouriteStationPaths not contains");
                            StorageHelper.putFavouriteRadioStation(context, streamingPlaylistItem, musicCallback);
                        }
                        break;
                    case 3:
                        // A missing or empty recents list ends the handler with no action.
                        if (MusicService.localDataBase.getList("recent_radio_stations") == null || MusicService.localDataBase.getList("recent_radio_stations").isEmpty()) {
                            return;
                        }

                        LinkedList<String> recentStationPaths = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
                        Log.d(TAG, "showRadioContextMenu");
                        Log.d(TAG, "recentStationPaths: " + recentStationPaths.size());
                        if (recentStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                            Log.d(TAG, "recentStationPaths contains");
                            StorageHelper.removeRecentRadioStation(context, streamingPlaylistItem, musicCallback);

                        } else {
                            StorageHelper.putRecentRadioStation(context, streamingPlaylistItem, musicCallback);
                        }
                        break;

                }

            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog message which prompts the user for rating the application
     *
     * @param activity
     */
    public static void showRateQuestion(final Activity activity) {
        // The flag is set as soon as the prompt is shown, whatever the user answers.
        MusicService.localDataBase.putBoolean("rate_message_shown", true);
        final LovelyStandardDialog dialog = new LovelyStandardDialog(activity);
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setMessage(getStringByVersion(activity, R.string.rate_question));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getStringByVersion(activity, R.string.rate_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive answer hands off to rateApp, which opens the store page and logs
                // the event.
                rateApp(activity);
            }
        });
        dialog.setNegativeButton(getStringByVersion(activity, R.string.rate_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
    }

    /**
     * Shows an "Information" dialog which indicates restoration was successful
     *
     * @param context
     */
    public static void showRestoreSuccess(final Context context) {
        // The dialog cannot be dismissed with back or an outside tap, so the user has to press OK.
        final LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setMessage(getStringByVersion(context, R.string.backup_data_restore_success));

        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit request is sent to the music service, and then System.exit ends this
                // process at once, so nothing after this click runs in it.
                IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue());
                System.exit(0);
            }
        });

        dialog.show();
    }

    /**
     * Shows a dialog with all available batched options for a specific song
     *
     * @param weakReference
     * @param song
     * @param arrayAdapter  The adapter that has the given song
     * @param insidePlaylist
     */
    public static void showSongContextMenu(final WeakReference<Main> weakReference, final Song song, final AdvancedArrayAdapter arrayAdapter, final boolean insidePlaylist) {
        // Builds the song menu. For an audio path, the items depend on the queue, the selected
        // playlist, insidePlaylist and whether an adapter was given; any other path gets only the
        // play item.
        final ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<>(weakReference.get(), R.layout.item_simple_text);
        arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.play_song));

        // Non-audio paths skip every item below, leaving play as the single entry.
        if (StreamingPlaylistsManager.checkIfAudio(song.getPath())) {
                if (!ArrayHelper.containsSongByIdInIds(MusicService.queueList, song.getId())) {
                    arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.add_to_play_next));
                } else {
                    arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.remove_from_play_next));
                }

                // Inside the recents playlist, the add-to-playlist or remove-from-playlist item is
                // left out, which moves every later item up by one.
                if (Constants.currentlySelectedPlayList == null || !Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {

                    if (!insidePlaylist) {
                        arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.add_folder_to_playlist));
                    } else {
                        arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.remove_folder_to_playlist));
                    }
                }
                arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.meta_edit));
                arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.song_album));
                arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.song_artist));

                arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.song_ringtone));
                // The delete item is offered only when an adapter was given, because
                // deleteSongConfirm removes the song's row from it.
                if (arrayAdapter != null) {
                    arrayAdapter1.add(getStringByVersion(weakReference.get(), R.string.delete_song));
                }

        }


        final LovelyChoiceDialog dialog = new LovelyChoiceDialog(weakReference.get(), getDialogTheme()).setTopColor(Constants.primaryColor)
                .setTopTitle(song.getTitle() + ":")
                .setCancelable(true);
        dialog.setItems(arrayAdapter1, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {

                try {

                    if (StreamingPlaylistsManager.checkIfAudio(song.getPath())) {

                        // Uses the same recents test as the menu builder: 0 play, 1 queue, 2 meta,
                        // 3 album, 4 artist, 5 ringtone, 6 delete. For example, tapping the album
                        // item gives position 3 here but position 4 in the other branch.
                        if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                            switch (position) {
                                case 0:

                                    try {
                                        MediaActionHelper.playSong(weakReference.get(), song, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                case 1:
                                    // The same callback type handles both the add and the remove
                                    // label; the label shown was chosen from queue membership.
                                    weakReference.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);
                                    break;
                                case 2:
                                    weakReference.get().continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
                                    break;

                                case 3:
                                    // The sliding player panel is collapsed first, then the album
                                    // page is opened.
                                    weakReference.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    PlayerUiHelper.goSelectedSongAlbum(weakReference, song, true);
                                    break;

                                case 4:

                                    weakReference.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    PlayerUiHelper.goSelectedSongArtist(weakReference, song, true);
                                    break;

                                // Setting a ringtone first goes through StorageHelper's
                                // settings-permission request for this song.
                                case 5:
                                    //set song as ringtone
                                    StorageHelper.requestSettingsPermissionCode(song, ((Activity) weakReference.get()));
                                    break;
                                case 6:
                                    if (arrayAdapter != null) {
                                        AlertHelper.deleteSongConfirm(weakReference, position, song, arrayAdapter);
                                    }
                                    break;


                            }
                        } else {

                            // Outside recents, the positions are 0 play, 1 queue, 2 playlist add
                            // or remove, 3 meta, 4 album, 5 artist, 6 ringtone, 7 delete.
                            switch (position) {
                                case 0:

                                    try {
                                        MediaActionHelper.playSong(weakReference.get(), song, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;

                                case 1:
                                    weakReference.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);
                                    break;

                                case 2:
                                    // Inside the play-next list, the remove item toggles queue
                                    // membership. Inside any other playlist, the song is removed
                                    // from that playlist by name.
                                    if (insidePlaylist) {
                                        if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                                            weakReference.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);

                                        } else {
                                            if (Constants.currentlySelectedPlayList != null) {
                                                PlayListsManager.removeSongFromPlaylist(weakReference.get(), Constants.currentlySelectedPlayList.getName(), song.getId());
                                            }
                                        }
                                    } else {
                                        // Outside a playlist, the song is wrapped in a one-id list
                                        // and sent to the playlists view.
                                        List<String> tempList = new LinkedList<>();
                                        tempList.add(song.getId());
                                        showInsertSongsToPlayList(weakReference.get(), tempList);
                                    }
                                    break;

                                case 3:
                                    weakReference.get().continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
                                    break;

                                case 4:

                                    weakReference.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    PlayerUiHelper.goSelectedSongAlbum(weakReference, song, true);
                                    break;

                                case 5:

                                    weakReference.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    PlayerUiHelper.goSelectedSongArtist(weakReference, song, true);
                                    break;

                                case 6:
                                    //set song as ringtone
                                    StorageHelper.requestSettingsPermissionCode(song, ((Activity) weakReference.get()));
                                    break;
                                case 7:

                                    if (arrayAdapter != null) {
                                        AlertHelper.deleteSongConfirm(weakReference, position, song, arrayAdapter);
                                    }
                                    break;


                            }
                        }
                    } else {
                        // For a non-audio path, the only item is play.
                        try {
                            MediaActionHelper.playSong(weakReference.get(), song, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });
        dialog.show();
    }


    /**
     * Shows the custom subscription thanks dialog
     *
     * @param context
     */
    public static void showSubscriptionThankYouView(final Context context) {
        try {
            // A stored true means the thank-you view was already shown; otherwise the flag is set
            // before the non-cancellable dialog is shown.
            if (MusicService.localDataBase.getBoolean("show_thank_you")) {
                Log.d(TAG, "dont showSubscriptionThankYouView");
            } else {
                Log.d(TAG, "showSubscriptionThankYouView");
                MusicService.localDataBase.putBoolean("show_thank_you", true);
                LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
                DonationThankYouView donationsPromo = new DonationThankYouView(context, dialog);
                dialog.setView(donationsPromo);
                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the custom subscription prompt dialog
     *
     * @param context
     */
    public static void showSubscriptionView(final Context context) {
        try {
            Log.d(TAG, "showSubscriptionView");
            // No stored flag is checked here, so the subscription prompt appears on every call.
            // The view receives the dialog it is shown in.
            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            SubscriptionView donationsPromo = new SubscriptionView(context, dialog);
            dialog.setView(donationsPromo);
            dialog.setCancelable(false);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the web promo dialog
     *
     * @param context
     * @param coupon
     */
    public static void showWebPlayerPromoDialog(final Context context, final ParseObject coupon) {
        try {
            // The coupon is optional; without one, the dialog still opens and the coupon texts are
            // left as the layout defines them.
            if (coupon != null) {
                Log.d(TAG, "showWebPlayerPromoDialog coupon: " + coupon.getObjectId());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, getDialogTheme());
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_web_player_promo, null);
            builder.setView(dialogView);

            AlertDialog dialog = builder.create();

            // Configure dialog views and click listeners
            CustomButton btnTryNow = dialogView.findViewById(R.id.btn_try_now);
            CustomButton btnLater = dialogView.findViewById(R.id.btn_later);
            LinearLayout couponDetailsContainer = dialogView.findViewById(R.id.coupon_details_container);
            AppCompatTextView couponCode = dialogView.findViewById(R.id.coupon_code);
            AppCompatTextView couponDiscount = dialogView.findViewById(R.id.coupon_discount);

            // Set coupon details if available
            boolean hasValidCoupon = false;
            if (coupon != null) {
                // A coupon counts as valid only when its "code" field is not null.
                hasValidCoupon = coupon.getString("code") != null;
            }

            if (hasValidCoupon) {
                couponDetailsContainer.setVisibility(View.VISIBLE);
                String code = coupon.getString("code");
                // The discount is stored as a fraction. For example, 0.25 becomes 25.0, which is
                // shown as "25.0%" because String.valueOf keeps the decimal.
                Double discount = coupon.getDouble("discount") * 100;

                String couponCodeValue = getStringByVersion(context, R.string.coupon_code);
                String couponDiscountValue = getStringByVersion(context, R.string.coupon_discount);

                // replace swaps the literal placeholder text, not a regular expression, so a code
                // containing "$" or "." is inserted unchanged.
                couponCodeValue = couponCodeValue.replace("coupon_code", code);
                couponDiscountValue = couponDiscountValue.replace("coupon_discount", String.valueOf(discount) + "%");

                couponCode.setText(couponCodeValue);
                couponDiscount.setText(couponDiscountValue);
            }

            // Set click listeners
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Copies whatever text the code view shows to the clipboard if it is
                        // non-empty, then opens the promo page either way.
                        String textToCopy = couponCode.getText().toString();
                        if (!textToCopy.isEmpty()) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); // Get ClipboardManager
                            if (clipboard != null) {
                                ClipData copy = ClipData.newPlainText("Copied Text", textToCopy); // Create ClipData
                                clipboard.setPrimaryClip(copy); // Set copied text to clipboard
                            }
                        }
                        // The promo page opens even when nothing was copied.
                        openUrlWithCustomTabs(context, context.getString(R.string.web_promo_url));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opens the promo page, then dismisses the dialog.
            btnTryNow.setOnClickListener(v -> {
                openUrlWithCustomTabs(context, context.getString(R.string.web_promo_url));
                dialog.dismiss();
            });

            // The later button only dismisses the dialog.
            btnLater.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog which allows the user to customize the color of widget
     *
     * @param context
     * @param widgetColorImage
     */
    public static void showWidgetColorPicker(final Context context, final ImageView widgetColorImage) {
        try {

            // Saves and applies the widget color. A non-zero pick also tints the preview and sends
            // UPDATE_ACTION to both the widget helper and the music service.
            ColorPickerDialogBuilder
                    .with(context)
                    .setTitle(getStringByVersion(context, R.string.select_widget_color))
                    .initialColor(Constants.primaryColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton(getStringByVersion(context, android.R.string.ok), new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            //save widget color
                            MusicService.localDataBase.putInt("widget_primary_color", selectedColor);
                            Constants.primaryWidgetColor = selectedColor;
                            // A pick of 0 is still saved and set, but the preview and the widget
                            // are not updated.
                            if (selectedColor != 0) {
                                widgetColorImage.setColorFilter(selectedColor);
                                IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
                                IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
                            }

                        }
                    })
                    .setNegativeButton(getStringByVersion(context, android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing, just closes the pop-up
                        }
                    })
                    .build()
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
