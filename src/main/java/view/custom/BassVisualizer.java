package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import managers.tv.TvSpectrum;

/**
 * Small spectrum bars for the row of the playing song. While resumed, every frame reads the FFT of
 * the current BASS channel and moves each bar toward the level of its band; while the channel is
 * not playing the bars fall back to zero.
 */
public class BassVisualizer extends View {

    // BASS_ChannelGetData flag for a 512-sample FFT, which returns 256 magnitudes.
    private static final int BASS_DATA_FFT512 = 0x80000001;
    private static final int BINS = 256;
    private static final int BARS = 5;
    private static final long FRAME_MS = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BARS];
    private final int[] edges = TvSpectrum.bandEdges(BARS, BINS, 1);
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(BINS * 4).order(ByteOrder.nativeOrder());
    private final float[] mags = new float[BINS];
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            readSpectrum();
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public BassVisualizer(Context context) {
        this(context, null);
    }

    public BassVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Starts the frame loop; the argument also redraws at once.
     */
    public void resume(boolean redraw) {
        if (!running) {
            running = true;
            post(frame);
        }
        if (redraw) invalidate();
    }

    /**
     * Stops the frame loop; with reset the bars drop to zero.
     */
    public void pause(boolean reset) {
        running = false;
        removeCallbacks(frame);
        if (reset) {
            Arrays.fill(levels, 0f);
            invalidate();
        }
    }

    private void readSpectrum() {
        boolean playing = false;
        try {
            int channel = AudioPlayer432.getChannel();
            if (channel != 0 && BASS.BASS_ChannelIsActive(channel) == BASS.BASS_ACTIVE_PLAYING) {
                buffer.clear();
                playing = BASS.BASS_ChannelGetData(channel, buffer, BASS_DATA_FFT512) > 0;
                if (playing) {
                    buffer.rewind();
                    buffer.asFloatBuffer().get(mags);
                }
            }
        } catch (Exception e) {
            playing = false;
        }
        for (int i = 0; i < BARS; i++) {
            float target = playing ? TvSpectrum.level(mags, edges[i], edges[i + 1]) : 0f;
            levels[i] = TvSpectrum.smooth(levels[i], target);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(frame);
        if (running) post(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) BARS;
        float gap = slot * 0.25f;
        int h = getHeight();
        for (int i = 0; i < BARS; i++) {
            // A bar never shrinks below a tenth of the height, so a silent row still shows it.
            float barHeight = h * Math.max(0.1f, levels[i]);
            canvas.drawRect(i * slot + gap / 2, h - barHeight, (i + 1) * slot - gap / 2, h, paint);
        }
    }
}
