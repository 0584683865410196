/*
 * Shows a store screen of partner and house items taken from a remote manifest. onCreate renders a
 * carried snapshot if one exists, otherwise shows a pulsing loader, and then requests an
 * availability check; each result goes through StoreGate.screenAction to render, close, keep or
 * show an error. While resumed, statusPoll repeats the check and viewabilityPoll samples which
 * tiles are on screen to record view events, but only after a remote-confirmed render has switched
 * analytics on. Clicks either open links or hand a Pro screen request back to the caller as result
 * extras. The fields shown, shownSignature, confirmedVersion and analyticsActive tie these paths
 * together, and showState resets them.
 */
package view.store;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managers.UI.AlertHelper;
import managers.ads.AdAnalyticsQueue;
import managers.ads.HouseCreativeLink;
import managers.ads.RemoteCampaignRefreshPolicy;
import managers.store.StoreAnalytics;
import managers.store.StoreAvailability;
import managers.store.StoreCatalog;
import managers.store.StoreEvents;
import managers.store.StoreGate;
import managers.store.StoreLinks;
import managers.store.StoreManifest;
import managers.store.StoreViewability;

public class StoreActivity extends AppCompatActivity implements StoreAdapter.Listener {

    public static final int REQUEST_CODE = 4321;
    /**
     * Result extras set when a "house" creative opens the Pro screen, together with whether
     * the Lifetime screen should be opened.
     */
    public static final String EXTRA_OPEN_PRO = "store_open_pro";
    public static final String EXTRA_OPEN_LIFETIME = "store_open_lifetime";
    /** Id of the house item that was clicked. */
    public static final String EXTRA_CAMPAIGN_ID = "store_campaign_id";
    /**
     * The manifest version the click came from, present only when the shown manifest is the
     * confirmed one.
     */
    public static final String EXTRA_REVISION = "store_revision";
    public static final String PRO_SCREEN_TRIGGER = "store_house";

    /**
     * Saved-state keys: the counted viewability keys and the open flag survive recreation, so the
     * same views and the open event are not recorded twice.
     */
    private static final String STATE_COUNTED = "store_counted";
    private static final String STATE_CATEGORY = "store_category";
    private static final String STATE_OPEN_RECORDED = "store_open_recorded";
    /**
     * Viewability is sampled four times a second while it runs.
     */
    private static final long VIEWABILITY_POLL_MS = 250L;

    /**
     * Both polls are posted on this main-looper handler, so they run on the UI thread; onDestroy
     * removes everything still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A scratch rect reused by every viewable call and overwritten each time, so viewable must
     * only run on the main thread.
     */
    private final Rect rect = new Rect();
    private final StoreViewability viewability = new StoreViewability();

    private RecyclerView list;
    private View loading;
    private View state;
    private TextView stateTitle;
    private TextView stateBody;
    private MaterialButton retry;
    private StoreAdapter adapter;
    private GridLayoutManager layoutManager;
    private ObjectAnimator loadingPulse;

    /**
     * The manifest currently on screen, or null while loading or showing a state message; click
     * handlers ignore clicks while it is null.
     */
    private StoreManifest shown;
    /**
     * The catalog signature of the last render, compared so the adapter is rebuilt only when the
     * catalog actually changes.
     */
    private String shownSignature;
    /**
     * When the shown data was confirmed; StoreGate uses it to decide whether a snapshot is still
     * recent.
     */
    private long screenConfirmedAt;
    /** Items by event key, for resolving viewed keys back to their items. */
    private final Map<String, Object> itemsByKey = new HashMap<>();

