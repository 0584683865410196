package view.custom;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;

import com.countdownview.core.TimerConstants;
import com.pelvinix.music_pitcher.R;

import managers.data.TimeUtilities;

import view.containers.ExtraViewContainer;

/**
 * Sleep timer panel: the time is picked in 5-minute steps and counted down to zero, when the
 * listener is told. The countdown keeps running after the panel closes, and TimerConstants holds
 * the time left so a reopened panel resumes from it.
 */
public class CustomCountDownView extends PanelView {

    public interface OnCountDownListener {
        void onCountDownFinished();
    }

    private static final long STEP = 5 * 60 * 1000L;
    // One countdown for the whole app: start() replaces the one a closed panel left running.
    private static CountDownTimer timer;
    private OnCountDownListener listener;
    private long initialTime;
    private TextView timeText;
    private Button startButton;

    public CustomCountDownView(Context context, ExtraViewContainer extraViewContainer) {
        super(context, extraViewContainer, R.layout.view_count_down, R.string.panel_timer_header);
        timeText = findViewById(R.id.count_down_time);
        startButton = findViewById(R.id.count_down_start);
        findViewById(R.id.count_down_less).setOnClickListener(v -> addTime(-STEP));
        findViewById(R.id.count_down_more).setOnClickListener(v -> addTime(STEP));
        startButton.setOnClickListener(v -> {
            if (TimerConstants.isTimerRunning)
                stop();
            else if (initialTime > 0)
                start();
        });
    }

    public void setInitialTime(long ms) {
        initialTime = ms;
        timeText.setText(TimeUtilities.microSecondsToTimer(ms));
    }

    public void setListener(OnCountDownListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (timer != null)
            timer.cancel();
        TimerConstants.isTimerRunning = true;
        TimerConstants.currentMillis = initialTime;
        startButton.setText(R.string.panel_timer_stop);
        timer = new CountDownTimer(initialTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                TimerConstants.currentMillis = millisUntilFinished;
                timeText.setText(TimeUtilities.microSecondsToTimer(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                stop();
                if (listener != null)
                    listener.onCountDownFinished();
            }
        };
        timer.start();
    }

    private void stop() {
        if (timer != null)
            timer.cancel();
        timer = null;
        TimerConstants.isTimerRunning = false;
        TimerConstants.currentMillis = 0;
        startButton.setText(R.string.panel_timer_start);
        setInitialTime(0);
    }

    /**
     * Changes the picked time, or the time left while counting, which then goes on from the new
     * value (down to zero stops it).
     */
    private void addTime(long step) {
        long time = Math.max(0, (TimerConstants.isTimerRunning ? TimerConstants.currentMillis : initialTime) + step);
        setInitialTime(time);
        if (TimerConstants.isTimerRunning) {
            if (time > 0)
                start();
            else
                stop();
        }
    }
}
