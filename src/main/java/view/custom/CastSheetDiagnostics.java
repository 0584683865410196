package view.custom;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import managers.cast.dlna.SamsungTvInfo;
import managers.cast.engine.CastDevice432;
import managers.data.TimeUtilities;

/**
 * Decision logic for the cast sheet's diagnostics. Every {@code decide*} method
 * takes primitives / DTOs and returns a decision, so it can be exercised on a
 * plain JVM. A few thin live readers ({@link android.net.ConnectivityManager},
 * {@link android.media.AudioManager}, {@link android.bluetooth.BluetoothAdapter})
 * feed those decisions and never throw.
 */
public final class CastSheetDiagnostics {

    private CastSheetDiagnostics() {
    }

    // ------------------------------------------------------------------
    // Wi-Fi / VPN / main-vs-collapsed branch
    // ------------------------------------------------------------------
    public enum WifiBranchState {
        DEVICES,          // full main branch (title + device rows)
        COLLAPSED_NO_WIFI, // neither Wi-Fi nor cellular
        ALERT_CELL_ONLY,   // specifically cellular without wifi: alert treatment
        WARN_VPN,          // Wi-Fi present and a VPN transport is active
        EMPTY_HELP         // help delay elapsed without any real remote device
    }

    /**
     * @param wifiTransport      a current Wi-Fi network exists
     * @param cellularTransport  a current cellular network exists
     * @param vpnTransport       a current VPN transport exists (true even when
     *                           {@code wifiTransport} is also true)
     * @param hasRealRemoteDevices see {@link #hasRealRemoteDevices}
     * @param helpDelayElapsed   the empty-list help delay has elapsed
     */
    public static EnumSet<WifiBranchState> decideWifiBranch(boolean wifiTransport, boolean cellularTransport,
                                                            boolean vpnTransport, boolean hasRealRemoteDevices,
                                                            boolean helpDelayElapsed) {
        // Without Wi-Fi the result holds exactly one state and never DEVICES, so VPN and
        // empty-help flags are not raised off Wi-Fi. Cellular wins over the plain collapsed state
        // only when Wi-Fi is absent.
        if (!wifiTransport) {
            return EnumSet.of(cellularTransport ? WifiBranchState.ALERT_CELL_ONLY
                    : WifiBranchState.COLLAPSED_NO_WIFI);
        }
        // On Wi-Fi DEVICES is always present; WARN_VPN and EMPTY_HELP are added on top of it, so
        // callers must render them alongside the device list rather than instead of it.
        EnumSet<WifiBranchState> states = EnumSet.of(WifiBranchState.DEVICES);
        if (vpnTransport) states.add(WifiBranchState.WARN_VPN);
        // Both conditions are needed: before the delay elapses an empty list shows no help, and
        // any Cast or DLNA device suppresses it even after the delay.
        if (helpDelayElapsed && !hasRealRemoteDevices) states.add(WifiBranchState.EMPTY_HELP);
        return states;
    }

    /**
     * "Real remote device" = Protocol is CAST or DLNA. Any other protocol does
     * not count.
     */
    public static boolean hasRealRemoteDevices(List<CastDevice432> filtered) {
        // A null list counts as no devices; null entries are skipped rather than failing the scan.
        if (filtered == null) return false;
        for (CastDevice432 d : filtered) {
            if (d != null && isRealRemoteProtocol(d.protocol)) return true;
        }
        return false;
    }

    static boolean isRealRemoteProtocol(CastDevice432.Protocol protocol) {
        return protocol == CastDevice432.Protocol.CAST || protocol == CastDevice432.Protocol.DLNA;
    }

    // ------------------------------------------------------------------
    // Bluetooth row + sublabel precedence + name sanitization
    // ------------------------------------------------------------------
    public enum BtRowState {
        CONNECTED,
        NOT_CONNECTED
    }

    public static BtRowState decideBtRow(boolean bluetoothEnabled, boolean a2dpConnected) {
        return (bluetoothEnabled && a2dpConnected) ? BtRowState.CONNECTED : BtRowState.NOT_CONNECTED;
    }

    /** Precedence is strict — nothing else is ever shown alongside this sublabel. */
    public enum BtSublabelKind {
        CONNECTED_NAMED, // connected, with a device name
        CONNECTED,       // connected, name absent/suppressed
        NOT_CONNECTED    // "Not connected"
    }

