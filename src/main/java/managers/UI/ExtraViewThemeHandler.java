/*
 * Colours views to match the app's theme. Headers take Constants.primaryColor as their background,
 * containers get a gradient tinted with it, and buttons take it as text or fill.
 * applyCompleteTheming paints the header and then walks the layout tree, giving each TextView a
 * light or dark colour chosen from the "main_theme_color" int in MusicService.localDataBase. Text
 * inside header views is skipped so it keeps its own colour against the primary background.
 * Colours are read at call time, so views themed earlier keep the old colour until they are themed
 * again.
 */
package managers.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import objects.Constants;

public class ExtraViewThemeHandler {
    /**
     * Either argument may be null, since both steps check for it and then do nothing.
     */
    public static void applyCompleteTheming(View mainLayout, View headerView) {
        applyHeaderTheming(headerView);
        applyTextTheming(mainLayout);
    }

    public static void applyContainerTheming(View mainView) {
        if (mainView != null) {
            try {
                // Any failure while loading or tinting the gradient is printed, and the view keeps
                // its previous background.
                Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(mainView.getContext(),
                        R.drawable.gradient));
                DrawableCompat.setTint(drawable, Constants.primaryColor);
                mainView.setBackground(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Buttons at the foot of a panel: the confirm button is filled with the primary colour and
     * labelled in a readable colour on it; cancel and neutral buttons take the primary colour as
     * their text. Any of them may be null.
     */
    public static void applyButtonGroupTheming(View cancelButton, View neutralButton, View confirmButton) {
        // Null entries, and views that are not TextViews, fail the instanceof test and are left
        // alone.
        for (View button : new View[]{cancelButton, neutralButton}) {
            if (button instanceof TextView) {
                ((TextView) button).setTextColor(Constants.primaryColor);
            }
        }
        if (confirmButton != null) {
            // The fill tint is applied even when the confirm view is not a TextView; only the
            // label colour needs one.
            ViewCompat.setBackgroundTintList(confirmButton, ColorStateList.valueOf(Constants.primaryColor));
            // The label is black when the colour's luminance exceeds 0.5, else white: yellow
            // 0xFFFFEB3B gives about 0.81 and black text, while indigo 0xFF3F51B5 gives about 0.10
            // and white text.
            if (confirmButton instanceof TextView) {
                ((TextView) confirmButton).setTextColor(
                        ColorUtils.calculateLuminance(Constants.primaryColor | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE);
            }
        }
    }

    public static void applyHeaderTheming(View header) {
        if (header != null) {
            header.setBackgroundColor(Constants.primaryColor);
        }
    }

    public static void applyTextTheming(View root) {
        if ( root == null )
            return;
        try {
            // An exception stops the walk partway, and the views already visited stay recoloured.
            applyTextRecursively(root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyTextRecursively(View view) {
        // Only ViewGroups are descended, so a TextView is a leaf here; header text returns before
        // any colour is set.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            if (isHeaderText(textView)) {
                return;
            }

            textView.setTextColor(getTextColorForCardType(view.getContext()));
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyTextRecursively(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Reads the stored value on every call: 0 gives the platform's light colour, any other value
     * the dark one, and no database also gives the dark one.
     */
    private static int getTextColorForCardType(Context context) {
        if( MusicService.localDataBase == null)
            return ContextCompat.getColor(context, android.R.color.background_dark);
        return MusicService.localDataBase.getInt("main_theme_color") == 0
                ? ContextCompat.getColor(context, android.R.color.background_light)
                : ContextCompat.getColor(context, android.R.color.background_dark);
    }

    /**
     * Inverse of the card colour while the database exists; without it this also returns the dark
     * colour, the same as the card lookup.
     */
    public static int getTextColorForReverseCard(Context context) {
        if( MusicService.localDataBase == null)
            return ContextCompat.getColor(context, android.R.color.background_dark);
        return MusicService.localDataBase.getInt("main_theme_color") == 0
                ? ContextCompat.getColor(context, android.R.color.background_dark)
                : ContextCompat.getColor(context, android.R.color.background_light);
    }

    /**
     * True for text with the title or close id itself, or for text that has a header container
     * among its ancestors.
     */
    private static boolean isHeaderText(TextView textView) {
        int id = textView.getId();
        return id == R.id.header_title ||
                id == R.id.close ||
                isInHeaderContainer(textView);
    }

    private static boolean isInHeaderContainer(View view) {
        View parent = (View) view.getParent();
        while (parent != null) {
            int parentId = parent.getId();
            if (parentId == R.id.header ||
                    parentId == R.id.search_title_container ||
                    parentId == R.id.folder_header) {
                return true;
            }

            // The climb ends when a parent is not a View, as at the top of the window's hierarchy,
            // so a tree with no header ids returns false.
            if (parent.getParent() instanceof View) {
                parent = (View) parent.getParent();
            } else {
                parent = null;
            }
        }
        return false;
    }
}
