/*
 * Paints a faint light band that sweeps diagonally across the view, twice, with a pause between
 * the passes. The sweep runs the first time the view becomes visible while attached. onSizeChanged
 * builds a horizontal gradient sized from the view, start drives progress from 0 to 1 with a
 * ValueAnimator, and onDraw rotates and slides the gradient by that progress each frame. Hiding
 * the view stops the sweep, and played blocks replays until detach clears it. The view takes no
 * clicks, focus or accessibility, and only gets a size from an exact measure spec.
 */
package view.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class GoldShineView extends View {

    private static final long SWEEP_MS = 1100;
    private static final long PAUSE_MS = 1800;
    private static final long START_DELAY_MS = 600;
    private static final int PASSES = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    private ValueAnimator animator;
    private LinearGradient shader;

    /**
     * -1 means idle, and onDraw paints nothing.
     */
    private float progress = -1f;
    private boolean pausing;
    /**
     * Set when a sweep starts, so visibility changes do not replay it; cleared only on detach.
     */
    private boolean played;

    public GoldShineView(Context context) {
        super(context);
        init();
    }

    public GoldShineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content or unspecified sizes measure as 0, so the view needs an exact size to show.
        setMeasuredDimension(exactOrZero(widthMeasureSpec), exactOrZero(heightMeasureSpec));
    }

    private static int exactOrZero(int spec) {
        if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) {
            return MeasureSpec.getSize(spec);
        }
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The band is the larger of 1.2× the height and 18% of the width: at 300×40 that is
        // max(48, 54) = 54px.
        float band = Math.max(h * 1.2f, w * 0.18f);
        shader = new LinearGradient(
            0f,
            0f,
            band,
            0f,
            new int[] {0x00FFFFFF, 0x66FFF8E1, 0x00FFFFFF},
            new float[] {0f, 0.5f, 1f},
            Shader.TileMode.CLAMP
        );
        paint.setShader(shader);
    }

    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Starts only while attached and not yet played; any hide cancels a running sweep.
        if (isVisible && isAttachedToWindow() && !played) {
            start();
        } else if (!isVisible) {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        played = false;
        super.onDetachedFromWindow();
    }

    private void start() {
        stop();
        // With system animations off it returns before setting played, so a later visibility
        // change tries again.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        played = true;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWEEP_MS);
        animator.setStartDelay(START_DELAY_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // PASSES - 1 repeats give two sweeps in total.
        animator.setRepeatCount(PASSES - 1);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // Pauses between passes and hides the band with pausing; the delayed resume checks
                // that this animator is still current, so one stopped or replaced during the pause
                // stays stopped.
                animation.pause();
                pausing = true;
                invalidate();
                postDelayed(() -> {
                    if (animator == animation) {
                        pausing = false;
                        animation.resume();
                    }
                }, PAUSE_MS);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progress = -1f;
                invalidate();
            }
        });
        animator.start();
    }

    private void stop() {
        if (animator != null) {
            // The field is cleared first so a pending resume sees a mismatch, and listeners are
            // removed before cancel so onAnimationEnd does not fire.
            ValueAnimator running = animator;
            animator = null;
            running.removeAllUpdateListeners();
            running.removeAllListeners();
            running.cancel();
        }
        progress = -1f;
        pausing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 0f || pausing || shader == null) return;
        int w = getWidth();
        int h = getHeight();
        float band = Math.max(h * 1.2f, w * 0.18f);
        // Moves from -band to w + band so the band starts and ends fully outside the view: at w
        // 300 and band 54, it goes from -54 to 354.
        float travel = -band + (w + band * 2f) * progress;
        matrix.reset();
        // Tilts the gradient 20° around the band's center at mid-height, then slides it along x by
        // travel.
        matrix.setRotate(20f, band / 2f, h / 2f);
        matrix.postTranslate(travel, 0f);
        shader.setLocalMatrix(matrix);
        canvas.drawRect(0f, 0f, w, h, paint);
    }
}