    public static final class BtSublabelChoice {
        public final BtSublabelKind kind;
        public final String deviceName; // already sanitized; null unless kind==CONNECTED_NAMED
        BtSublabelChoice(BtSublabelKind kind, String deviceName) {
            this.kind = kind;
            this.deviceName = deviceName;
        }
    }

    public static BtSublabelChoice decideBtSublabel(boolean bluetoothEnabled, boolean a2dpConnected,
                                                    String sanitizedName) {
        // Routing through decideBtRow keeps the sublabel and the row in agreement; a name is never
        // shown while the row reads not connected.
        if (decideBtRow(bluetoothEnabled, a2dpConnected) != BtRowState.CONNECTED) {
            return new BtSublabelChoice(BtSublabelKind.NOT_CONNECTED, null);
        }
        // The name is expected to be already sanitized, so null here means suppressed and falls
        // through to the unnamed connected label.
        if (sanitizedName != null) {
            return new BtSublabelChoice(BtSublabelKind.CONNECTED_NAMED, sanitizedName);
        }
        return new BtSublabelChoice(BtSublabelKind.CONNECTED, null);
    }

    /**
     * Name sanitization: suppress the name if it is empty/whitespace, literally
     * "Bluetooth"/"A2DP"/"Speaker"/"Headset"/"null" (case-insensitive), or equal
     * (trimmed, case-insensitive) to the given phone model or manufacturer.
     * Otherwise ellipsize past {@link #BT_NAME_MAX_CHARS}.
     * Returns the cleaned name ready for display, or {@code null} when it should
     * be suppressed.
     */
    static final int BT_NAME_MAX_CHARS = 24;

    public static String sanitizeBtDeviceName(String rawName, String buildModel, String buildManufacturer) {
        if (rawName == null) return null;
        // Trimming first means the model, manufacturer and placeholder checks below all compare
        // the trimmed form, so "  Speaker " is still suppressed.
        String name = rawName.trim();
        if (name.isEmpty()) return null;
        // A name equal to the phone's own model or manufacturer is suppressed; a null model or
        // manufacturer never matches.
        if (equalsTrimmedIgnoreCase(name, buildModel) || equalsTrimmedIgnoreCase(name, buildManufacturer)) {
            return null;
        }
        final String[] bogus = {"bluetooth", "a2dp", "speaker", "headset", "null"};
        for (String b : bogus) {
            if (name.equalsIgnoreCase(b)) return null;
        }
        // Example: a 30-character name keeps its first 23 characters, drops trailing spaces from
        // those, then gains one ellipsis, so the result is at most 24 characters.
        if (name.length() > BT_NAME_MAX_CHARS) {
            // Leave room for the ellipsis glyph itself.
            name = name.substring(0, BT_NAME_MAX_CHARS - 1).trim() + "\u2026";
        }
        return name;
    }

    private static boolean equalsTrimmedIgnoreCase(String a, String b) {
        // Only the second argument is null-checked; the first is always the already trimmed,
        // non-null name.
        if (b == null) return false;
        return a.equalsIgnoreCase(b.trim());
    }