    /**
     * Version of the last render confirmed by a remote check; it gates click counting, the Pro
     * revision extra and analytics reconfiguration.
     */
    private String confirmedVersion;
    private boolean analyticsActive;
    private boolean openRecorded;
    private boolean resumed;
    private long lastCheckSentAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an availability result and a manifest URL there is nothing to show.
        if (StoreAvailability.lastResult() == null || StoreAvailability.manifestUrl() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_store);
        // Drawing behind the system bars means the insets have to be applied by hand in
        // applyInsets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        list = findViewById(R.id.store_list);
        loading = findViewById(R.id.store_loading);
        state = findViewById(R.id.store_state);
        stateTitle = findViewById(R.id.store_state_title);
        stateBody = findViewById(R.id.store_state_body);
        retry = findViewById(R.id.store_retry);
        TextView title = findViewById(R.id.store_title);
        ImageView titleIcon = findViewById(R.id.store_title_icon);
        ViewCompat.setAccessibilityHeading(title, true);

        int accent = StoreColors.accent(this);
        titleIcon.setImageTintList(ColorStateList.valueOf(accent));
        retry.setBackgroundTintList(ColorStateList.valueOf(accent));
        retry.setTextColor(StoreColors.onAccent(accent));

        findViewById(R.id.store_back).setOnClickListener(v -> finish());
        retry.setOnClickListener(v -> {
            // Retry forces a fresh manifest check.
            showLoading();
            checkNow(true);
        });

        adapter = new StoreAdapter(this, this);
        // The column count comes from the screen width, and the adapter is given the same count so
        // its span sizes can make some rows span more than one column.
        layoutManager = new GridLayoutManager(this, columnsFor(getResources().getConfiguration()));
        adapter.setColumns(layoutManager.getSpanCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.spanSize(position);
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        // The row width is recomputed on every layout change as the content width minus horizontal
        // padding, which shifts with insets and rotation.
        list.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                adapter.setRowWidth(v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()));

        applyInsets();

        // Restored before the first render, so the first catalog shown already uses the saved
        // category and counted keys.
        if (savedInstanceState != null) {
            openRecorded = savedInstanceState.getBoolean(STATE_OPEN_RECORDED, false);
            ArrayList<String> counted = savedInstanceState.getStringArrayList(STATE_COUNTED);
            viewability.restoreCounted(counted);
            adapter.setCategory(savedInstanceState.getString(STATE_CATEGORY));
        }

        // A trusted snapshot renders immediately; the check below refreshes it.
        StoreAvailability.Result carried = StoreAvailability.trustedShow();
        if (carried != null && carried.manifest != null) {
            screenConfirmedAt = carried.confirmedAtMs;
            render(carried.manifest, false);
        } else {
            showLoading();
        }
        // The check runs even when a snapshot was drawn, so the screen is always confirmed or
        // replaced.
        checkNow(false);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(STATE_OPEN_RECORDED, openRecorded);
        // The counted keys are copied into an ArrayList because Bundle only stores string lists of
        // that type.
        out.putStringArrayList(STATE_COUNTED, new ArrayList<>(viewability.countedKeys()));
        if (adapter != null) {
            out.putString(STATE_CATEGORY, adapter.category());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (list == null) return; // onCreate finished early
        resumed = true;
        // Drop a snapshot whose confirmation is no longer recent.
        if (shown != null && !StoreGate.confirmedRecently(screenConfirmedAt, StoreAvailability.now())) {
            shown = null;
            shownSignature = null;
            // Clearing confirmedVersion makes the next confirmed render configure analytics again.
            confirmedVersion = null;
            showLoading();
            checkNow(false);
        }
        // Removing first keeps a single statusPoll chain; the first delay comes from
        // RemoteCampaignRefreshPolicy using the time the last check was sent.
        handler.removeCallbacks(statusPoll);
        handler.postDelayed(statusPoll,
                RemoteCampaignRefreshPolicy.nextPollDelay(lastCheckSentAt, SystemClock.elapsedRealtime()));
        // This only posts the poll if a confirmed render has already activated analytics.
        startViewability();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(statusPoll);
        handler.removeCallbacks(viewabilityPoll);
        // list is null only when onCreate finished early; otherwise queued analytics are flushed
        // whenever the screen pauses.
        if (list != null) {
            StoreAnalytics.flush(this);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopLoadingPulse();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutManager == null) return; // onCreate finished early
        int columns = columnsFor(newConfig);
        if (columns != layoutManager.getSpanCount()) {
            layoutManager.setSpanCount(columns);
            adapter.setColumns(columns);
            // A full rebind is needed because every row's span size depends on the column count.
            adapter.notifyDataSetChanged();
        }
    }

