/*
 * Builds the theme part of a menu: a theme row, two image thumbnails, an adaptive-colours row and
 * three colour rows, added in that order. The rows mirror values in MusicService.localDataBase and
 * the shared colour fields of Constants. Most clicks hand the work to AlertHelper dialogs, which
 * are passed the row views they concern. The adaptive toggle is the one edit done here. It flips
 * the stored flag and dims the main and bottom colour rows. Then it either recolours from the
 * current song or restores the stored default colours and asks Main to apply them. updateState
 * rereads all of this into the rows kept in fields and skips rows not yet built.
 */
package view.custom.menu.sections;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.lang.ref.WeakReference;

import managers.UI.AlertHelper;

import objects.Constants;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class ThemeMenuSection extends BaseMenuSection {

    private static final String TAG = "ThemeMenuSection";

    /**
     * Views kept after creation so that updateState and the toggle can change them later. They
     * stay null until createSectionContent runs, which is why every update helper checks them
     * first.
     */
    private TextView themeText;
    private ImageView themeImage;
    private ImageView backImageThumb;
    private ImageView defaultImageThumb;
    private TextView adaptiveColorText;
    private ImageView colorImage;
    private ImageView bottomColorImage;
    private ImageView widgetColorImage;
    private LinearLayout themeContainer;
    private LinearLayout backImageContainer;
    private LinearLayout defaultImageContainer;
    private LinearLayout adaptiveColorContainer;
    private LinearLayout colorContainer;
    private LinearLayout bottomColorContainer;
    private LinearLayout widgetColorContainer;
    private ProLabelView adaptiveProLabel;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.THEME;
    }

    @Override
    public int getTitleResId() {
        return R.string.theme_menu_header;
    }

    /**
     * Order matters at the end: updateAdaptiveColorsState sets the alpha of the colour rows, and
     * updateColorStates then tints the colour circles from Constants.
     */
    @Override
    public void updateState() {
        updateThemeState();
        updateBackgroundImageThumb();
        updateDefaultImageThumb();
        updateAdaptiveColorsState();
        updateColorStates();
    }

    /**
     * The order of these calls fixes the order of the rows in the menu.
     */
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Theme switch
        createThemeToggle(inflater, container);

        // Background image
        createBackgroundImageSelector(inflater, container);

        // Default image
        createDefaultImageSelector(inflater, container);

        // Adaptive colors toggle
        createAdaptiveColorsToggle(inflater, container);

        // Color pickers
        createColorPickers(inflater, container);
    }

    private void createThemeToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        // The root of each inflated row is cast to LinearLayout here and in the rows below, so
        // these layouts must keep a LinearLayout root.
        themeContainer = (LinearLayout) item;
        themeImage = item.findViewById(R.id.menu_image);
        themeText = item.findViewById(R.id.menu_text);
        TextView themeTip = item.findViewById(R.id.menu_tip);
        themeTip.setText(getStringByVersion(R.string.switch_to_theme_tip));

        // Runs after themeText and themeImage are assigned, because updateThemeState does nothing
        // while either is null.
        updateThemeState();
        themeContainer.setOnClickListener(v -> {
            // context is cast to Main, so this row only works when the menu is hosted by Main. The
            // label view is passed along so the dialog can be given it.
            AlertHelper.changeThemeQuestion(new WeakReference<>((Main) context), themeText);
        });

        container.addView(item);
    }

    private void createBackgroundImageSelector(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_thumb, container, false);
        backImageContainer = (LinearLayout) item;
        backImageThumb = item.findViewById(R.id.menu_thumb);
        TextView backImageText = item.findViewById(R.id.menu_text);
        TextView backImageTip = item.findViewById(R.id.menu_tip);

        backImageText.setText(getStringByVersion(R.string.select_background));
        backImageTip.setText(getStringByVersion(R.string.select_background_tip));

        // The thumbnail is filled at creation so the row never appears empty before the first
        // updateState.
        updateBackgroundImageThumb();
        backImageContainer.setOnClickListener(v -> {
            AlertHelper.changeBackgroundImageQuestion(context, backImageThumb);
        });

        container.addView(item);
    }

    private void createDefaultImageSelector(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_thumb, container, false);
        defaultImageContainer = (LinearLayout) item;
        defaultImageThumb = item.findViewById(R.id.menu_thumb);
        TextView defaultImageText = item.findViewById(R.id.menu_text);
        TextView defaultImageTip = item.findViewById(R.id.menu_tip);

        defaultImageText.setText(getStringByVersion(R.string.select_thumb));
        defaultImageTip.setText(getStringByVersion(R.string.select_thumb_tip));

        updateDefaultImageThumb();
        defaultImageContainer.setOnClickListener(v -> {
            // Like the theme row, this one casts context to Main and wraps it in a WeakReference
            // before passing it on.
            AlertHelper.changeDefaultImageQuestion(new WeakReference<>((Main) context), defaultImageThumb);
        });

        container.addView(item);
    }

    private void createAdaptiveColorsToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        adaptiveColorContainer = (LinearLayout) item;
        ImageView adaptiveImage = item.findViewById(R.id.menu_image);
        adaptiveColorText = item.findViewById(R.id.menu_text);
        TextView adaptiveTip = item.findViewById(R.id.menu_tip);
        adaptiveProLabel = item.findViewById(R.id.menu_pro_label);

        adaptiveImage.setImageResource(R.drawable.adaptive_color);
        adaptiveTip.setText(getStringByVersion(R.string.adaptive_color_tip));

        // Sets the label, the pro label and the colour-row alpha. The colour rows are created
        // after this call, so the dimming done here reaches them only through a later updateState
        // or toggle.
        updateAdaptiveColorsState();
        adaptiveColorContainer.setOnClickListener(v -> {
            if (false) {
                if (extraViewContainer != null) {
                    extraViewContainer.initSubscriptionView();
                }
            } else {
                toggleAdaptiveColors();
            }
        });

        container.addView(item);
    }

    /**
     * Main, bottom and widget pickers are added in that order below the adaptive row.
     */
    private void createColorPickers(LayoutInflater inflater, LinearLayout container) {
        createMainColorPicker(inflater, container);
        createBottomColorPicker(inflater, container);
        createWidgetColorPicker(inflater, container);
    }

    private void createMainColorPicker(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        colorContainer = (LinearLayout) item;
        colorImage = item.findViewById(R.id.menu_image);
        TextView colorText = item.findViewById(R.id.menu_text);
        TextView colorTip = item.findViewById(R.id.menu_tip);

        // Each of the three colour rows starts as the same dark circle, which updateColorStates
        // then tints with the chosen colour.
        colorImage.setImageResource(R.drawable.dark_circle);
        colorText.setText(getStringByVersion(R.string.select_color));
        colorTip.setText(getStringByVersion(R.string.select_color_tip));

        colorContainer.setOnClickListener(v -> {
            // While adaptive_colors is true the colours follow the song, so a click on this row is
            // ignored.
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                AlertHelper.showColorPicker(context);
            }
        });

        container.addView(item);
    }

    private void createBottomColorPicker(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        bottomColorContainer = (LinearLayout) item;
        bottomColorImage = item.findViewById(R.id.menu_image);
        TextView bottomColorText = item.findViewById(R.id.menu_text);
        TextView bottomColorTip = item.findViewById(R.id.menu_tip);

        bottomColorImage.setImageResource(R.drawable.dark_circle);
        bottomColorText.setText(getStringByVersion(R.string.select_bottom_color));
        bottomColorTip.setText(getStringByVersion(R.string.select_bottom_color_tip));

        bottomColorContainer.setOnClickListener(v -> {
            // Ignored while adaptive colours are on, like the main row; this row is also dimmed in
            // that state.
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                AlertHelper.showBottomColorPicker(context, bottomColorImage);
            }
        });

        container.addView(item);
    }

    private void createWidgetColorPicker(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        widgetColorContainer = (LinearLayout) item;
        widgetColorImage = item.findViewById(R.id.menu_image);
        TextView widgetColorText = item.findViewById(R.id.menu_text);
        TextView widgetColorTip = item.findViewById(R.id.menu_tip);

        widgetColorImage.setImageResource(R.drawable.dark_circle);
        widgetColorText.setText(getStringByVersion(R.string.select_widget_color));
        widgetColorTip.setText(getStringByVersion(R.string.select_widget_color_tip));

        widgetColorContainer.setOnClickListener(v -> {
            // Also ignored while adaptive colours are on, although updateColorPickerAlpha never
            // dims this row.
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                AlertHelper.showWidgetColorPicker(context, widgetColorImage);
            }
        });

        container.addView(item);
    }

    private void toggleAdaptiveColors() {
        try {
            // The branch below tests the old value, so false means adaptive colours have just been
            // turned on.
            boolean isAdaptiveColors = MusicService.localDataBase.getBoolean("adaptive_colors");
            MusicService.localDataBase.putBoolean("adaptive_colors", !isAdaptiveColors);

            if (!isAdaptiveColors) {
                adaptiveColorText.setText(getStringByVersion(R.string.adaptive_color_on));
                // Dims the manual colour rows, then has Main recolour the layout from the current
                // song.
                updateColorPickerAlpha(true);
                ((Main) context).decideLayoutColorsAccordingToSong();
            } else {
                adaptiveColorText.setText(getStringByVersion(R.string.adaptive_color_off));
                // Turning adaptive colours off restores the stored defaults into Constants. The
                // primary colour is read through the getInt overload that takes context. The
                // bottom and widget colours are each read in their own try, so a failed read
                // becomes 0 instead of stopping the restore.
                updateColorPickerAlpha(false);

                // Set primary color back to Default.
                Constants.primaryColor = MusicService.localDataBase.getInt(context, "primary_color");

                // Set bottom color back to Default.
                try {
                    Log.d(TAG, "Default Bottom Color: " + MusicService.localDataBase.getInt("bottom_primary_color"));
                    Constants.primaryBottomColor = MusicService.localDataBase.getInt("bottom_primary_color");
                } catch (Exception e) {
                    e.printStackTrace();
                    // 0 is the value updateColorStates treats as unset: the bottom circle then
                    // takes primaryColor and the widget circle the platform dark background.
                    Constants.primaryBottomColor = 0;
                }

                // Set widget color back to Default.
                try {
                    Log.d(TAG, "Default Widget Color: " + MusicService.localDataBase.getInt("widget_primary_color"));
                    Constants.primaryWidgetColor = MusicService.localDataBase.getInt("widget_primary_color");
                } catch (Exception e) {
                    e.printStackTrace();
                    Constants.primaryWidgetColor = 0;
                }

                ((Main) context).setColors();
            }
            // Tints the circles from the Constants values just written, in both branches.
            updateColorStates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateThemeState() {
        if (themeText != null && themeImage != null) {
            // 0 means the dark theme is in use, so the row offers the light theme and shows a
            // light swatch. Any other value offers the dark theme.
            int currentTheme = MusicService.localDataBase.getInt("main_theme_color");
            if (currentTheme == 0) {
                themeText.setText(getStringByVersion(R.string.switch_to_light_theme));
                themeImage.setImageResource(android.R.color.background_light);
            } else {
                themeText.setText(getStringByVersion(R.string.switch_to_dark_theme));
                themeImage.setImageResource(android.R.color.background_dark);
            }
        }
    }

    private void updateBackgroundImageThumb() {
        if (backImageThumb != null) {
            try {
                String backgroundImage = MusicService.localDataBase.getString("background_image");
                // A null or empty path shows the gallery icon, and a failed load falls back to the
                // same icon through error().
                if (backgroundImage != null && !backgroundImage.isEmpty()) {
                    // The time-based signature gives every load a new cache key. A new image saved
                    // under the same path is therefore fetched again instead of being reused from
                    // Glide's cache.
                    Glide.with(context).load(backgroundImage)
                            .error(android.R.drawable.ic_menu_gallery)
                            .signature(new ObjectKey(System.currentTimeMillis()))
                            .into(backImageThumb);
                } else {
                    backImageThumb.setImageResource(android.R.drawable.ic_menu_gallery);
                }
            } catch (Exception e) {
                e.printStackTrace();
                backImageThumb.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        }
    }

    private void updateDefaultImageThumb() {
        if (defaultImageThumb != null) {
            try {
                String defaultImage = MusicService.localDataBase.getString("default_image");
                // Same loading scheme as the background thumbnail, with the app icon as both the
                // empty and the error fallback.
                if (defaultImage != null && !defaultImage.isEmpty()) {
                    Glide.with(context).load(defaultImage)
                            .error(R.mipmap.player_icon_small_color)
                            .signature(new ObjectKey(System.currentTimeMillis()))
                            .into(defaultImageThumb);
                } else {
                    defaultImageThumb.setImageResource(R.mipmap.player_icon_small_color);
                }
            } catch (Exception e) {
                e.printStackTrace();
                defaultImageThumb.setImageResource(R.mipmap.player_icon_small_color);
            }
        }
    }

    private void updateAdaptiveColorsState() {
        if (adaptiveColorText != null) {
            // Despite its name, this holds the adaptive_colors flag; it drives both the label and
            // the row dimming below.
            boolean otherColorsEnabled = MusicService.localDataBase.getBoolean("adaptive_colors");

            if (otherColorsEnabled) {
                adaptiveColorText.setText(getStringByVersion(R.string.adaptive_color_on));
            } else {
                adaptiveColorText.setText(getStringByVersion(R.string.adaptive_color_off));
            }

            if (adaptiveProLabel != null) {
                if (false) {
                    adaptiveProLabel.setVisibility(View.VISIBLE);
                } else {
                    adaptiveProLabel.setVisibility(View.GONE);
                }
            }

            updateColorPickerAlpha(otherColorsEnabled);
        }
    }

    /**
     * true gives an alpha of 0.5 and false gives 1.0. Only the main and bottom rows change; the
     * widget row keeps its own alpha.
     */
    private void updateColorPickerAlpha(boolean adaptive) {
        float alpha = adaptive ? 0.5f : 1.0f;
        if (colorContainer != null)
            colorContainer.setAlpha(alpha);
        if (bottomColorContainer != null)
            bottomColorContainer.setAlpha(alpha);
    }

    private void updateColorStates() {
        try {
            // A primaryColor of 0 leaves the main circle untinted.
            if (colorImage != null && Constants.primaryColor != 0) {
                colorImage.setColorFilter(Constants.primaryColor);
            }
            if (bottomColorImage != null) {
                if (Constants.primaryBottomColor != 0) {
                    bottomColorImage.setColorFilter(Constants.primaryBottomColor);
                } else {
                    // When no bottom colour is set, the bottom circle follows the primary colour.
                    bottomColorImage.setColorFilter(Constants.primaryColor);
                }
            }
            if (widgetColorImage != null) {
                if (Constants.primaryWidgetColor != 0) {
                    widgetColorImage.setColorFilter(Constants.primaryWidgetColor);
                } else {
                    // When no widget colour is set, the widget circle shows the platform dark
                    // background instead of the primary colour.
                    widgetColorImage.setColorFilter(ContextCompat.getColor(context, android.R.color.background_dark));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