    /**
     * Resolves the product name of the first connected A2DP output, unsanitized.
     * Returns {@code null} when there is no connected A2DP output, when it has no
     * product name, or on any API failure — callers treat a {@code null} result
     * as "no name to show", never as an error. Reads
     * {@link AudioManager#getDevices(int)}.
     */
    public static String resolveBtDeviceName(Context context) {
        if (context == null) return null;
        try {
            AudioManager am = (AudioManager) context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return null;
            // Only output devices are listed, so an A2DP input never supplies the name.
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices == null) return null;
            for (AudioDeviceInfo info : devices) {
                // The first A2DP output decides the result even when it has no product name; later
                // A2DP outputs are not tried.
                if (info != null && info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    CharSequence product = info.getProductName();
                    return product != null ? product.toString() : null;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Phone card sublabel
    // ------------------------------------------------------------------
    public enum PhoneSublabel {
        PLAYING_HERE,
        TAP_TO_PLAY
    }

    /**
     * @param anySessionActive a cast session is active
     * @param isActive          playback is running locally
     */
    public static PhoneSublabel decidePhoneSublabel(boolean anySessionActive, boolean isActive) {
        // PLAYING_HERE needs both local playback and no cast session; an active cast session
        // always shows TAP_TO_PLAY, even while local playback runs.
        return (!anySessionActive && isActive) ? PhoneSublabel.PLAYING_HERE : PhoneSublabel.TAP_TO_PLAY;
    }

    // ------------------------------------------------------------------
    // Wi-Fi-as-source caption: text plus the gated state.
    // ------------------------------------------------------------------
    public static final class WifiCaption {
        public final String text;
        public final boolean proChipVisible;

        WifiCaption(String text, boolean proChipVisible) {
            this.text = text;
            this.proChipVisible = proChipVisible;
        }
    }

    /**
     * @param wifiCaptionPrefix   resolved caption label text
     * @param sanitizedSsidOrNull the network name when known, else null
     * @param fallbackLabel       shown when the network name is null or blank
     * @param gated               becomes {@link WifiCaption#proChipVisible}
     */
    public static WifiCaption composeWifiCaption(String wifiCaptionPrefix, String sanitizedSsidOrNull,
                                                 String fallbackLabel, boolean gated) {
        // A blank network name counts as unknown, so the fallback label is used for
        // whitespace-only input as well as null.
        String name = (sanitizedSsidOrNull == null || sanitizedSsidOrNull.trim().isEmpty())
                ? fallbackLabel : sanitizedSsidOrNull;
        // The prefix and name are joined with a middle dot; a null prefix is concatenated as text,
        // not rejected.
        return new WifiCaption(wifiCaptionPrefix + " \u00b7 " + name, gated);
    }

    /**
     * Strips quotes around the SSID and rejects the unavailable-name sentinels
     * (empty, containing "unknown ssid", or "0x").
     */
    public static String sanitizeSsid(String rawSsidOrNull) {
        if (rawSsidOrNull == null) return null;
        // All double quotes are removed, not only the outer pair, before the sentinel checks run.
        String ssid = rawSsidOrNull.replace("\"", "").trim();
        // The "unknown ssid" check is case-sensitive and matches anywhere in the name; "0x" must
        // be the whole name.
        if (ssid.isEmpty() || ssid.contains("unknown ssid") || "0x".equals(ssid)) return null;
        return ssid;
    }

    // ------------------------------------------------------------------
    // Manual host probe: client-side format gate + a pure read of the
    // discovered device list.
    // ------------------------------------------------------------------

    /**
     * Client-side format gate only: accepted shapes are hostname or IPv4, with
     * optional {@code :port}, an optional {@code http://}/{@code https://} prefix
     * and an optional path. Rejects an empty address or embedded whitespace
     * rather than throwing. Returns {@code true} exactly when
     * {@link #extractProbeHost} accepts the input.
     */
    public static boolean isPlausibleManualAddress(String raw) {
        return extractProbeHost(raw) != null;
    }

    /**
     * Strips an optional {@code http://}/{@code https://} scheme, any path and an
     * optional {@code :port} suffix, returning the lower-cased bare host, or
     * {@code null} when {@code raw} fails the plausibility check.
     */
    static String extractProbeHost(String raw) {
        if (raw == null) return null;
        String addr = raw.trim();
        if (addr.isEmpty()) return null;
        // Hostnames/IPs never contain whitespace; reject rather than crash.
        for (int i = 0; i < addr.length(); i++) {
            if (Character.isWhitespace(addr.charAt(i))) return null;
        }
        // Strip an optional http:// or https:// prefix.
        if (addr.regionMatches(true, 0, "http://", 0, 7)) {
            addr = addr.substring(7);
        } else if (addr.regionMatches(true, 0, "https://", 0, 8)) {
            addr = addr.substring(8);
        }
        // Drop any path.
        int slash = addr.indexOf('/');
        // The path is cut before the port is parsed, so "host:8008/setup" keeps its port and loses
        // "/setup".
        if (slash >= 0) addr = addr.substring(0, slash);
        // Strip an optional :port; a non-numeric or out-of-range port rejects
        // the whole address.
        int colon = addr.indexOf(':');
        if (colon >= 0) {
            // A second colon (bare IPv6) is rejected rather than mistaken for a
            // port delimiter.
            if (addr.indexOf(':', colon + 1) >= 0) return null;
            String host = addr.substring(0, colon);
            String portStr = addr.substring(colon + 1);
            // Five digits at most keeps the running sum within int range before the range check;
            // for example "99999" gives 99999, which then fails the 65535 limit.
            if (portStr.isEmpty() || portStr.length() > 5) return null;
            int port = 0;
            for (int i = 0; i < portStr.length(); i++) {
                char c = portStr.charAt(i);
                if (c < '0' || c > '9') return null;
                port = port * 10 + (c - '0');
            }
            // Port 0 is rejected, as is any value above 65535; "8009" passes and is discarded,
            // since only the host is returned.
            if (port < 1 || port > 65535) return null;
            addr = host;
        }
        if (!isPlausibleHost(addr)) return null;
        // Lower-casing with a fixed locale gives the same host whatever the device language, so
        // matching against device addresses is stable.
        return addr.toLowerCase(Locale.US);
    }

    /**
     * Accepts an IPv4 dotted quad (each octet 0-255) or a hostname: a
     * dot-separated sequence of labels of {@code [a-zA-Z0-9-]}, none empty,
     * none starting or ending with {@code -}.
     */
    static boolean isPlausibleHost(String host) {
        if (host == null || host.isEmpty()) return false;
        // IPv4: all chars are digits or dots and there are exactly 4 octets.
        boolean allDigitsOrDots = true;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!((c >= '0' && c <= '9') || c == '.')) {
                allDigitsOrDots = false;
                break;
            }
        }
        // Any string made only of digits and dots is judged as IPv4 and never as a hostname, so
        // "1.2.3" fails instead of passing as three numeric labels.
        if (allDigitsOrDots) {
            // The -1 limit keeps trailing empty parts, so "1.2.3.4." yields five parts and is
            // rejected.
            String[] octets = host.split("\\.", -1);
            if (octets.length != 4) return false;
            for (String o : octets) {
                if (o.isEmpty() || o.length() > 3) return false;
                // Length is capped at three digits above, so parseInt cannot overflow here; "256"
                // fails and "010" passes as 10.
                if (Integer.parseInt(o) > 255) return false;
            }
            return true;
        }
        // Hostname.
        String[] labels = host.split("\\.", -1);
        for (String label : labels) {
            if (label.isEmpty()) return false;
            if (label.startsWith("-") || label.endsWith("-")) return false;
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '-';
                if (!ok) return false;
            }
        }
        return true;
    }

