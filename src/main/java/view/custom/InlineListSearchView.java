package view.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import objects.Constants;

/**
 * In-list search bar that filters the list it is placed in.
 *
 * The widget is a single CardView-style row. It exposes:
 *   - visibility toggle ({@link #open}/{@link #close}/{@link #toggle})
 *   - debounced query callback ({@link #setOnQueryChangedListener})
 *   - show/hide callback ({@link #setOnVisibilityChangedListener})
 *   - theme refresh ({@link #applyTheme()})
 */
public class InlineListSearchView extends FrameLayout {

    /** Debounce window for query callbacks. */
    private static final long DEBOUNCE_MS = 150L;

    /**
     * Receives the filter text; the empty string always means no filter.
     */
    public interface OnQueryChangedListener {
        /**
         * Called with the new query after the debounce window, or right
         * away on submit, clear or close. The host should treat the
         * empty string as "clear filter".
         */
        void onQueryChanged(String query);
    }

    public interface OnVisibilityChangedListener {
        /** @param visible true when the bar is now on screen. */
        void onVisibilityChanged(boolean visible);
    }

    private CardView card;
    private EditText input;
    private ImageView searchIcon;
    private ImageView clear;
    private TextView count;

    @Nullable private OnQueryChangedListener queryChangedListener;
    @Nullable private OnVisibilityChangedListener visibilityChangedListener;

    /**
     * Bound to the main looper so the debounced emit runs on the UI thread, where the EditText may
     * be read.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    private final Runnable emitRunnable = new Runnable() {
        @Override public void run() {
            // Only emit when the query differs from what the host last
            // received, otherwise the list would reload spuriously.
            String q = getQuery();
            // lastEmitted is the dedupe key, so any path that changes the text silently must also
            // set it, or the next emit is dropped or repeated.
            if (q.equals(lastEmitted)) return;
            lastEmitted = q;
            if (queryChangedListener != null) {
                try {
                    // A throwing host is logged and swallowed so typing never crashes the view;
                    // lastEmitted is already updated, so the same query is not retried.
                    queryChangedListener.onQueryChanged(q);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Starts empty to match the empty field, so a first emit of "" is skipped.
     */
    private String lastEmitted = "";
    /**
     * Set only around programmatic setText calls so the TextWatcher neither reschedules an emit
     * nor touches the clear icon.
     */
    private boolean suppressEvents = false;
    /**
     * When {@code true}, the bar is a permanent pinned header:
     * the close path runs the search reset (clear text, hide the
     * keyboard, emit empty query) but never sets
     * {@code View.GONE}. The clear icon still clears the search
     * when there's text in the field.
     */
    private boolean alwaysOpen = false;