    private int columnsFor(@NonNull Configuration configuration) {
        // getDimension returns pixels, so dividing by density gives dp to compare with
        // screenWidthDp. With a minimum of 160dp, a 411dp screen gives 2.57, truncated to 2
        // columns, and a 900dp screen gives 5; the result is clamped to between 2 and 6.
        float minDp = getResources().getDimension(R.dimen.store_min_column_width)
                / getResources().getDisplayMetrics().density;
        int columns = (int) (configuration.screenWidthDp / minDp);
        return Math.max(2, Math.min(6, columns));
    }

    /** Edge-to-edge: the root consumes horizontal insets, top adds to the bar padding, bottom
     *  adds to both the scrolling list and the status view. */
    private void applyInsets() {
        View root = findViewById(R.id.store_root);
        View topBar = findViewById(R.id.store_top_bar);
        // The starting paddings are captured once, so each insets pass adds to the base values
        // instead of stacking on the previous pass.
        int barTop = topBar.getPaddingTop();
        int listBottom = list.getPaddingBottom();
        int stateBottom = state.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The root takes only the side insets; the top bar, list and status view take the top
            // and bottom.
            v.setPadding(bars.left, 0, bars.right, 0);
            topBar.setPadding(topBar.getPaddingLeft(), barTop + bars.top,
                    topBar.getPaddingRight(), topBar.getPaddingBottom());
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(),
                    list.getPaddingRight(), listBottom + bars.bottom);
            state.setPadding(state.getPaddingLeft(), state.getPaddingTop(),
                    state.getPaddingRight(), stateBottom + bars.bottom);
            // Consuming the insets keeps the child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // region Availability

