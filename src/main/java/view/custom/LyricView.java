package view.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import objects.Constants;

/**
 * Synced lyrics: parses LRC text ("[mm:ss.xx]line", several stamps a line allowed, tag lines
 * such as [ar:...] skipped) and keeps the line for the current time centred and highlighted.
 * While the loop runs it follows the player's position every 100 ms.
 */
public class LyricView extends View {
    private static final Pattern STAMP = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    private static final String TAG_STAMP = "\\[[A-Za-z#]+:[^\\]]*\\]";
    private static final int VISIBLE_LINES = 7;
    private final List<Long> times = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator scroller;
    // The highlighted line (-1 before the first stamp) and the line drawn at the centre, which
    // glides towards it.
    private int current = -1;
    private float offset;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (paused || MusicService.player == null)
                return;
            setCurrentTimeMillis(MusicService.player.getPlayedDuration());
            if (MusicService.player.isPlayerPlaying())
                postDelayed(this, 100);
        }
    };

    public LyricView(Context context) {
        super(context);
        init();
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float size = 16 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(Color.GRAY);
        highlight.setTextAlign(Paint.Align.CENTER);
        highlight.setTextSize(size * 1.15f);
        highlight.setFakeBoldText(true);
    }

    /**
     * A stamp's line is the text up to the next stamp or line end, so a line with several stamps
     * shows at each of them, and LRC that a lyrics site joined into one line still splits into its
     * lines. Tags such as [ar:...] are dropped. The view then follows the player.
     */
    public void loadLyrics(String lrc) {
        times.clear();
        lines.clear();
        if (lrc != null) {
            Matcher matcher = STAMP.matcher(lrc);
            List<Long> stamps = new ArrayList<>();
            int end = -1;
            boolean found;
            do {
                found = matcher.find();
                if (end >= 0) {
                    String raw = lrc.substring(end, found ? matcher.start() : lrc.length());
                    String text = raw.replaceAll(TAG_STAMP, "").trim();
                    if (!found || !text.isEmpty() || raw.contains("\n")) {
                        for (long time : stamps) {
                            int index = 0;
                            while (index < times.size() && times.get(index) <= time)
                                index++;
                            times.add(index, time);
                            lines.add(index, text);
                        }
                        stamps.clear();
                    }
                }
                if (found) {
                    String fraction = matcher.group(3) == null ? "0" : matcher.group(3);
                    stamps.add(Long.parseLong(matcher.group(1)) * 60000 + Long.parseLong(matcher.group(2)) * 1000
                            + Math.round(Double.parseDouble("0." + fraction) * 1000));
                    end = matcher.end();
                }
            } while (found);
        }
        reset();
        startLyricLoop();
    }

    public void setText(String text) {
        loadLyrics(text);
    }

    public void setCurrentTimeMillis(long time) {
        int line = -1;
        while (line + 1 < times.size() && times.get(line + 1) <= time)
            line++;
        if (line == current)
            return;
        current = line;
        setContentDescription(line >= 0 ? lines.get(line) : null);
        if (scroller != null)
            scroller.cancel();
        scroller = ValueAnimator.ofFloat(offset, Math.max(line, 0));
        scroller.setDuration(300);
        scroller.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            invalidate();
        });
        scroller.start();
    }

    /**
     * A seek: the line for the new time is shown at once, without the glide.
     */
    public void forceScrollToTime(long time) {
        setCurrentTimeMillis(time);
        if (scroller != null)
            scroller.end();
    }

    public void startLyricLoop() {
        removeCallbacks(tick);
        post(tick);
    }

    public void pauseLyricLoop() {
        removeCallbacks(tick);
        if (scroller != null)
            scroller.end();
    }

    public void stopLyricLoop() {
        pauseLyricLoop();
        paused = false;
    }

    public void pause() {
        paused = true;
        pauseLyricLoop();
    }

    public void resume() {
        paused = false;
        startLyricLoop();
    }

    public void reset() {
        pauseLyricLoop();
        current = -1;
        offset = 0;
        setContentDescription(null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (paint.getFontSpacing() * 1.8f * VISIBLE_LINES);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        highlight.setColor(Constants.primaryColor | 0xFF000000);
        float lineHeight = paint.getFontSpacing() * 1.8f;
        float centerX = getWidth() / 2f;
        for (int i = 0; i < lines.size(); i++) {
            float y = getHeight() / 2f + (i - offset) * lineHeight;
            if (y < -lineHeight || y > getHeight() + lineHeight)
                continue;
            Paint linePaint = i == current ? highlight : paint;
            // Lines wider than the view are shrunk to fit rather than cut.
            float scale = Math.min(1f, (getWidth() - getPaddingLeft() - getPaddingRight()) / Math.max(1f, linePaint.measureText(lines.get(i))));
            canvas.save();
            canvas.scale(scale, scale, centerX, y);
            canvas.drawText(lines.get(i), centerX, y, linePaint);
            canvas.restore();
        }
    }
}
