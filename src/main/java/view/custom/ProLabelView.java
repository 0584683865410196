/*
 * Shows a small text badge inflated from view_pro_label, whose background is a dark or a light
 * half circle picked by the stored main_theme_color value. A boolean styleable attribute, or a
 * call to setSubscription, changes the label's text to "SUB".
 */
package view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

public class ProLabelView extends RelativeLayout {
    private String TAG = ProLabelView.class.getName();
    public TextView label;
    public View rootView;

    public ProLabelView(Context context) {
        super(context);
        init();
    }

    public ProLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        if (attrs != null) {
            try {
                // Index 0 of the ProLabelView styleable is read as a boolean that defaults to
                // false; the array is recycled before setSubscription runs.
                TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProLabelView);
                boolean isSub = a.getBoolean(0, false);

                a.recycle();
                if (isSub)
                    setSubscription();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ProLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (attrs != null) {
            // Same reading as the two-argument constructor but outside a try, so a failure here
            // escapes the constructor.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProLabelView);
            boolean isSub = a.getBoolean(0, false);

            a.recycle();
            if (isSub)
                setSubscription();
        }
    }

    public void init() {
        rootView = inflate(getContext(), R.layout.view_pro_label, this);
        label = (TextView) rootView.findViewById(R.id.text_pro);

        try {
            Drawable wrappedDrawable = null;
            // A stored value of 0 picks the dark half circle and any other value the light one; a
            // failed lookup leaves the layout's own background.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0)
                wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.half_dark_circle));
            else
                wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.half_light_circle));
            label.setBackground(wrappedDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void setSubscription() {
        // Overwrites whatever text the layout gave the label.
        label.setText("SUB");
    }

    /** A PRO badge made in code, for rows that add it to a slot. */
    public static ProLabelView makeProTag(Context context) {
        // Built with the one-argument constructor, so only the themed background is set and the
        // text stays as the layout has it.
        return new ProLabelView(context);
    }


}
