package view.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.R;

import managers.UI.Design;

import objects.DesignPalette;
import objects.RadioSections;

/**
 * Bottom navigation de Radio — tres destinos
 * (0 Descubrir / 1 Buscar / 2 Biblioteca, ver {@link RadioSections}).
 * Cada pestaña lleva icono (relleno cuando activa) + etiqueta.
 */
public class RadioBottomNav extends LinearLayout {

    /** Alto de referencia de la barra. */
    public static final int HEIGHT_DP = 68;

    public interface Listener {
        void onSection(int section);
    }

    /**
     * SECTIONS, LABELS, ICONS and ICONS_ON are read together by index 0 to 2 and must keep the
     * same order and length.
     */
    private static final int[] SECTIONS = {0, 1, 2};
    // Etiquetas: Descubrir / Buscar / Biblioteca.
    private static final int[] LABELS = {
            R.string.ds_nav_discover, R.string.ds_nav_search, R.string.ds_nav_library};
    private static final int[] ICONS = {
            R.drawable.ms_explore, R.drawable.ms_search, R.drawable.ms_library_music};
    /**
     * Search has no filled variant, so its active icon is the same drawable as its normal one.
     */
    private static final int[] ICONS_ON = {
            R.drawable.ms_explore_fill, R.drawable.ms_search, R.drawable.ms_library_music_fill};

    /**
     * Filled in the constructor before its final applyDesign call, which reads them.
     */
    private final ImageView[] icons = new ImageView[3];
    private final TextView[] labels = new TextView[3];
    private int selected = 0;
    private Listener listener;

    public RadioBottomNav(Context context) {
        this(context, null);
    }

    public RadioBottomNav(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true); // no dejar pasar toques a la lista inferior

        for (int i = 0; i < 3; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);

            ImageView icon = new ImageView(context);
            // Control fijo de 64×32dp; la píldora de fondo se pone en applyDesign.
            icon.setPadding(Design.dpi(context, 20), Design.dpi(context, 4),
                    Design.dpi(context, 20), Design.dpi(context, 4));
            // Icono decorativo: la etiqueta de texto ya describe el destino, así que
            // se oculta del lector.
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(icon, new LayoutParams(Design.dpi(context, 64), Design.dpi(context, 32)));

            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Design.dpi(context, 4);
            item.addView(label, lp);

            // Describir el destino para el lector (el icono es decorativo y va oculto).
            item.setContentDescription(context.getString(LABELS[i]));
            final int section = SECTIONS[i];
            item.setOnClickListener(v -> {
                // Háptica al cambiar de destino.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                select(section, true);
            });
            // Zero width with weight 1 gives the three tabs equal widths.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

            icons[i] = icon;
            labels[i] = label;
        }
        applyDesign();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Mientras está desplazada (no asentada) no acepta toques.
        if (getTranslationY() > 0.5f) return false;
        return super.dispatchTouchEvent(ev);
    }

    /** Desplazamiento que deja a la barra fuera de pantalla, incluyendo el
     *  padding bottom del contenedor padre. */
    public float hiddenOffset() {
        // Example: a height of 180 px and a parent bottom padding of 40 px give 220 px. A parent
        // that is not a View adds 0.
        int padBottom = getParent() instanceof View ? ((View) getParent()).getPaddingBottom() : 0;
        return getHeight() + padBottom;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSelected() {
        return selected;
    }

    /** Selecciona un destino ({@link RadioSections}); notifica al listener si procede. */
    public void select(int section, boolean notify) {
        // The section is sanitized before it is stored. Passing notify false only redraws and does
        // not call the listener.
        selected = RadioSections.sanitize(section);
        applyDesign();
        if (notify && listener != null) listener.onSection(selected);
    }

    /** (Re)aplica color según paleta: icono relleno + pill cuando activo, fg2 si no. */
    public void applyDesign() {
        try {
            DesignPalette p = Design.palette();
            // The color layer is drawn first and the hairline on top of it.
            setBackground(new LayerDrawable(new Drawable[]{
                    new ColorDrawable(p.nav), hairline(p.line)}));
            for (int i = 0; i < 3; i++) {
                boolean on = SECTIONS[i] == selected;
                Drawable icon = ContextCompat.getDrawable(getContext(), on ? ICONS_ON[i] : ICONS[i]);
                if (icon != null) {
                    // mutate keeps this tint from changing other users of the same drawable.
                    icon = icon.mutate();
                    icon.setTint(on ? p.fg : p.fg2);
                }
                icons[i].setImageDrawable(icon);
                // Píldora del color de acento; su alto lo fija el contenedor fijo de 32dp.
                icons[i].setBackground(on ? Design.pill(getContext(),
                        DesignPalette.alpha(p.primary, 0.30f)) : null);
                labels[i].setTextColor(on ? p.fg : p.fg2);
                labels[i].setTypeface(on ? Design.bold() : Design.medium());
                ((View) icons[i].getParent()).setSelected(on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Línea superior 1px (border-top) color p.line. */
    private Drawable hairline(int color) {
        GradientDrawable line = new GradientDrawable();
        line.setColor(color);
        LayerDrawable layered = new LayerDrawable(new Drawable[]{
                new InsetDrawable(line, 0, 0, 0, 0)});
        // At least 1 px high, even if 1dp rounds down to 0. Top gravity places it as a top border.
        layered.setLayerHeight(0, Math.max(1, Design.dpi(getContext(), 1)));
        layered.setLayerGravity(0, Gravity.TOP);
        return layered;
    }
}