    public InlineListSearchView(Context context) { super(context); init(); }
    public InlineListSearchView(Context context, @Nullable AttributeSet attrs) { super(context, attrs); init(); }
    public InlineListSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_inline_list_search, this, true);
        card = (CardView) findViewById(R.id.inline_search_card);
        input = (EditText) findViewById(R.id.inline_search_input);
        searchIcon = (ImageView) findViewById(R.id.inline_search_icon);
        clear = (ImageView) findViewById(R.id.inline_search_clear);
        count = (TextView) findViewById(R.id.inline_search_count);

        // Runs after all findViewById calls so every view it tints is already bound.
        applyTheme();

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Programmatic edits return here; their callers handle clear-icon state and
                // lastEmitted themselves.
                if (suppressEvents) return;
                updateClearVisibility();
                // Each keystroke restarts the 150 ms timer, so only the text present 150 ms after
                // the last keystroke is emitted.
                scheduleEmit();
            }
        });

        // The search action emits any pending query synchronously
        // instead of waiting for the debounce timer.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Runs the emit now; if the text matches lastEmitted, no callback fires.
                flushPending();
                hideKeyboard();
                return true;
            }
            return false;
        });

        clear.setOnClickListener(v -> {
            // First tap with text clears the text; a tap on the empty field closes the bar unless
            // it is pinned.
            if (!TextUtils.isEmpty(input.getText())) {
                input.setText("");
                // clear the filter right away instead of waiting for
                // the debounce timer
                flushPending();
            } else if (!alwaysOpen) {
                // empty field + collapse-on-tap mode → close the bar
                close();
            }
        });
    }

    /** Toggle to permanent visible-only behaviour — see
     *  {@link #alwaysOpen}. Calling {@code close()} after this
     *  setter still resets state but never toggles visibility. */
    public void setAlwaysOpen(boolean value) {
        alwaysOpen = value;
        // Turning pinning off leaves the bar visible; it hides only on the next close().
        if (value) setVisibility(VISIBLE);
    }

    /**
     * (Re)apply the active theme palette.
     */
    public void applyTheme() {
        try {
            // Theme value 0 is the light palette; with no database the dark palette is used.
            boolean isLight = MusicService.localDataBase != null
                    && MusicService.localDataBase.getInt("main_theme_color") == 0;
            int cardColor = isLight
                    ? ContextCompat.getColor(getContext(), R.color.gray)
                    : ContextCompat.getColor(getContext(), R.color.lighten_screen_light);
            int textColor = ContextCompat.getColor(getContext(),
                    isLight ? android.R.color.background_light : android.R.color.background_dark);
            int hintColor = isLight
                    ? ContextCompat.getColor(getContext(), R.color.lighten_screen_light)
                    : ContextCompat.getColor(getContext(), R.color.darken_screen_light);

            if (card != null) card.setCardBackgroundColor(cardColor);
            // The search icon follows the app-wide primary color, not the light/dark palette.
            if (searchIcon != null) searchIcon.setColorFilter(Constants.primaryColor);
            if (clear != null) clear.setColorFilter(textColor);
            if (input != null) {
                input.setTextColor(textColor);
                input.setHintTextColor(hintColor);
            }
            if (count != null) count.setTextColor(hintColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Open the search bar, focus the input and bring up the keyboard. */
    public void open() {
        setVisibility(VISIBLE);
        input.requestFocus();
        // Deferred with post so the keyboard request runs after the visibility change and focus
        // are processed.
        post(this::showKeyboard);
        // Reported as visible even in pinned mode, where the bar was already visible.
        notifyVisibility(true);
    }

    /**
     * Close the bar. Idempotent. Always:
     *   - hides the keyboard
     *   - clears the text input silently (no second callback)
     *   - emits an empty query if there was text
     *   - drops any pending debounced query
     *   - hides the view unless {@link #alwaysOpen} is set
     */
    public void close() {
        hideKeyboard();
        // Read before the field is cleared; it records whether there was text or an emitted query,
        // not whether the bar was visible.
        boolean wasOpen = !TextUtils.isEmpty(input.getText()) || !lastEmitted.isEmpty();
        // The silent clear stops afterTextChanged from scheduling a second, delayed "" emit.
        suppressEvents = true;
        input.setText("");
        suppressEvents = false;
        updateClearVisibility();
        // Negative values always hide the counter.
        setResultCount(-1, -1);
        if (!alwaysOpen) setVisibility(GONE);
        if (wasOpen) {
            // user had filled a query — emit empty so the host clears it.
            lastEmitted = "";
            if (queryChangedListener != null) {
                // Sent straight to the listener, skipping the dedupe, because lastEmitted may
                // still hold a typed query.
                try { queryChangedListener.onQueryChanged(""); } catch (Exception e) { e.printStackTrace(); }
            }
        } else {
            // already empty: nothing to emit, but reset the cached
            // last-emitted so the next typed query triggers correctly.
            lastEmitted = "";
        }
        // Drops a timer scheduled before close so a stale query cannot reach the host after the
        // empty one.
        debounceHandler.removeCallbacks(emitRunnable);
        notifyVisibility(false);
    }

    /**
     * Convenience: open if closed, close if open.
     */
    public void toggle() {
        // In pinned mode isOpen() is always true, so toggle only resets and never opens.
        if (isOpen()) close(); else open();
    }

    public boolean isOpen() {
        return getVisibility() == View.VISIBLE;
    }

    /** Current query (may be empty). */
    public String getQuery() {
        return input == null || input.getText() == null ? "" : input.getText().toString();
    }

    /**
     * Programmatically set the query text without emitting a query
     * callback. Does not auto-open the bar — call {@link #open()} for
     * that if the user is expected to interact.
     */
    public void setQueryText(String text) {
        if (input == null) return;
        String value = text == null ? "" : text;
        // The try/finally restores the flag even if setText throws, so later typing is not
        // silenced for good.
        suppressEvents = true;
        try {
            input.setText(value);
            input.setSelection(value.length());
        } finally {
            suppressEvents = false;
        }
        // Marks the text as already seen so a later flush or submit does not send it to the host.
        lastEmitted = value;
        updateClearVisibility();
    }

    /** Force-emit the current query without waiting for the debounce. */
    public void submitNow() { flushPending(); }

    /**
     * Refresh the result-count hint shown in the bar. The counter is
     * hidden while the query is empty.
     *
     * @param visible number of rows that survived the filter
     *                (negative to hide the counter)
     * @param total   total rows in the unfiltered source list
     *                (negative to hide the counter)
     */
    public void setResultCount(int visible, int total) {
        if (count == null) return;
        // An empty query hides the counter even when the counts are valid.
        if (visible < 0 || total < 0 || TextUtils.isEmpty(input.getText())) {
            count.setVisibility(GONE);
            return;
        }
        // For example, visible 3 and total 40 fill the format string with 3 and 40.
        count.setText(getContext().getString(R.string.search_results_count, visible, total));
        count.setVisibility(VISIBLE);
    }

    public void setOnQueryChangedListener(@Nullable OnQueryChangedListener listener) {
        this.queryChangedListener = listener;
    }

    public void setOnVisibilityChangedListener(@Nullable OnVisibilityChangedListener listener) {
        this.visibilityChangedListener = listener;
    }

    /** Custom hint text. */
    public void setHint(CharSequence hint) {
        if (input != null) input.setHint(hint);
    }

    private void notifyVisibility(boolean visible) {
        if (visibilityChangedListener != null) {
            try { visibilityChangedListener.onVisibilityChanged(visible); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void updateClearVisibility() {
        if (clear == null) return;
        // The clear icon shows only while there is text.
        clear.setVisibility(TextUtils.isEmpty(input == null ? "" : input.getText()) ? GONE : VISIBLE);
    }

    private void scheduleEmit() {
        debounceHandler.removeCallbacks(emitRunnable);
        debounceHandler.postDelayed(emitRunnable, DEBOUNCE_MS);
    }

    private void flushPending() {
        debounceHandler.removeCallbacks(emitRunnable);
        emitRunnable.run();
    }

    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && input != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a window token, such as when detached, there is nothing to hide from, so the
            // call is skipped.
            if (imm != null && input != null && input.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending emit is dropped when the view leaves the window, so the host gets no callback
        // after detach.
        debounceHandler.removeCallbacks(emitRunnable);
        super.onDetachedFromWindow();
    }
}
