/*
 * Stand-in for the SlidingLayer widget (com.wunderlist.slidinglayer.SlidingLayer): a FrameLayout
 * that slides in from the right edge to open and back out to close, telling its listener when a
 * move starts and when it is done. It starts closed.
 */
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the library's widget, this stub has no dragging by touch and no preview state, so it
 * never calls onShowPreview or onPreviewShowed, and it always slides in from the right edge.
 */
public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    private static final int SLIDE_MS = 300;

    private OnInteractListener listener;
    private boolean opened;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnimation) {
        if (opened) {
            return;
        }
        opened = true;
        if (listener != null) {
            listener.onOpen();
        }
        setVisibility(VISIBLE);
        slide(0, smoothAnimation, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    public void closeLayer(boolean smoothAnimation) {
        if (!opened) {
            return;
        }
        opened = false;
        if (listener != null) {
            listener.onClose();
        }
        slide(getWidth(), smoothAnimation, new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
    }

    private void slide(float toX, boolean smooth, Runnable done) {
        animate().cancel();
        if (smooth) {
            animate().translationX(toX).setDuration(SLIDE_MS).withEndAction(done);
        } else {
            setTranslationX(toX);
            done.run();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!opened) {
            setTranslationX(w);
        }
    }
}
