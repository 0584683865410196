/*
 * Builds and drives a self-refreshing cast-target picker: one row to play on the phone, a
 * Bluetooth row with an expandable panel, and a Wi-Fi section listing discovered devices plus a
 * manual-address fallback. On construction it inflates the layout, wires click handlers, registers
 * one listener with the shared CastEngine, starts discovery and renders everything once. Each
 * engine callback, each regained window focus and each user action funnels into renderAll, which
 * pushes the current device list into the adapter and re-renders the three sections from state
 * read fresh from the engine, MusicService and CastSheetDiagnostics. A main-thread Handler runs
 * the delayed help-note reveal and the timed manual-probe polling. Detaching from the window
 * cancels those callbacks and unregisters from the engine exactly once.
 */
package view.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.ExtraViewThemeHandler;
import managers.cast.dlna.SamsungTvInfo;
import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastEngine;

import objects.Constants;

import view.containers.ExtraViewContainer;

/**
 * Cast picker sheet: the "PLAYING ON" phone row, the Bluetooth row with its panel, and the
 * Wi-Fi section with the discovered cast devices. Row decisions and wording come from
 * {@link CastSheetDiagnostics}; this class only renders them.
 *
 * The sheet is hosted by an ExtraViewContainer; onDetachedFromWindow is the single teardown
 * hook (listeners, discovery, pending callbacks) whichever way the sheet was dismissed.
 */
public class CastSheetView extends RelativeLayout {

    /**
     * Fully qualified class name; it is never read anywhere in this class.
     */
    private static final String TAG = CastSheetView.class.getName();

    /**
     * After this many milliseconds helpNoteRunnable flips helpDelayElapsed, which decideWifiBranch
     * receives as its last argument.
     */
    private static final long HELP_NOTE_DELAY_MS = 8000L;
    /**
     * Window a manual address probe stays active; poll reposting stops once this much time has
     * elapsed since manualProbeStartMs.
     */
    private static final long MANUAL_PROBE_TIMEOUT_MS = 20000L;
    /**
     * Interval between re-renders while a manual probe is pending, so ten polls fit the 20000 ms
     * window.
     */
    private static final long MANUAL_PROBE_POLL_MS = 2000L;
    /**
     * The fade-in and fade-out durations are shared by the Bluetooth panel and the empty-state
     * body.
     */
    private static final long PANEL_FADE_IN_MS = 150L;
    private static final long PANEL_FADE_OUT_MS = 100L;
    /** localDataBase key for the manually entered DLNA address. */
    public static final String KEY_MANUAL_DLNA_IP = "manual_dlna_ip";

    /**
     * Shared engine instance from CastEngine.getInstance; it stays null if init throws before it
     * is fetched, and renderAll and teardown check for that.
     */
    private CastEngine engine;
    /**
     * Holds the filtered device list bound to deviceList; renderAll refills it on every refresh.
     */
    private DeviceAdapter adapter;
    private RecyclerView deviceList;
    private ExtraViewContainer extraViewContainer;

    private LinearLayout header;
    private ImageView close;
    private View phoneRow;
    private TextView phoneSublabel;
    private TextView btCaption;
    private View btRow;
    private ImageView btIcon;
    private TextView btSublabel;
    private DeviceFigureView btFigure;
    private ImageView btChevron;
    private View btPanel;
    private TextView btManageLink;
    private SwitchCompat btAutoPlaySwitch;
    private SwitchCompat flowSwitch;
    private TextView wifiCaption;
    private TextView wifiProChip;
    private ProgressBar discoverySpinner;
    private TextView wifiQuietLine;
    private TextView wifiAlertPill;
    private TextView wifiVpnPill;
    private View emptyState;
    private View emptyBody;
    private ImageView emptyChevron;
    private TextView helpNote;
    private View wifiPanel;
    private TextView wifiSessionNote;
    private TextView manualIpRow;
    private TextView manualProbeStatus;

    /**
     * Starts true, so the first header tap on the empty state collapses its body.
     */
    private boolean emptyBodyExpanded = true;
    /**
     * Tracks the requested panel state, not the on-screen one; a fade-out may still be running
     * while this is already false.
     */
    private boolean btPanelExpanded;
    /**
     * Stays false for the first HELP_NOTE_DELAY_MS after init; it is only ever set, never reset.
     */
    private boolean helpDelayElapsed;
    /**
     * Address of the pending manual probe; null means no probe, and the poll loop stops when it
     * sees null.
     */
    private String manualProbeAddress;
    /**
     * SystemClock.elapsedRealtime() at probe start, so wall-clock changes do not shorten or extend
     * the 20000 ms window.
     */
    private long manualProbeStartMs;
    /**
     * Guards onSheetDismissed so teardown runs at most once even if the view detaches again.
     */
    private boolean dismissed;

    /** Decides when a rendered Bluetooth connection should expand the panel. */
    private final CastSheetDiagnostics.BtPanelAutoExpand btAutoExpand =
            new CastSheetDiagnostics.BtPanelAutoExpand();
    /**
     * Bound to the main looper, so every posted runnable, and any render it triggers, touches
     * views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted once from init; after the delay it marks the help delay as passed and re-renders only
     * the Wi-Fi section, the part that depends on that flag.
     */
    private final Runnable helpNoteRunnable = new Runnable() {
        @Override public void run() {
            helpDelayElapsed = true;
            renderWifiSection();
        }
    };
    /**
     * Fires once, 100 ms past the probe timeout, so a final render sees an elapsed time beyond
     * MANUAL_PROBE_TIMEOUT_MS even when the last poll stopped just short of it.
     */
    private final Runnable manualProbeTimeoutRunnable = new Runnable() {
        @Override public void run() { renderWifiSection(); }
    };
    /**
     * Re-renders, then reposts itself; for a probe started at t=0, the poll near t=18000 reposts
     * (18000 < 20000) and the poll near t=20000 does not.
     */
    private final Runnable manualProbePollRunnable = new Runnable() {
        @Override public void run() {
            renderWifiSection();
            long now = SystemClock.elapsedRealtime();
            // Keep polling until the probe is cleared or has timed out.
            if (manualProbeAddress != null && now - manualProbeStartMs < MANUAL_PROBE_TIMEOUT_MS) {
                mainHandler.postDelayed(this, MANUAL_PROBE_POLL_MS);
            }
        }
    };