    private final Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            checkNow(false);
            // Reposts itself every 24 seconds; once resumed is false the run returns before
            // reposting, which ends the chain.
            handler.postDelayed(this, 24 * 1000L);
        }
    };

    private void checkNow(boolean force) {
        // The send time is stored before the request so the next poll delay in onResume counts
        // from it.
        lastCheckSentAt = SystemClock.elapsedRealtime();
        StoreAvailability.check(this, force, result -> {
            // A result can arrive after the activity has started finishing; it is dropped then.
            if (!isFinishing() && !isDestroyed()) onResult(result);
        });
    }

    private void onResult(@NonNull StoreAvailability.Result result) {
        // The action depends on the result's decision, on whether a manifest is already shown and
        // on how recent its confirmation is.
        switch (StoreGate.screenAction(result.decision, shown != null, screenConfirmedAt,
                StoreAvailability.now())) {
            case RENDER:
                screenConfirmedAt = result.confirmedAtMs;
                render(result.manifest, true);
                break;
            case CLOSE:
                // Confirmed closed: nothing drawn survives.
                showState(R.string.store_closed_title, R.string.store_closed_body, false);
                break;
            case KEEP:
                break;
            // Any other action shows the error message with the retry button.
            default:
                showState(R.string.store_error_title, R.string.store_error_body, true);
                break;
        }
    }

    private void render(StoreManifest manifest, boolean confirmedByRemote) {
        // The catalog is filtered for the user's pro state and the current time; a null manifest
        // or an empty catalog shows the closed state instead.
        StoreCatalog catalog = StoreCatalog.forUser(manifest, StoreAvailability.pro(),
                System.currentTimeMillis());
        if (manifest == null || catalog.isEmpty()) {
            showState(R.string.store_closed_title, R.string.store_closed_body, false);
            return;
        }
        // The signature combines the filtered catalog with the manifest version, so repeated polls
        // returning the same content leave the adapter and itemsByKey untouched.
        String signature = catalog.signature(manifest.version);
        boolean changed = shown == null || !signature.equals(shownSignature);
        shown = manifest;
        shownSignature = signature;
        if (changed) {
            itemsByKey.clear();
            for (StoreManifest.PartnerItem p : catalog.partner) {
                // Keys carry the item kind, so a partner item and a house item with the same id
                // stay distinct.
                itemsByKey.put(StoreEvents.key("affiliate", p.id), p);
            }
            for (StoreManifest.HouseItem h : catalog.house) {
                itemsByKey.put(StoreEvents.key("house", h.id), h);
            }
            adapter.setCatalog(catalog);
        }

        stopLoadingPulse();
        loading.setVisibility(View.GONE);
        state.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // Only the first remote confirmation of each version configures analytics; snapshot
        // renders and later polls with the same version skip this block.
        if (confirmedByRemote && !manifest.version.equals(confirmedVersion)) {
            confirmedVersion = manifest.version;
            StoreAnalytics.configure(this, manifest.analytics);
            analyticsActive = StoreAnalytics.active(this);
            if (!openRecorded) {
                openRecorded = true;
                // Recorded once per activity, including across restores.
                StoreAnalytics.record(this, StoreEvents.open(manifest.version));
            }
            // This is where viewability starts, now that analytics may be active.
            startViewability();
        }
    }

    /**
     * Pulse the loading view while the availability check is in flight.
     */
    private void showLoading() {
        list.setVisibility(View.GONE);
        state.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // Created lazily, the animator fades the loader from 1 to 0.45 alpha over 700 ms and back,
        // forever, giving a 1.4 s cycle.
        if (loadingPulse == null) {
            loadingPulse = ObjectAnimator.ofFloat(loading, View.ALPHA, 1f, 0.45f);
            loadingPulse.setDuration(700L);
            loadingPulse.setRepeatMode(ValueAnimator.REVERSE);
            loadingPulse.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!loadingPulse.isStarted()) {
            loadingPulse.start();
        }
    }

    private void stopLoadingPulse() {
        if (loadingPulse != null) {
            loadingPulse.cancel();
            // The animator is dropped so the next showLoading builds a fresh one; alpha is reset
            // because a cancel leaves it mid-fade.
            loadingPulse = null;
        }
        if (loading != null) loading.setAlpha(1f);
    }

    private void showState(int titleRes, int bodyRes, boolean allowRetry) {
        // Every piece of state tied to the shown manifest is cleared, so clicks are ignored,
        // viewability stops and the next render counts as changed; the empty catalog removes the
        // tiles.
        shown = null;
        shownSignature = null;
        screenConfirmedAt = 0L;
        confirmedVersion = null;
        analyticsActive = false;
        itemsByKey.clear();
        handler.removeCallbacks(viewabilityPoll);
        stopLoadingPulse();
        loading.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        adapter.setCatalog(StoreCatalog.empty());
        stateTitle.setText(titleRes);
        stateBody.setText(bodyRes);
        retry.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
        state.setVisibility(View.VISIBLE);
    }

    // endregion

    // region Viewability

    /**
     * Polls viewability while the store is resumed, showing a manifest and measuring.
     * Children of the featured carousel are polled too.
     */
    private final Runnable viewabilityPoll = new Runnable() {
        @Override
        public void run() {
            // The chain stops reposting as soon as any of these conditions fails.
            if (!resumed || shown == null || !analyticsActive) return;
            pollViewability();
            handler.postDelayed(this, VIEWABILITY_POLL_MS);
        }
    };

    private void startViewability() {
        // Removing first means at most one viewabilityPoll chain runs at a time.
        handler.removeCallbacks(viewabilityPoll);
        if (resumed && shown != null && analyticsActive) {
            handler.post(viewabilityPoll);
        }
    }

    private void pollViewability() {
        List<String> visible = new ArrayList<>();
        for (int c = 0; c < list.getChildCount(); c++) {
            View child = list.getChildAt(c);
            int position = list.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            // View type 1 is the row holding the featured carousel.
            if (adapter.getItemViewType(position) == 1) {
                RecyclerView featured = child.findViewById(R.id.store_featured_list);
                if (featured == null) continue;
                for (int f = 0; f < featured.getChildCount(); f++) {
                    View reel = featured.getChildAt(f);
                    int reelPosition = featured.getChildAdapterPosition(reel);
                    // Views being laid out or removed have no adapter position and are skipped.
                    String key = reelPosition == RecyclerView.NO_POSITION
                            ? null : adapter.featured().keyAt(reelPosition);
                    if (key != null && viewable(reel)) visible.add(key);
                }
            } else {
                String key = adapter.keyAt(position);
                if (key != null && viewable(child)) visible.add(key);
            }
        }
        // Events are recorded with the version of the manifest shown when this sample was taken.
        StoreManifest boundManifest = shown;
        // Each key StoreViewability returns is resolved through itemsByKey; a key with no item
        // fails both instanceof checks and records nothing.
        for (String key : viewability.poll(visible, System.currentTimeMillis())) {
            Object item = itemsByKey.get(key);
            if (item instanceof StoreManifest.PartnerItem) {
                StoreAnalytics.record(this, StoreEvents.view(
                        boundManifest.version, (StoreManifest.PartnerItem) item));
            } else if (item instanceof StoreManifest.HouseItem) {
                StoreAnalytics.record(this, StoreEvents.view(
                        boundManifest.version, (StoreManifest.HouseItem) item));
            }
        }
    }

    private boolean viewable(View view) {
        // A view counts only if it is shown, has a visible rect on screen, and that visible area
        // passes AdAnalyticsQueue's threshold relative to its full size.
        return view.isShown()
                && view.getGlobalVisibleRect(rect)
                && AdAnalyticsQueue.viewableEnough(view.getWidth(), view.getHeight(),
                rect.width(), rect.height());
    }

    // endregion

    // region Clicks

    @Override
    public void onPartner(@NonNull StoreManifest.PartnerItem item) {
        StoreManifest bound = shown;
        if (bound == null) return;
        // A click is recorded only when the link actually opened and the shown manifest is the
        // confirmed version.
        if (openLink(item.clickUrl) && countable(bound)) {
            StoreAnalytics.record(this, StoreEvents.click(bound.version, item));
        }
    }

    private boolean countable(StoreManifest bound) {
        // A click counts only for the confirmed revision currently shown.
        return bound != null && bound.version.equals(confirmedVersion);
    }

    @Override
    public void onHouse(@NonNull StoreManifest.HouseItem item) {
        StoreManifest bound = shown;
        if (bound == null) return;
        // A house item that targets the Pro screen finishes this activity with a result instead of
        // opening a link.
        if (HouseCreativeLink.opensProScreen("house", item.clickUrl)) {
            // Hand the Pro screen request back to the caller.
            Intent result = new Intent()
                    .putExtra(EXTRA_OPEN_PRO, true)
                    .putExtra(EXTRA_OPEN_LIFETIME,
                            HouseCreativeLink.opensLifetimeScreen(
                            "house", item.clickUrl))
                    .putExtra(EXTRA_CAMPAIGN_ID, item.id);
            // The revision is added only for a confirmed manifest, so the caller can tell
            // confirmed clicks from the rest.
            if (countable(bound)) {
                result.putExtra(EXTRA_REVISION, bound.version);
            }
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        if (openLink(item.clickUrl) && countable(bound)) {
            StoreAnalytics.record(this, StoreEvents.click(bound.version, item));
        }
    }

    @Override
    public void onCategory(@Nullable String value) {
        adapter.setCategory(value);
        // Re-arm the measurement poll for the new tiles.
        startViewability();
    }

    private boolean openLink(String url) {
        // Non-https links return false without opening anything, so no click is recorded.
        if (!StoreManifest.isHttps(url)) return false;
        try {
            // Links that StoreLinks.opensPlayStore accepts go out as a browsable view intent; the
            // rest open in a custom tab.
            if (StoreLinks.opensPlayStore(url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } else {
                AlertHelper.openUrlWithCustomTabs(this, url);
            }
            return true;
        } catch (ActivityNotFoundException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // endregion
}
