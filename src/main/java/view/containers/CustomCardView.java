/*
 * Builds rounded card views whose background is a tinted drawable rather than the CardView's own
 * fill. Each constructor applies a tint chosen from the theme setting in the shared
 * MusicService.localDataBase, and creates that shared database first if it is still null. The two
 * public methods later replace the background with a caller-chosen tint, on either a gradient or a
 * plain rounded shape.
 */
package view.containers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.data.database.LocalDataBase;

public class CustomCardView extends CardView {

    public CustomCardView(@NonNull Context context) {
        super(context);
        setBackColor(context);
    }

    public CustomCardView(@NonNull Context context,
                          @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackColor(context);
    }

    public CustomCardView(@NonNull Context context,
                          @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackColor(context);
    }


    /**
     * A stored "main_theme_color" of 0 tints the plain rounded shape with R.color.darken_screen,
     * and any other value uses R.color.lighten_gray_screen. It runs only during construction, so
     * the tint reflects the setting when the card is built and nothing here re-reads it later.
     */
    private void setBackColor(Context context) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());
        // DrawableCompat.wrap lets setTint work on older platform levels as well.
        Drawable backDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_no_padding));
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            DrawableCompat.setTint(backDrawable, ContextCompat.getColor(getContext(), R.color.darken_screen));
        } else {
            DrawableCompat.setTint(backDrawable, ContextCompat.getColor(getContext(), R.color.lighten_gray_screen));
        }
        // The card color is made transparent before setBackground replaces the background with the
        // tinted drawable.
        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(backDrawable);
    }

    /**
     * Swaps in the light_gradient drawable tinted with the given ARGB color. The theme setting is
     * not consulted here.
     */
    public void setBackColor(int color) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());
        Drawable backDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.light_gradient));
        DrawableCompat.setTint(backDrawable, color);
        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(backDrawable);
    }

    /**
     * Same as setBackColor(int), but on the plain rounded shape, so the result has the
     * constructor's shape with a custom color.
     */
    public void setPlainBackColor(int color) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());
        Drawable backDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_no_padding));
        DrawableCompat.setTint(backDrawable, color);
        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(backDrawable);
    }
}