    public enum ManualProbeState {
        IDLE,            // no host entered
        SEARCHING,       // no match yet, still under the timeout
        FOUND,           // a real remote device matches the entered address
        NOT_FOUND,       // timed out without a match
        SAMSUNG_NO_CAST  // no match, but a Samsung TV was detected at the address
    }

    /**
     * Does any real remote (Cast/DLNA) device in {@code filtered} match what the
     * user entered? The entered address is reduced with {@link #extractProbeHost};
     * a device address rendered as {@code "name/ip"} matches on either half,
     * case-insensitively.
     */
    public static boolean anyDeviceMatchesAddress(List<CastDevice432> filtered, String enteredAddress) {
        String enteredHost = extractProbeHost(enteredAddress);
        if (enteredHost == null || filtered == null) return false;
        for (CastDevice432 d : filtered) {
            // Devices with no address are skipped; they can never match an entered host.
            if (d == null || d.address == null) continue;
            // Only a real Cast/DLNA device counts as a match.
            if (!isRealRemoteProtocol(d.protocol)) continue;
            // The address is compared through its string form; "name/ip" matches on either half,
            // and a string with no slash is treated as a bare IP with no name.
            String emittedAddress = d.address.toString();
            int slash = emittedAddress.indexOf('/');
            String emittedName = (slash >= 0) ? emittedAddress.substring(0, slash) : "";
            String emittedIp = (slash >= 0) ? emittedAddress.substring(slash + 1) : emittedAddress;
            if (enteredHost.equalsIgnoreCase(emittedIp)
                    || (!emittedName.isEmpty() && enteredHost.equalsIgnoreCase(emittedName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Full manual-probe state machine.
     *
     * @param enteredAddress null/blank = IDLE regardless of anything else
     * @param elapsedMs      time since the probe was started
     * @param timeoutMs      probe timeout
     * @param filtered       devices discovered so far
     * @param samsungTv      Samsung TV info detected at the address, or null
     */
    public static ManualProbeState decideManualProbeFeedback(String enteredAddress, long elapsedMs,
                                                             long timeoutMs, List<CastDevice432> filtered,
                                                             SamsungTvInfo samsungTv) {
        // A blank entry is IDLE before any other input is examined, so elapsed time and the
        // Samsung info are ignored until an address is typed.
        if (enteredAddress == null || enteredAddress.trim().isEmpty()) {
            return ManualProbeState.IDLE;
        }
        // A match wins over the Samsung result and over the timeout, so a device found late still
        // shows FOUND.
        if (anyDeviceMatchesAddress(filtered, enteredAddress)) {
            return ManualProbeState.FOUND;
        }
        // Samsung detection ends the search before the timeout; it also applies to an entry that
        // fails the format gate, since that entry simply matches nothing.
        if (samsungTv != null) {
            return ManualProbeState.SAMSUNG_NO_CAST;
        }
        // elapsedMs equal to timeoutMs already counts as NOT_FOUND.
        return elapsedMs < timeoutMs ? ManualProbeState.SEARCHING : ManualProbeState.NOT_FOUND;
    }

    /**
     * Given nullable friendly name/model plus a fallback word, compose
     * {@code "Name" (Model)} / {@code "Name"} / {@code Model} / the fallback.
     */
    public static String composeSamsungTvLabel(String friendlyNameOrNull, String modelOrNull, String fallbackWord) {
        // Blank parts are trimmed to null by the shared trimming helper, so a whitespace-only name
        // is treated as absent.
        String name = sanitizeCastErrorReason(friendlyNameOrNull);
        String model = sanitizeCastErrorReason(modelOrNull);
        if (name != null && model != null) {
            return "\"" + name + "\" (" + model + ")";
        }
        // With only one part known, the model is shown bare while the name is quoted.
        if (model != null) return model;
        if (name != null) return "\"" + name + "\"";
        return fallbackWord;
    }

    // ------------------------------------------------------------------
    // Cast banner copy + visibility
    // ------------------------------------------------------------------
    public static final class CastBannerState {
        public final boolean visible;
        public final String target; // "<device> · <caption>" when visible
        CastBannerState(boolean visible, String target) {
            this.visible = visible;
            this.target = target;
        }
    }

    /**
     * Visible whenever a cast session is active and the device name is known.
     */
    public static CastBannerState decideCastBanner(boolean sessionActive, String deviceNameOrNull, String casting500msCaption) {
        // A blank device name hides the banner even during an active session; the shown name is
        // trimmed.
        if (!sessionActive || deviceNameOrNull == null || deviceNameOrNull.trim().isEmpty()) {
            return new CastBannerState(false, null);
        }
        return new CastBannerState(true, deviceNameOrNull.trim() + " \u00b7 " + casting500msCaption);
    }

    // ------------------------------------------------------------------
    // Bluetooth dismissible banner
    // ------------------------------------------------------------------
    public static final class BtBannerState {
        public final boolean visible;
        public final String target; // null when hidden
        BtBannerState(boolean visible, String target) {
            this.visible = visible;
            this.target = target;
        }
    }

    public static BtBannerState decideBtBanner(boolean a2dpConnected, boolean castSessionActive,
                                               boolean dismissedThisSession, String sanitizedName,
                                               String listening500msCaption) {
        // The banner hides whenever a cast session is active or the user dismissed it, even while
        // A2DP stays connected.
        if (!a2dpConnected || castSessionActive || dismissedThisSession) {
            return new BtBannerState(false, null);
        }
        String target = (sanitizedName != null) ? (sanitizedName + " \u00b7 " + listening500msCaption)
                : listening500msCaption;
        return new BtBannerState(true, target);
    }

    // ------------------------------------------------------------------
    // Cast error surfacing
    // ------------------------------------------------------------------

    /**
     * Edge-triggered so the toast never repeats per tick: a
     * "was-false→now-true" transition, not a level.
     */
    public static boolean shouldToastCastError(boolean wasError, boolean isError) {
        // A steady error stays false after the first tick; clearing and re-raising the error
        // toasts again.
        return isError && !wasError;
    }

    /** Trimmed; blank/null -> null. */
    public static String sanitizeCastErrorReason(String rawOrNull) {
        if (rawOrNull == null) return null;
        String trimmed = rawOrNull.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Compose a cast-error toast body. With a resolvable device name (listener
     * device first, then the active one) the template is filled with
     * (device, reason-or-generic-title); otherwise the generic title, plus the
     * reason on its own line when there is one.
     */
    public static String composeCastErrorToast(String listenerDeviceNameOrNull, String activeDeviceNameOrNull,
                                               String lastErrorOrNull, String playFailedFormat, String genericTitle) {
        String device = sanitizeCastErrorReason(listenerDeviceNameOrNull);
        // The listener's device name wins; the active device name is used only when the first is
        // null or blank.
        if (device == null) device = sanitizeCastErrorReason(activeDeviceNameOrNull);
        String reason = sanitizeCastErrorReason(lastErrorOrNull);
        if (device != null) {
            // The format receives the device first and the reason second; with no reason the
            // generic title fills the second slot.
            return String.format(playFailedFormat, device, reason != null ? reason : genericTitle);
        }
        return reason != null ? genericTitle + "\n" + reason : genericTitle;
    }

    /** The connection-failed label, followed by " · reason" when there is a reason. */
    public static String composeErrorSublabel(String connectionFailedLabel, String lastErrorOrNull) {
        String reason = sanitizeCastErrorReason(lastErrorOrNull);
        if (reason == null) {
            return connectionFailedLabel;
        }
        return connectionFailedLabel + " \u00b7 " + reason;
    }

    // ------------------------------------------------------------------
    // Remote progress mapping. Pure data only.
    // ------------------------------------------------------------------
    public static final class RemoteProgress {
        /**
         * When valid is false, the labels are null and max and progress are 0; callers must check
         * valid before using them.
         */
        public final boolean valid; // duration > 0
        public final int max;       // duration (int)
        public final int progress;  // clamp(position, 0, duration) (int)
        public final String positionLabel; // microSecondsToTimer(clamped position)
        public final String durationLabel; // microSecondsToTimer(duration)
        RemoteProgress(boolean valid, int max, int progress, String positionLabel, String durationLabel) {
            this.valid = valid;
            this.max = max;
            this.progress = progress;
            this.positionLabel = positionLabel;
            this.durationLabel = durationLabel;
        }
    }

    /**
     * Clamps the position into [0, duration] before the (int) cast and formats
     * both labels with {@link TimeUtilities#microSecondsToTimer}.
     * {@code duration <= 0} yields {@code valid=false}.
     */
    public static RemoteProgress mapRemoteProgress(long positionMs, long durationMs) {
        if (durationMs <= 0) {
            return new RemoteProgress(false, 0, 0, null, null);
        }
        // The position is clamped into [0, duration]: -500 becomes 0 and 9000 against 6000 becomes
        // 6000. Values above Integer.MAX_VALUE wrap in the int casts below.
        long clampedPosition = Math.max(0, Math.min(positionMs, durationMs));
        return new RemoteProgress(
                true,
                (int) durationMs,
                (int) clampedPosition,
                TimeUtilities.microSecondsToTimer(clampedPosition),
                TimeUtilities.microSecondsToTimer(durationMs)
        );
    }

    /** True only when the whole-second tick differs from the last rendered one. */
    public static boolean shouldRenderRemoteTick(long lastRenderedWholeSecond, long positionMs) {
        return remoteTickSecond(positionMs) != lastRenderedWholeSecond;
    }

    /** The whole-second component of a position in milliseconds. */
    public static long remoteTickSecond(long positionMs) {
        // Integer division truncates toward zero, so 1999 gives 1 and -999 gives 0.
        return positionMs / 1000;
    }


    // Transport/VPN snapshot decision logic, decoupled from the live
    // ConnectivityManager reads below.
    public static final class TransportSnapshot {
        public final boolean wifi;
        public final boolean cellular;
        public final boolean vpn;
        public TransportSnapshot(boolean wifi, boolean cellular, boolean vpn) {
            this.wifi = wifi;
            this.cellular = cellular;
            this.vpn = vpn;
        }
    }

    /** Minimal view of one network's transport flags, for pure aggregation. */
    public interface TransportFlags {
        boolean hasVpnTransport();
        boolean hasWifiTransport();
        boolean hasCellularTransport();
    }

    public enum ConnectivityAction {
        OPEN_WIFI_SETTINGS,
        OPEN_VPN_SETTINGS,
        OPEN_BLUETOOTH_SETTINGS
    }

    /**
     * Pure core of {@link #readTransports}: null entries and individual getter
     * failures are skipped, never rethrown.
     */
    public static TransportSnapshot aggregateTransports(List<TransportFlags> networks) {
        // Each flag is an OR across every network; one network with Wi-Fi and another with VPN
        // together set both flags.
        boolean wifi = false;
        boolean cellular = false;
        boolean vpn = false;
        if (networks != null) {
            for (TransportFlags n : networks) {
                if (n == null) continue;
                // Each getter is guarded separately, so one failing getter does not hide the other
                // flags of the same network.
                try {
                    if (n.hasWifiTransport()) wifi = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (n.hasCellularTransport()) cellular = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (n.hasVpnTransport()) vpn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new TransportSnapshot(wifi, cellular, vpn);
    }

    /**
     * Live read of all current transports — iterates {@link
     * ConnectivityManager#getAllNetworks()} and aggregates across every non-null
     * network's {@link ConnectivityManager#getNetworkCapabilities}. Degrades to
     * all-false on any API throw.
     */
    public static TransportSnapshot readTransports(Context context) {
        return aggregateTransports(collectTransportFlags(context));
    }

    /**
     * True when any current network has {@code TRANSPORT_VPN}. Any API failure
     * degrades to {@code false}.
     */
    public static boolean isVpnActive(Context context) {
        try {
            // collectTransportFlags already absorbs its own failures; this catch covers anything
            // thrown outside it.
            return decideVpnActive(collectTransportFlags(context));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pure core of {@link #isVpnActive}. Returns {@code true} on the FIRST
     * network whose {@code hasVpnTransport()} reports true; skips null entries
     * and swallows individual getter failures (counted as "not VPN").
     */
    public static boolean decideVpnActive(List<TransportFlags> flags) {
        if (flags == null) return false;
        for (TransportFlags n : flags) {
            if (n == null) continue;
            try {
                // The scan stops at the first VPN hit; the remaining networks are not asked.
                if (n.hasVpnTransport()) return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /** Snapshot-gather for {@link #readTransports}/{@link #isVpnActive}; never throws. */
    private static List<TransportFlags> collectTransportFlags(Context context) {
        List<TransportFlags> snapshot = new ArrayList<>();
        if (context == null) return snapshot;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return snapshot;
            Network[] networks = cm.getAllNetworks();
            if (networks == null) return snapshot;
            for (Network network : networks) {
                if (network == null) continue;
                NetworkCapabilities capabilities = null;
                // A failing capabilities read skips only that network; the others are still
                // collected.
                try {
                    capabilities = cm.getNetworkCapabilities(network);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (capabilities == null) continue;
                // The effectively-final copy is required for capture by the anonymous class;
                // capabilities is reassigned above.
                final NetworkCapabilities caps = capabilities;
                snapshot.add(new TransportFlags() {
                    @Override
                    public boolean hasVpnTransport() {
                        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                    @Override
                    public boolean hasWifiTransport() {
                        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                    @Override
                    public boolean hasCellularTransport() {
                        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return snapshot;
    }

    /** Live {@link BluetoothAdapter#isEnabled()} read; never throws. */
    public static boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter reads as disabled.
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Live {@link AudioManager#isBluetoothA2dpOn()} read. Returns {@code false}
     * on a null context or any API failure.
     */
    public static boolean isBluetoothA2dpOn(Context context) {
        if (context == null) return false;
        try {
            AudioManager am = (AudioManager) context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            return am != null && am.isBluetoothA2dpOn();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Single-auto-expand state machine: tracks whether an auto-expand has
     * already been signaled in the current disconnected→connected cycle, and
     * re-arms once the connection is reported as gone.
     */
    public static final class BtPanelAutoExpand {
        private boolean autoExpandDone;

        /**
         * @param btSource the rendered A2DP connection state
         * @return true exactly once per disconnected→connected cycle
         */
        public boolean onConnectionRendered(boolean btSource) {
            // Any disconnected render re-arms, so the next connected render returns true again;
            // repeated connected renders return false.
            if (!btSource) {
                // Disconnected: re-arm for the next cycle.
                autoExpandDone = false;
                return false;
            }
            if (autoExpandDone) return false;
            autoExpandDone = true;
            return true;
        }
    }

    /** Wi-Fi casting is currently never gated, whatever the build or activation state. */
    public static boolean isWifiCastGated(boolean isAds, boolean BuildConfigDebugOrCI,
                                          boolean proActivated, boolean subscriptionActivated) {
        // All parameters are ignored, so the pro chip in the Wi-Fi caption stays hidden while this
        // returns false.
        return false;
    }
}
