/*
 * Shows a card whose background is the light_gradient drawable tinted from the theme setting in
 * MusicService.localDataBase, which is created here if it is still null. The tint choice is the
 * reverse of CustomCardView's. A stored "main_theme_color" of 0 picks
 * R.color.lighten_screen_very_light, and any other value picks R.color.darken_screen_very_light.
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

public class ReverseColorCardView extends CardView {

    public ReverseColorCardView(@NonNull Context context) {
        super(context);
        setBackColor(context);
    }

    public ReverseColorCardView(@NonNull Context context,
                                @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackColor(context);
    }

    public ReverseColorCardView(@NonNull Context context,
                                @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackColor(context);
    }


    /**
     * Runs once from each constructor. The card color is made transparent and then the whole
     * background is replaced by the tinted drawable; later setting changes are not picked up.
     */
    private void setBackColor(Context context) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(context);
        Drawable backDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.light_gradient));
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            DrawableCompat.setTint(backDrawable, ContextCompat.getColor(getContext(), R.color.lighten_screen_very_light));
        } else {
            DrawableCompat.setTint(backDrawable, ContextCompat.getColor(getContext(), R.color.darken_screen_very_light));
        }
        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(backDrawable);
    }
}
