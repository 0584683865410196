/*
 * Manages colour skins: built-in skins plus user skins stored as a serialized list in
 * MusicService.localDataBase. Saving, deleting, resetting and applying all work through the same
 * preference keys (theme, primary, bottom, widget colours, background image, current skin name,
 * default image). Reset and apply write the preferences first, then mirror the colours into the
 * static Constants fields. After that they either recreate the Main activity or refresh it in
 * place. Every public method catches its own exceptions and returns an empty, null or false result
 * instead of throwing.
 */
package managers.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import managers.data.StorageHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Skin;

/**
 * Skin engine: enumerates built-in + user-saved {@link Skin}s, persists custom
 * skins to SharedPreferences, and applies a skin to the live theme (colors +
 * optional background image) at runtime.
 */
public final class SkinManager {

    /**
     * Log tag used by applySkin's failure log.
     */
    private static final String TAG = "SkinManager";
    /**
     * Preference key for the serialized custom skin list; getSavedSkins reads it, and
     * saveCurrentAsSkin and deleteSavedSkin rewrite it in full.
     */
    private static final String CUSTOM_SKINS_KEY = "custom_skins";

    private SkinManager() {
    }

    /** Built-in skins followed by the user's saved custom skins, in display order. */
    public static List<Skin> allSkins() {
        // Built-ins come first, so custom skins always follow them.
        List<Skin> skins = new ArrayList<>(Skin.builtIns());
        skins.addAll(getSavedSkins());
        return skins;
    }

