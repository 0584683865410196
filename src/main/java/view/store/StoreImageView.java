/*
 * A rounded image view that sets its height from the width the layout gives it and a settable
 * aspect ratio. Constructors all apply the corner radius from resources, and setCornerRadius can
 * replace it later.
 */
package view.store;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvinix.music_pitcher.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * A rounded image whose width comes from the layout and whose height follows
 * the aspect ratio set on it.
 */
public class StoreImageView extends ShapeableImageView {

    /**
     * Width divided by height; 1 gives a square.
     */
    private float aspect = 1f;

    public StoreImageView(Context context) {
        super(context);
        init();
    }

    public StoreImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StoreImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float radius = getResources().getDimension(R.dimen.store_image_radius);
        setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCornerSizes(radius).build());
    }

    /** Width / height of the window the layout measured. */
    public void setAspect(float aspect) {
        // Non-positive and unchanged ratios are ignored, so a repeated bind does not request a
        // layout.
        if (aspect > 0 && aspect != this.aspect) {
            this.aspect = aspect;
            requestLayout();
        }
    }

    public void setCornerRadius(float px) {
        setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCornerSizes(px).build());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 300 at aspect 1.5 measures 300x200. With an unspecified or zero width the
        // normal measurement is used.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            setMeasuredDimension(width, Math.round(width / aspect));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