    /**
     * Engine callbacks only schedule a full refresh through postRefresh, so whichever thread the
     * engine calls from, rendering happens on the main thread.
     */
    private final CastEngine.Listener engineListener = new CastEngine.Listener() {
        @Override public void onDevicesChanged() { postRefresh(); }
        @Override public void onSessionChanged(CastEngine.SessionState state, CastDevice432 active) { postRefresh(); }
        // Position updates are received but ignored, because no row shows a playback position.
        @Override public void onRemotePositionChanged(long positionMs) { /* not displayed */ }
    };

    // ───────────────── construction / lifecycle ─────────────────

    public CastSheetView(Context context, AttributeSet attrs) {
        // Layout-inflation path: extraViewContainer stays null here, so the close and cancel
        // buttons do nothing when tapped.
        super(context, attrs);
        init();
    }

    /**
     * Programmatic path used by the host container, which keeps the reference needed by
     * dismissThroughHost.
     */
    public CastSheetView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    /** Opens the sheet through the host's ExtraViewContainer. */
    public static void show(Context context) {
        // Does nothing when the context chain holds no Main activity; all failures are swallowed
        // and printed.
        try {
            ExtraViewContainer container = findExtraViewContainer(context);
            if (container != null) {
                container.initCastSheetView(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns true when Wi-Fi casting is gated; the subscription view is then opened instead. */
    public static boolean interceptWifiCastGate(Context context) {
        try {
            // The gate is checked with fixed arguments; when it is not gated the method returns
            // false and the caller proceeds with its own action.
            if (!CastSheetDiagnostics.isWifiCastGated(true, false, true, true)) {
                return false;
            }
            ExtraViewContainer container = findExtraViewContainer(context);
            if (container != null) {
                container.initSubscriptionView("cast");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when gated, whether or not a container was found, and also when anything above
        // throws, so any failure counts as an intercepted tap.
        return true;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until a Main activity appears; a
     * context such as the application context, which never wraps Main, yields null.
     */
    private static ExtraViewContainer findExtraViewContainer(Context context) {
        try {
            Context ctx = context;
            while (ctx != null) {
                // The first Main found in the chain wins, and its public extraViewContainer field
                // is returned as is, possibly null.
                if (ctx instanceof Main) return ((Main) ctx).extraViewContainer;
                if (ctx instanceof ContextWrapper) {
                    ctx = ((ContextWrapper) ctx).getBaseContext();
                } else {
                    // A context that is not a wrapper ends the chain without a match.
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Order matters: views are looked up before theming, theming needs the pills and links, and
     * the adapter must exist before renderAll or that method returns early. Any exception leaves
     * the sheet partly wired and is only printed.
     */
    private void init() {
        try {
            // Inflates into this RelativeLayout itself, so every findViewById below searches the
            // sheet's own children.
            inflate(getContext(), R.layout.view_cast_sheet, this);

            header = findViewById(R.id.header);
            header.setBackgroundColor(Constants.primaryColor);
            close = findViewById(R.id.close);
            phoneRow = findViewById(R.id.cast_row_phone);
            phoneSublabel = findViewById(R.id.cast_row_phone_sublabel);
            btCaption = findViewById(R.id.cast_caption_bt);
            btRow = findViewById(R.id.cast_row_bt);
            btIcon = findViewById(R.id.cast_row_bt_icon);
            btSublabel = findViewById(R.id.cast_row_bt_sublabel);
            btFigure = findViewById(R.id.cast_bt_figure);
            // The figure is drawn without labels because the device name already appears in
            // btSublabel.
            if (btFigure != null) btFigure.setLabelsVisible(false); // the name is shown on its own row
            btChevron = findViewById(R.id.cast_row_bt_chevron);
            btPanel = findViewById(R.id.cast_bt_panel);
            btManageLink = findViewById(R.id.cast_bt_manage);
            btAutoPlaySwitch = findViewById(R.id.cast_bt_autoplay_switch);
            wifiCaption = findViewById(R.id.cast_caption_wifi);
            wifiProChip = findViewById(R.id.cast_caption_wifi_pro);
            discoverySpinner = findViewById(R.id.cast_sheet_discovery_spinner);
            wifiQuietLine = findViewById(R.id.cast_wifi_quiet_line);
            wifiAlertPill = findViewById(R.id.cast_wifi_alert_pill);
            wifiVpnPill = findViewById(R.id.cast_wifi_vpn_pill);
            deviceList = findViewById(R.id.cast_sheet_list);
            emptyState = findViewById(R.id.cast_sheet_empty_state);
            emptyBody = findViewById(R.id.cast_sheet_empty_body);
            emptyChevron = findViewById(R.id.cast_sheet_empty_chevron);
            helpNote = findViewById(R.id.cast_sheet_help_note);
            wifiPanel = findViewById(R.id.cast_wifi_panel);
            wifiSessionNote = findViewById(R.id.cast_wifi_session_note);
            manualIpRow = findViewById(R.id.cast_sheet_manual_ip);
            manualProbeStatus = findViewById(R.id.cast_manual_probe_status);

            // Theming runs before listeners and rendering; renders then override per-state colors
            // such as the Bluetooth sublabel and icon.
            applyExtraViewTheming();

            close.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    dismissThroughHost();
                }
            });
            findViewById(R.id.cast_sheet_cancel).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    dismissThroughHost();
                }
            });

            // Engine lookup happens before any section init, because the row handlers and
            // renderAll read this field.
            engine = CastEngine.getInstance(getContext());
            adapter = new DeviceAdapter();
            deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
            deviceList.setAdapter(adapter);

            initPhoneRow();
            initBtSection();
            initWifiSection();

            // The same listener object serves as both the change listener and the discovery token,
            // so teardown can pass it back to removeListener and stopDiscovery.
            engine.addListener(engineListener);
            engine.startDiscovery(engineListener);
            // First render happens synchronously so the rows are filled before any engine callback
            // arrives.
            renderAll();

            // Starts the help-note countdown; onSheetDismissed removes it if the sheet closes
            // first.
            mainHandler.postDelayed(helpNoteRunnable, HELP_NOTE_DELAY_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Themes the sheet like the other extra views, then colors the sheet's own pills, links and icons. */
    private void applyExtraViewTheming() {
        try {
            // Shared container, header and button themes come first; each step below is wrapped
            // separately so a failure here does not skip the sheet-specific colors.
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, header);
            ExtraViewThemeHandler.applyButtonGroupTheming(findViewById(R.id.cast_sheet_cancel), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Tints the title's compound icons with the accent color; a missing view is handled
            // inside tintCompoundDrawables.
            tintCompoundDrawables((TextView) findViewById(R.id.cast_sheet_where_title));
            int accent = accentColor();
            wifiVpnPill.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
            wifiAlertPill.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            wifiProChip.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
            btManageLink.setTextColor(ContextCompat.getColor(getContext(), R.color.rest_color));
            manualIpRow.setTextColor(accent);
            ImageView emptyIcon = findViewById(R.id.cast_sheet_empty_icon);
            // The empty-state icon is optional in the layout, so it is null-checked while the
            // pills and links are not.
            if (emptyIcon != null) emptyIcon.setColorFilter(themedCardTextColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to R.color.att_color when Constants.primaryColor is 0, which is treated as "no
     * primary color set".
     */
    private int accentColor() {
        return Constants.primaryColor != 0
                ? Constants.primaryColor
                : ContextCompat.getColor(getContext(), R.color.att_color);
    }

    /**
     * Tints every start, top, end and bottom compound drawable with the accent color, skipping
     * empty slots.
     */
    private void tintCompoundDrawables(TextView view) {
        if (view == null) return;
        try {
            int color = accentColor();
            for (Drawable drawable : view.getCompoundDrawablesRelative()) {
                if (drawable != null) {
                    // mutate() first gives this view its own drawable state, so the tint stays off
                    // other views sharing the same drawable resource.
                    DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The text color that reads on the themed card surface. */
    private int themedCardTextColor() {
        // A nonzero stored main_theme_color selects the dark system color, otherwise the light
        // one; a missing database or lookup error also gives the light color.
        try {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getInt("main_theme_color") != 0) {
                return ContextCompat.getColor(getContext(), android.R.color.background_dark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ContextCompat.getColor(getContext(), android.R.color.background_light);
    }

    /**
     * Asks the host to hide the sheet, passing the close button as the source view; with no host
     * this is a no-op.
     */
    private void dismissThroughHost() {
        try {
            if (extraViewContainer != null) extraViewContainer.hideView(close, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Single teardown hook: every dismissal path removes this view from the window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onSheetDismissed();
    }

    /**
     * Cancels all three pending main-thread runnables and detaches from the engine; exceptions are
     * printed so the detach itself still completes.
     */
    private void onSheetDismissed() {
        // A second detach returns here, so the engine is never unregistered twice.
        if (dismissed) return;
        dismissed = true;
        try {
            mainHandler.removeCallbacks(helpNoteRunnable);
            mainHandler.removeCallbacks(manualProbeTimeoutRunnable);
            mainHandler.removeCallbacks(manualProbePollRunnable);
            if (engine != null) {
                // Unregistering before stopping discovery means no further device-change callback
                // posts a refresh into a detached view.
                engine.removeListener(engineListener);
                engine.stopDiscovery(engineListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call posts its own runnable, so several quick engine events lead to several full
     * renders, one per event.
     */
    private void postRefresh() {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                renderAll();
            }
        });
    }

    /** Coming back from Android Settings (BT toggle / network picker) refreshes the rows. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // btRow being non-null shows init reached its view lookups; gaining focus, for example
        // after returning from Settings, re-renders every section.
        if (hasWindowFocus && btRow != null) renderAll();
    }

    // ───────────────── rendering ─────────────────

    private void renderAll() {
        try {
            // A null engine or adapter means init failed early; rendering then stops quietly.
            if (engine == null || adapter == null) return;
            // The adapter refresh comes first, so the sections rendered next agree with the list
            // just shown.
            adapter.setDevices(engine.getDevices());
            renderPhoneRow();
            renderBtSection();
            renderWifiSection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops casting unconditionally, even with no active session, then re-renders so the phone row
     * and device rows update at once.
     */
    private void initPhoneRow() {
        phoneRow.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Tapping the phone row stops any cast session.
                    if (engine != null) engine.stopCasting();
                    renderAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The phone sublabel names the current pitch target only for the PLAYING_HERE decision; every
     * other decision shows the tap-to-play text.
     */
    private void renderPhoneRow() {
        try {
            // Both inputs are read fresh each render; a null engine or player counts as not
            // casting or not playing.
            boolean casting = engine != null && engine.isSessionActive();
            boolean playing = MusicService.player != null && MusicService.player.isPlayerPlaying();
            CastSheetDiagnostics.PhoneSublabel phone =
                    CastSheetDiagnostics.decidePhoneSublabel(casting, playing);
            if (phone == CastSheetDiagnostics.PhoneSublabel.PLAYING_HERE) {
                // The target label comes from targetHzLabel, for example "528Hz" when the LOVE
                // pitch is selected and no custom pitch is active.
                phoneSublabel.setText(getContext().getString(R.string.cast_phone_playing_sub, targetHzLabel()));
            } else {
                phoneSublabel.setText(R.string.cast_phone_tap_sub);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ───── Bluetooth row + panel ─────

    private void initBtSection() {
        // The Bluetooth row, manage link and autoplay switch all get listeners here; rendering
        // them is left to renderBtSection.
        try {
            btRow.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    onBtRowTapped();
                }
            });
            btManageLink.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction.OPEN_BLUETOOTH_SETTINGS);
                }
            });
            // A click listener rather than a checked-change listener, so the programmatic
            // setChecked in renderBtSection never writes the stored value back.
            btAutoPlaySwitch.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // Toggles the stored "listen_earphones" setting.
                        if (MusicService.localDataBase != null) {
                            MusicService.localDataBase.putBoolean("listen_earphones",
                                    !MusicService.localDataBase.getBoolean("listen_earphones"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a connected Bluetooth output and an active cast session, a tap ends the session and
     * forces the panel open instead of toggling it.
     */
    private void onBtRowTapped() {
        try {
            CastSheetDiagnostics.BtRowState state = readBtRowState();
            // Both conditions are needed: a connected Bluetooth output alone only toggles the
            // panel.
            if (state == CastSheetDiagnostics.BtRowState.CONNECTED
                    && engine != null && engine.isSessionActive()) {
                engine.stopCasting();
                setBtPanelExpanded(true);
                renderAll();
                return;
            }
            // In every other state a tap simply flips the requested panel state.
            setBtPanelExpanded(!btPanelExpanded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads adapter enabled state and A2DP routing live each time, so the row reflects changes
     * made in system settings.
     */
    private CastSheetDiagnostics.BtRowState readBtRowState() {
        return CastSheetDiagnostics.decideBtRow(
                CastSheetDiagnostics.isBluetoothEnabled(),
                CastSheetDiagnostics.isBluetoothA2dpOn(getContext()));
    }

    /**
     * Derives the sublabel choice from live Bluetooth state and a device name cleaned against the
     * phone's own model and manufacturer, then colors the row and syncs the autoplay switch.
     */
    private void renderBtSection() {
        try {
            CastSheetDiagnostics.BtSublabelChoice sub = CastSheetDiagnostics.decideBtSublabel(
                    CastSheetDiagnostics.isBluetoothEnabled(),
                    CastSheetDiagnostics.isBluetoothA2dpOn(getContext()),
                    CastSheetDiagnostics.sanitizeBtDeviceName(
                            CastSheetDiagnostics.resolveBtDeviceName(getContext()),
                            Build.MODEL, Build.MANUFACTURER));
            // Any kind other than NOT_CONNECTED counts as connected, whether or not a device name
            // is available.
            boolean connected = sub.kind != CastSheetDiagnostics.BtSublabelKind.NOT_CONNECTED;
            // The device figure shows the connected or resting state.
            if (btFigure != null) {
                if (connected) btFigure.bindConnected();
                else btFigure.bind(null, null);
            }
            // Read once up front for the not-connected branch, which also dims the sublabel to
            // 0.65 alpha.
            int cardTextColor = themedCardTextColor();
            if (connected) {
                int green = ContextCompat.getColor(getContext(), R.color.rest_color);
                if (sub.kind == CastSheetDiagnostics.BtSublabelKind.CONNECTED_NAMED) {
                    btSublabel.setText(getContext().getString(R.string.cast_bt_connected_named, sub.deviceName));
                } else {
                    btSublabel.setText(R.string.cast_bt_connected);
                }
                btSublabel.setTextColor(green);
                btSublabel.setAlpha(1f);
                btIcon.setColorFilter(green);
            } else {
                btSublabel.setText(R.string.cast_bt_not_connected);
                // Not-connected state uses the themed card text color.
                btSublabel.setTextColor(cardTextColor);
                btSublabel.setAlpha(0.65f);
                btIcon.setColorFilter(cardTextColor);
            }
            // Only expands: btAutoExpand decides from each rendered connection state, and a false
            // answer leaves the panel as the user left it.
            if (btAutoExpand.onConnectionRendered(connected)) setBtPanelExpanded(true);
            try {
                boolean autoplay = MusicService.localDataBase != null
                        && MusicService.localDataBase.getBoolean("listen_earphones");
                // setChecked runs only on a mismatch; a missing database reads as autoplay off.
                if (btAutoPlaySwitch.isChecked() != autoplay) btAutoPlaySwitch.setChecked(autoplay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the requested state first, rotates the chevron, then picks one of three panel
     * transitions depending on visibility and alpha.
     */
    private void setBtPanelExpanded(boolean expanded) {
        try {
            btPanelExpanded = expanded;
            if (btChevron != null) {
                // Rotation is absolute, 180 when expanded and 0 when collapsed, so repeated calls
                // with the same value leave the chevron where it is.
                btChevron.animate().rotation(expanded ? 180f : 0f).setDuration(150).start();
            }
            if (btPanel == null) return;
            // Showing from GONE starts at alpha 0 and fades to 1 over PANEL_FADE_IN_MS.
            if (expanded && btPanel.getVisibility() != View.VISIBLE) {
                btPanel.setVisibility(View.VISIBLE);
                btPanel.setAlpha(0f);
                btPanel.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (expanded && btPanel.getAlpha() < 1f) {
                btPanel.animate().cancel();
                btPanel.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (!expanded && btPanel.getVisibility() != View.GONE) {
                btPanel.animate().alpha(0f).setDuration(PANEL_FADE_OUT_MS)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                // Hiding is deferred until the fade ends. An expand that arrives
                                // during the fade-out cancels this fade, so this end action does
                                // not run.
                                btPanel.setVisibility(View.GONE);
                            }
                        }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three-way transition as the Bluetooth panel, applied to the empty-state body and its
     * chevron.
     */
    private void setEmptyBodyExpanded(boolean expanded) {
        try {
            // The flag is stored before any null view check, so header taps keep toggling it even
            // if the body view is absent.
            emptyBodyExpanded = expanded;
            if (emptyChevron != null) {
                emptyChevron.animate().rotation(expanded ? 180f : 0f).setDuration(150).start();
            }
            if (emptyBody == null) return;
            if (expanded && emptyBody.getVisibility() != View.VISIBLE) {
                emptyBody.setVisibility(View.VISIBLE);
                emptyBody.setAlpha(0f);
                emptyBody.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (expanded && emptyBody.getAlpha() < 1f) {
                emptyBody.animate().cancel();
                emptyBody.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (!expanded && emptyBody.getVisibility() != View.GONE) {
                emptyBody.animate().alpha(0f).setDuration(PANEL_FADE_OUT_MS)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                // Reached only if the fade-out completes; a re-expand during the
                                // fade cancels it before this action runs.
                                emptyBody.setVisibility(View.GONE);
                            }
                        }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ───── Wi-Fi section ─────

    private void initWifiSection() {
        // Wires the Wi-Fi status views to their settings screens, the manual-address row to its
        // dialog and the empty-state header to its toggle, then sets up the flow-mode row.
        try {
            // Wi-Fi-state row opens Wi-Fi settings; the VPN pill opens the VPN list.
            View.OnClickListener wifiSettings = new OnClickListener() {
                @Override public void onClick(View v) {
                    openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction.OPEN_WIFI_SETTINGS);
                }
            };
            wifiQuietLine.setOnClickListener(wifiSettings);
            wifiAlertPill.setOnClickListener(wifiSettings);
            wifiVpnPill.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction.OPEN_VPN_SETTINGS);
                }
            });
            // A single listener instance, attached only to the manual-address row.
            View.OnClickListener manual = new OnClickListener() {
                @Override public void onClick(View v) {
                    showManualIpDialog();
                }
            };
            manualIpRow.setOnClickListener(manual);
            // The empty-state header is optional; without it the body stays at its initial
            // expanded state.
            View emptyHeader = findViewById(R.id.cast_sheet_empty_header);
            if (emptyHeader != null) {
                emptyHeader.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        setEmptyBodyExpanded(!emptyBodyExpanded);
                    }
                });
            }
            // Flow-mode wiring runs last and shares this try block, so a failure above also skips
            // it.
            initFlowModeRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole Wi-Fi section from one transport snapshot and one set of branch tokens;
     * each token independently shows or hides its view, so several can be visible together.
     */
    private void renderWifiSection() {
        try {
            if (engine == null) return;
            // Wi-Fi, cellular and VPN state come from a single snapshot, so every check in this
            // render sees the same transports.
            CastSheetDiagnostics.TransportSnapshot snap = CastSheetDiagnostics.readTransports(getContext());
            // Whether the list holds real remote devices is decided from the engine's full list,
            // not from the adapter's filtered copy.
            boolean devices = CastSheetDiagnostics.hasRealRemoteDevices(engine.getDevices());
            // helpDelayElapsed is passed through unchanged, so before the 8000 ms delay the tokens
            // are computed as if help were not yet due.
            EnumSet<CastSheetDiagnostics.WifiBranchState> tokens = CastSheetDiagnostics.decideWifiBranch(
                    snap.wifi, snap.cellular, snap.vpn, devices, helpDelayElapsed);

            // Caption text and pro-chip visibility come from one decision; a null network name
            // from resolveNetworkName is passed through, along with the fallback string.
            CastSheetDiagnostics.WifiCaption caption = CastSheetDiagnostics.composeWifiCaption(
                    getContext().getString(R.string.cast_caption_wifi),
                    resolveNetworkName(),
                    getContext().getString(R.string.cast_sheet_network_fallback),
                    CastSheetDiagnostics.isWifiCastGated(true, false, true, true));
            wifiCaption.setText(caption.text);
            wifiProChip.setVisibility(caption.proChipVisible ? View.VISIBLE : View.GONE);

            // The DEVICES token alone controls the spinner, the list, the probe status and the
            // Wi-Fi panel.
            boolean showDevices = tokens.contains(CastSheetDiagnostics.WifiBranchState.DEVICES);
            discoverySpinner.setVisibility(showDevices ? View.VISIBLE : View.GONE);
            deviceList.setVisibility(showDevices ? View.VISIBLE : View.GONE);
            // Probe status is rendered only when the device list shows; otherwise it is hidden
            // while its timers keep running until they finish or are cleared.
            if (showDevices) {
                renderManualProbeStatus();
            } else if (manualProbeStatus != null) {
                manualProbeStatus.setVisibility(View.GONE);
            }

            // The Wi-Fi panel is shown whenever DEVICES is the Wi-Fi answer.
            wifiPanel.setVisibility(showDevices ? View.VISIBLE : View.GONE);
            wifiQuietLine.setVisibility(tokens.contains(
                    CastSheetDiagnostics.WifiBranchState.COLLAPSED_NO_WIFI) ? View.VISIBLE : View.GONE);
            wifiAlertPill.setVisibility(tokens.contains(
                    CastSheetDiagnostics.WifiBranchState.ALERT_CELL_ONLY) ? View.VISIBLE : View.GONE);
            wifiVpnPill.setVisibility(tokens.contains(
                    CastSheetDiagnostics.WifiBranchState.WARN_VPN) ? View.VISIBLE : View.GONE);
            emptyState.setVisibility(tokens.contains(
                    CastSheetDiagnostics.WifiBranchState.EMPTY_HELP) ? View.VISIBLE : View.GONE);

            // The session note names the active device whenever a session is active, regardless of
            // which Wi-Fi tokens are set.
            CastDevice432 active = engine.getActiveDevice();
            if (engine.isSessionActive() && active != null) {
                // A null or empty device name falls back to R.string.cast_device_fallback_name.
                String name = (active.name != null && !active.name.isEmpty())
                        ? active.name : getContext().getString(R.string.cast_device_fallback_name);
                wifiSessionNote.setText(getContext().getString(R.string.cast_wifi_session_note, name));
                wifiSessionNote.setVisibility(View.VISIBLE);
            } else {
                wifiSessionNote.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the sanitized SSID of the current Wi-Fi connection, or null when there is no
     * WifiManager, no connection info or an exception.
     */
    private String resolveNetworkName() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                // The raw value from getSSID goes through sanitizeSsid before it can reach the
                // caption.
                if (info != null) return CastSheetDiagnostics.sanitizeSsid(info.getSSID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each action to a Settings intent; any action other than VPN or Bluetooth opens Wi-Fi.
     * Launch failures are printed and otherwise ignored.
     */
    private void openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction action) {
        try {
            if (action == CastSheetDiagnostics.ConnectivityAction.OPEN_VPN_SETTINGS) {
                getContext().startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
            } else if (action == CastSheetDiagnostics.ConnectivityAction.OPEN_BLUETOOTH_SETTINGS) {
                getContext().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } else if (Build.VERSION.SDK_INT >= 29) {
                try {
                    getContext().startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                    return;
                } catch (Exception panelError) {
                    panelError.printStackTrace();
                }
                // Reached only if starting the panel threw, so the full Wi-Fi settings screen is
                // opened as a fallback.
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else {
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ───── Flow-mode row ─────

    private void initFlowModeRow() {
        // Sets the switch from the stored cast_flow_mode flag, then attaches the listener that
        // persists changes, and routes taps on the row and info icon to the explainer dialog.
        try {
            flowSwitch = findViewById(R.id.cast_sheet_flow_switch);
            View flowRow = findViewById(R.id.cast_sheet_flow_row);
            // Defaults to off when the database is missing or the read throws.
            boolean flowOn = false;
            try {
                flowOn = MusicService.localDataBase != null
                        && MusicService.localDataBase.getBoolean("cast_flow_mode");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set before the checked-change listener is attached, so this initial state is not
            // written back.
            flowSwitch.setChecked(flowOn);
            // Every change, whether from the user or from code, stores the new value when the
            // database exists.
            flowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (MusicService.localDataBase != null) {
                            MusicService.localDataBase.putBoolean("cast_flow_mode", isChecked);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            View.OnClickListener explain = new OnClickListener() {
                @Override public void onClick(View v) {
                    showFlowModeExplainer();
                }
            };
            // Tapping the row itself opens the explainer; only the switch changes the setting.
            flowRow.setOnClickListener(explain);
            ImageView flowInfo = findViewById(R.id.cast_sheet_flow_info);
            if (flowInfo != null) {
                try { // accent tint for the info icon
                    DrawableCompat.setTint(flowInfo.getDrawable().mutate(), accentColor());
                } catch (Exception tintError) {
                    tintError.printStackTrace();
                }
                flowInfo.setOnClickListener(explain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a single OK dialog colored with Constants.primaryColor; the OK button has no action
     * beyond closing it.
     */
    private void showFlowModeExplainer() {
        try {
            LovelyStandardDialog dialog = new LovelyStandardDialog(getContext(),
                    AlertHelper.getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setTopTitle(R.string.cast_flow_mode_title);
            dialog.setMessage(R.string.cast_flow_mode_explainer);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ───── manual IP fallback (DLNA) ─────

    private void showManualIpDialog() {
        // Prefills the input with the last saved address; a missing database throws here and is
        // treated as no saved value.
        String saved;
        try {
            saved = MusicService.localDataBase.getString(KEY_MANUAL_DLNA_IP);
        } catch (Exception e) {
            e.printStackTrace();
            // A null saved value becomes an empty initial input below.
            saved = null;
        }
        try {
            // Themed input dialog: pitcher top/button colors and the shared dialog theme.
            int accent = accentColor();
            // Dialog colors use the primary color for the top bar and accentColor for the buttons,
            // the latter falling back when the primary color is 0.
            LovelyCustomTextInputDialog dialog = new LovelyCustomTextInputDialog(getContext(),
                    AlertHelper.getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setTopTitle(R.string.cast_connect_by_ip);
            dialog.setMessage(R.string.cast_connect_by_ip_message);
            dialog.setCancelable(true);
            // Centers the typed address inside the input field.
            dialog.inputField.setGravity(Gravity.CENTER);
            // Each input is checked with isPlausibleManualAddress, and
            // R.string.cast_connect_by_ip_error is the message paired with that filter.
            dialog.setInitialInput(saved == null ? "" : saved)
                    .setHint(R.string.cast_connect_by_ip_hint)
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setInputFilter(R.string.cast_connect_by_ip_error, new LovelyCustomTextInputDialog.TextFilter() {
                        @Override public boolean check(String text) {
                            return CastSheetDiagnostics.isPlausibleManualAddress(text);
                        }
                    })
                    .setConfirmButtonColor(accent)
                    .setNegativeButtonColor(accent)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setConfirmButton(android.R.string.ok,
                            new LovelyCustomTextInputDialog.OnTextInputConfirmListener() {
                        @Override public void onTextInputConfirmed(String text) {
                            try {
                                String address = text.trim();
                                MusicService.localDataBase.putString(KEY_MANUAL_DLNA_IP, address);
                                // Saving comes first, so the engine's rescan in
                                // startManualProbeFeedback can see the new address.
                                startManualProbeFeedback(address);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the address and start time, asks the engine to rescan, and restarts both probe
     * timers, so a second confirm resets the 20000 ms window instead of stacking callbacks.
     */
    private void startManualProbeFeedback(String address) {
        try {
            manualProbeAddress = address;
            manualProbeStartMs = SystemClock.elapsedRealtime();
            // Start time is taken before the rescan, so elapsed time is measured from the confirm,
            // not from rescan completion.
            if (engine != null) engine.rescanManualAddress();
            mainHandler.removeCallbacks(manualProbeTimeoutRunnable);
            // Scheduled at 20100 ms so the final render lands after the timeout boundary.
            mainHandler.postDelayed(manualProbeTimeoutRunnable, MANUAL_PROBE_TIMEOUT_MS + 100);
            mainHandler.removeCallbacks(manualProbePollRunnable);
            mainHandler.postDelayed(manualProbePollRunnable, MANUAL_PROBE_POLL_MS);
            // Renders immediately so feedback appears without waiting for the first 2000 ms poll.
            renderWifiSection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the probe decision to the status line: plain dimmed text while searching, an orange
     * warning pill for the two failure results, and hidden otherwise.
     */
    private void renderManualProbeStatus() {
        try {
            if (manualProbeStatus == null) return;
            // With no probe ever started, manualProbeStartMs is 0 and the elapsed value is the
            // full uptime; decideManualProbeFeedback also receives the null address to decide that
            // case.
            long now = SystemClock.elapsedRealtime();
            // TV details from the engine feed both the decision and, in the TV-info case, the
            // label.
            SamsungTvInfo tvInfo = engine != null ? engine.getManualProbeSamsungInfo() : null;
            // Inputs are the address, elapsed milliseconds, timeout, current device list and TV
            // info; the engine's list may be null when there is no engine.
            CastSheetDiagnostics.ManualProbeState state = CastSheetDiagnostics.decideManualProbeFeedback(
                    manualProbeAddress, now - manualProbeStartMs, MANUAL_PROBE_TIMEOUT_MS,
                    engine != null ? engine.getDevices() : null, tvInfo);
            switch (state) {
                case SEARCHING:
                    manualProbeStatus.setText(getContext().getString(
                            R.string.cast_manual_probe_searching, manualProbeAddress));
                    // Plain status line while searching; the warning pill is for results.
                    manualProbeStatus.setBackground(null);
                    manualProbeStatus.setTextColor(themedCardTextColor());
                    manualProbeStatus.setAlpha(0.8f);
                    manualProbeStatus.setVisibility(View.VISIBLE);
                    break;
                case NOT_FOUND:
                    manualProbeStatus.setText(getContext().getString(
                            R.string.cast_manual_probe_not_found, manualProbeAddress));
                    manualProbeStatus.setBackgroundResource(R.drawable.bg_conn_pill_warning);
                    manualProbeStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                    manualProbeStatus.setAlpha(1f);
                    manualProbeStatus.setVisibility(View.VISIBLE);
                    break;
                // The TV label is built from the reported name and model, with
                // R.string.cast_manual_probe_samsung_unknown as the fallback text.
                case SAMSUNG_NO_CAST: {
                    String tvLabel = CastSheetDiagnostics.composeSamsungTvLabel(
                            tvInfo != null ? tvInfo.name : null,
                            tvInfo != null ? tvInfo.modelName : null,
                            getContext().getString(R.string.cast_manual_probe_samsung_unknown));
                    manualProbeStatus.setText(getContext().getString(
                            R.string.cast_manual_probe_samsung, tvLabel));
                    manualProbeStatus.setBackgroundResource(R.drawable.bg_conn_pill_warning);
                    manualProbeStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                    manualProbeStatus.setAlpha(1f);
                    manualProbeStatus.setVisibility(View.VISIBLE);
                    break;
                }
                case FOUND:
                    // The device now shows in the list; end the probe and hide the status.
                    clearManualProbeFeedback();
                    manualProbeStatus.setVisibility(View.GONE);
                    break;
                default:
                    manualProbeStatus.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the probe without rendering: the poll loop stops on the null address and both pending
     * callbacks are removed.
     */
    private void clearManualProbeFeedback() {
        manualProbeAddress = null;
        mainHandler.removeCallbacks(manualProbeTimeoutRunnable);
        mainHandler.removeCallbacks(manualProbePollRunnable);
    }

    /** The active pitch-target label (432/528/custom). */
    public static String targetHzLabel() {
        // A custom pitch wins when enabled and positive: 432.0 becomes "432Hz" while 432.5 becomes
        // "432.5Hz". Otherwise LOVE gives "528Hz", and every other value, including errors, gives
        // "432Hz".
        try {
            if (Constants.useCustomPitch && Constants.customTargetHz > 0f) {
                float hz = Constants.customTargetHz;
                // The whole-number check compares the float with its rounded value, so only
                // fractional targets keep the decimal.
                return hz == Math.round(hz) ? (Math.round(hz) + "Hz") : (hz + "Hz");
            }
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) return "528Hz";
            if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) return "432Hz";
            return "432Hz";
        } catch (Exception e) {
            e.printStackTrace();
            return "432Hz";
        }
    }

    // ───────────────── device adapter ─────────────────

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {
        /**
         * The adapter owns its own list; setDevices copies entries into it instead of keeping the
         * caller's list.
         */
        private final List<CastDevice432> devices = new ArrayList<>();

        /**
         * Clears and refills on every render, dropping null entries and LOCAL devices; a null list
         * leaves the adapter empty.
         */
        void setDevices(List<CastDevice432> list) {
            devices.clear();
            if (list != null) {
                for (CastDevice432 d : list) {
                    // LOCAL devices are kept out of the visible list.
                    if (d != null && d.protocol != CastDevice432.Protocol.LOCAL) devices.add(d);
                }
            }
            // The whole list is rebound each time, so every visible row re-reads the engine's
            // session state in bind.
            notifyDataSetChanged();
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, as RecyclerView requires.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cast_device, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            // Positions index the filtered list, so they do not match indexes in the engine's
            // list.
            holder.bind(devices.get(position));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    private class DeviceHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView sublabel;
        private final TextView liveBadge;
        private final ProgressBar spinner;
        private final ImageView settings;

        /**
         * Looks up the row's child views and colors name, sublabel and icons for the card once per
         * holder; bind does not repeat this coloring.
         */
        DeviceHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.cast_device_icon);
            name = itemView.findViewById(R.id.cast_device_name);
            sublabel = itemView.findViewById(R.id.cast_device_sublabel);
            liveBadge = itemView.findViewById(R.id.cast_device_live_badge);
            spinner = itemView.findViewById(R.id.cast_device_spinner);
            settings = itemView.findViewById(R.id.cast_device_settings);
            // Theme the row's text and icons for the card they sit on.
            try {
                int color = themedCardTextColor();
                name.setTextColor(color);
                sublabel.setTextColor(color);
                icon.setColorFilter(color);
                settings.setColorFilter(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Recomputes every per-row indicator from the engine at bind time and installs a fresh
         * click listener capturing this device.
         */
        void bind(final CastDevice432 device) {
            try {
                name.setText(device.name);
                icon.setImageResource(iconFor(device));

                CastDevice432 active = engine != null ? engine.getActiveDevice() : null;
                // Rows are matched to the active device by key(), not by object identity, so a
                // rebuilt device object still shows as active.
                boolean isActive = active != null && active.key().equals(device.key());
                CastEngine.SessionState state = engine != null
                        ? engine.getState() : CastEngine.SessionState.IDLE;
                // The spinner shows only on the active row while connecting; a null engine counts
                // as IDLE.
                boolean busy = isActive && state == CastEngine.SessionState.CONNECTING;
                spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
                // LIVE badge: live media is being cast to this device
                boolean live = isActive && state == CastEngine.SessionState.CASTING
                        && engine.getActiveMedia() != null
                        && engine.getActiveMedia().isLive;
                liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
                // The settings icon shows only for DLNA devices.
                settings.setVisibility(device.protocol == CastDevice432.Protocol.DLNA
                        ? View.VISIBLE : View.GONE);

                // The sublabel uses the same isActive and state values that drove the spinner and
                // badge.
                sublabel.setText(sublabelFor(device, isActive, state));

                itemView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            // While Wi-Fi casting is gated, the tap opens the subscription view instead.
                            if (interceptWifiCastGate(getContext())) return;
                            if (engine != null) {
                                engine.connectTo(device);
                                renderAll();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * State text applies only to the active row in CONNECTING, CASTING or ERROR; any other
         * case falls through to a fixed protocol label.
         */
        private String sublabelFor(CastDevice432 device, boolean isActive, CastEngine.SessionState state) {
            try {
                if (isActive) {
                    if (state == CastEngine.SessionState.CONNECTING) {
                        return getContext().getString(R.string.cast_state_connecting);
                    }
                    if (state == CastEngine.SessionState.CASTING) {
                        // For example, a casting row with the LOVE pitch shows the casting string
                        // followed by " · 528Hz".
                        return getContext().getString(R.string.cast_state_casting)
                                + " · " + targetHzLabel();
                    }
                    if (state == CastEngine.SessionState.ERROR) {
                        return CastSheetDiagnostics.composeErrorSublabel(
                                getContext().getString(R.string.cast_state_error),
                                engine != null ? engine.getLastError() : null);
                    }
                }
                // Protocols not listed below, including LOCAL, get an empty label.
                switch (device.protocol) {
                    case CAST:
                        return "Chromecast";
                    case DLNA:
                        return "DLNA";
                    case SIMULATED:
                        return "Simulated";
                    default:
                        return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Picks a drawable by device type; any type other than PHONE or TV gets the generic cast
         * icon.
         */
        private int iconFor(CastDevice432 device) {
            switch (device.type) {
                case PHONE: return R.drawable.ic_phone_android;
                case TV: return R.drawable.tv;
                default: return R.drawable.cast;
            }
        }
    }
}