    /** User-saved custom skins, safely deserialized from preferences. Never null. */
    public static List<Skin> getSavedSkins() {
        try {
            // Without a database the result is an empty list rather than null.
            if (MusicService.localDataBase == null) {
                return new ArrayList<>();
            }
            return Skin.deserializeList(MusicService.localDataBase.getString(CUSTOM_SKINS_KEY));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Snapshots the current look into a named skin, stores it, marks it current and returns it. It
     * returns null when there is no database or anything fails. A blank or null name becomes "My
     * Skin".
     */
    public static Skin saveCurrentAsSkin(String name) {
        try {
            if (MusicService.localDataBase == null) {
                return null;
            }

            // Theme value 0 means dark, the same coding applySkin writes.
            boolean dark = MusicService.localDataBase.getInt("main_theme_color") == 0;
            int primary = MusicService.localDataBase.getInt("primary_color");
            int media = MusicService.localDataBase.getInt("bottom_primary_color");
            int widget = MusicService.localDataBase.getInt("widget_primary_color");
            String background = MusicService.localDataBase.getString("background_image");

            Skin newSkin = new Skin(
                    name == null || name.trim().isEmpty() ? "My Skin" : name.trim(),
                    dark,
                    primary,
                    media,
                    widget,
                    background,
                    false
            );

            List<Skin> savedSkins = getSavedSkins();
            List<Skin> updatedSkins = new ArrayList<>();

            // A saved skin whose name matches case-insensitively is replaced. For example, saving
            // "ocean" over ["Ocean","Dusk"] gives ["Dusk","ocean"].
            for (Skin savedSkin : savedSkins) {
                // Null entries are dropped, so each save also cleans them out of the stored list.
                if (savedSkin == null) continue;
                if (!savedSkin.name.equalsIgnoreCase(newSkin.name)) {
                    updatedSkins.add(savedSkin);
                }
            }

            // The new or replaced skin always goes to the end of the custom list.
            updatedSkins.add(newSkin);
            MusicService.localDataBase.putString(CUSTOM_SKINS_KEY, Skin.serializeList(updatedSkins));
            MusicService.localDataBase.putString("current_skin_name", newSkin.name);

            return newSkin;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes every saved skin whose name matches case-insensitively. Built-ins are not in the
     * stored list, so they are never removed.
     */
    public static void deleteSavedSkin(String name) {
        try {
            if (MusicService.localDataBase == null || name == null) {
                return;
            }

            List<Skin> savedSkins = getSavedSkins();
            List<Skin> updatedSkins = new ArrayList<>();

            for (Skin skin : savedSkins) {
                if (skin == null) continue;
                if (!skin.name.equalsIgnoreCase(name)) {
                    updatedSkins.add(skin);
                }
            }

            MusicService.localDataBase.putString(CUSTOM_SKINS_KEY, Skin.serializeList(updatedSkins));

            String currentSkinName = MusicService.localDataBase.getString("current_skin_name");
            // Only the current skin name is cleared; the colours already applied stay as they are.
            if (currentSkinName != null && currentSkinName.equalsIgnoreCase(name)) {
                MusicService.localDataBase.putString("current_skin_name", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the original visual identity. This does not change track data, playlists,
     * queue, preferences unrelated to look & feel, or the saved user skin list.
     */
    public static boolean resetToOriginalLook(Main context) {
        try {
            if (context == null || MusicService.localDataBase == null) {
                return false;
            }

            MusicService.localDataBase.putBoolean("adaptive_colors", false);
            MusicService.localDataBase.putInt("main_theme_color", 0);
            // The original primary colour comes from the att_color resource.
            int originalPrimary = ContextCompat.getColor(context, R.color.att_color);
            MusicService.localDataBase.putInt("primary_color", originalPrimary);
            // Bottom and widget colours are reset to 0, the same values given to Constants below.
            MusicService.localDataBase.putInt("bottom_primary_color", 0);
            MusicService.localDataBase.putInt("widget_primary_color", 0);
            MusicService.localDataBase.putString("background_image", "");
            MusicService.localDataBase.putString("current_skin_name", "");

            // If the default song image is the generated 432 skin thumbnail, clear only that
            // look-related image.
            String defaultImage = MusicService.localDataBase.getString("default_image");
            // Only the thumbnail that generateSkinThumb saves matches this suffix, so a default
            // image the user picked is kept.
            if (defaultImage != null && defaultImage.endsWith("432_default_image.jpg")) {
                MusicService.localDataBase.putString("default_image", "");
            }

            // The static colours are set to the values just stored, keeping memory and preferences
            // in step.
            Constants.primaryColor = originalPrimary;
            Constants.primaryBottomColor = 0;
            Constants.primaryWidgetColor = 0;

            // The widget and the music service are told to update before the activity is rebuilt.
            IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            context.recreate();

            return true;
        } catch (Exception e) {
            Log.e("SkinManager", "resetToOriginalLook failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies a skin live. When the dark/light mode changes or the skin has a background,
     * the activity is recreated; otherwise the gradient background, colors, widget, and menu
     * update in place.
     */
    public static void applySkin(final Main context, final Skin skin) {
        try {
            if (context == null || skin == null || MusicService.localDataBase == null) {
                return;
            }

            // Must run before main_theme_color is overwritten below. For example, stored 1 (light)
            // with skin.dark true gives false != true, so darkChanged is true.
            boolean darkChanged = (MusicService.localDataBase.getInt("main_theme_color") == 0) != skin.dark;
            // A whitespace-only background counts as none and does not force a recreate.
            boolean hasBackground = skin.background != null && skin.background.trim().length() > 0;

            // An explicit skin's background wins over adaptive tinting.
            MusicService.localDataBase.putBoolean("adaptive_colors", false);
            // Theme color: 0 = dark, 1 = light.
            MusicService.localDataBase.putInt("main_theme_color", skin.dark ? 0 : 1);
            MusicService.localDataBase.putInt("primary_color", skin.primary);
            MusicService.localDataBase.putInt("bottom_primary_color", skin.media);
            MusicService.localDataBase.putInt("widget_primary_color", skin.widget);
            // A null background is stored as an empty string.
            MusicService.localDataBase.putString("background_image", skin.background == null ? "" : skin.background);
            MusicService.localDataBase.putString("current_skin_name", skin.name);

            Constants.primaryColor = skin.primary;
            Constants.primaryBottomColor = skin.media;
            Constants.primaryWidgetColor = skin.widget;

            // Make the default song artwork match the skin: generate the skin-colored
            // thumbnail and save it as the default song image.
            try {
                // A failed thumbnail, including an Error such as OutOfMemoryError, leaves
                // default_image as it was and does not stop the apply.
                String thumb = generateSkinThumb(context, skin);
                if (thumb != null && thumb.trim().length() > 0) {
                    MusicService.localDataBase.putString("default_image", thumb);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // On this path the method returns before the in-place refresh, so the widget and
            // service updates below are not started here.
            if (darkChanged || hasBackground) {
                context.recreate();
                return;
            }

            // In-place refresh order: background, view colours, widget, service, then menu
            // colours.
            context.applyDefaultGradientBackground();
            context.setColors();
            IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());

            // A menu colour failure is caught alone, so it cannot undo the steps before it.
            try {
                if (context.menuView != null) {
                    context.menuView.initColors();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG, "applySkin failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates a stored image from the skin colors (gradient with a ring and "432" text)
     * and returns its saved path, or null on failure.
     */
    private static String generateSkinThumb(Context ctx, Skin s) {
        try {
            // Square 512px ARGB canvas; every size below is a fraction of this side.
            int sz = 512;
            Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            int c0 = s.primary;
            // The second gradient colour is media darkened 18% toward black. When media is 0,
            // primary darkened 42% is used instead, which keeps 58% of each channel (red 64
            // becomes about 37).
            int c1 = s.media != 0
                    ? ColorUtils.blendARGB(s.media, 0xFF000000, 0.18f)
                    : ColorUtils.blendARGB(s.primary, 0xFF000000, 0.42f);

            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            LinearGradient shader = new LinearGradient(
                    0, 0, sz, sz, c0, c1, Shader.TileMode.CLAMP);
            bg.setShader(shader);
            canvas.drawRect(0, 0, sz, sz, bg);

            Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
            glow.setStyle(Paint.Style.STROKE);
            // The ring stroke is about 10px wide (2% of 512) and its radius about 169px (33%), in
            // translucent white.
            glow.setStrokeWidth(sz * 0.02f);
            glow.setColor(0x33FFFFFF);
            canvas.drawCircle(sz / 2f, sz / 2f, sz * 0.33f, glow);

            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFFFFFFFF);
            text.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            text.setTextSize(sz * 0.27f);
            text.setTextAlign(Paint.Align.CENTER);
            text.setShadowLayer(sz * 0.02f, 0, sz * 0.012f, 0x55000000);
            Rect r = new Rect();
            text.getTextBounds("432", 0, 3, r);
            // The bounds' center Y is negative for text above the baseline, so subtracting it
            // centres "432" vertically.
            canvas.drawText("432", sz / 2f, (sz / 2f) - r.exactCenterY(), text);

            // The fixed file name is the suffix resetToOriginalLook checks for.
            return StorageHelper.saveLocalImageToStorage("432_default_image.jpg", bmp);
        } catch (Throwable e) {
            // Any Throwable gives null, and applySkin then skips saving default_image.
            e.printStackTrace();
            return null;
        }
    }
}
