package managers.cast.dlna;

import android.content.Context;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import managers.cast.engine.CastDevice432;
import managers.cast.engine.MediaInfo432;
import managers.cast.engine.RendererBackend;

/**
 * DLNA / UPnP renderer backend — SSDP discovery, device-description parsing,
 * metadata-rich {@code SetAVTransportURI} playback, and {@code GetTransportInfo}
 * polling for real play/pause/stop state.
 *
 * <p>Plain-text SOAP over HTTP. No protobuf, no custom framing.
 *
 * <p>Threading: every public operation hands its network work to a daemon
 * executor (any caller thread may invoke them). Device writes are serialized by a
 * single-thread control executor.
 */
public class DlnaBackend implements RendererBackend {
    public static final String PREF_MANUAL_IP = "cast_manual_ip";
    public static final String PREF_MANUAL_IP_ALT = "manual_dlna_ip";

    static final String SAMSUNG_INFO_PATH = "/api/v2/";
    static final int SAMSUNG_INFO_PORT = 8001;

    /** Test injection point for the manual-IP preference (field, not a permanent static hook). */
    interface ManualLocationSource { String get(); }

    /** Port sweep for a bare manual host. */
    static final int[] DEFAULT_PROBE_PORTS = {80, 8080, 49152, 1400, 8060};
    static final String[] PROBE_PATHS = {"/description.xml", "/xml/device_description.xml"};
    /** Brand-specific DMR locations probed for a bare manual host. */
    static final String[] BRAND_PROBE_LOCATIONS = {
            ":9197/dmr", ":52323/dmr.xml", ":55000/dmr/ddesc.xml"};
    static final String[] BRAND_PROBE_PATHS = {"/dmr", "/dmr.xml", "/dmr/ddesc.xml"};
    static final int PROBE_TIMEOUT_MS = 1500;

    /** A device unseen for this long is swept. */
    static final long DEVICE_EXPIRY_MS = 2 * 60 * 1000L;
    private static final long EXPIRY_SWEEP_INTERVAL_MS = 30 * 1000L;

    // URI-identity classification for GetPositionInfo TrackURI.
    static final int URI_UNKNOWN = 0;     // empty / NOT_IMPLEMENTED / no stream URL — unknown
    static final int URI_OURS = 1;        // contains our stream path
    static final int URI_FOREIGN = 2;     // a different, non-empty URI

    /** Polls with a foreign URI, before ours was ever seen, until the cast is declared not started. */
    static final int FOREIGN_URI_POLL_LIMIT = 5;
    /** Polls stuck in a never-active transport (NO_MEDIA_PRESENT/STOPPED) before declared not-started. */
    static final int NEVER_ACTIVE_POLL_LIMIT = 8;
    /** A natural stop within this window of the known duration reads as a completed track. */
    static final long END_SLACK_MS = 3_000L;

    // Poll cadence: default 2s. Overridable for tests.
    long pollIntervalMs = 2000L;

    // Test injection seams (no new DI framework).
    int[] probePorts = DEFAULT_PROBE_PORTS;
    int samsungInfoPort = SAMSUNG_INFO_PORT;
    ManualLocationSource manualLocationSource = DlnaBackend::readManualIpFromPrefs;
    boolean simulatedDeviceEnabled = true;
    LongSupplier clock = System::currentTimeMillis;

    /**
     * Manual-probe snapshot of the Samsung REST endpoint (GET :8001/api/v2/),
     * populated when no description candidate of the manual location answers.
     * Observation-only: never built into a CastDevice432, never polled.
     * Reset at the start of each probe.
     */
    private volatile SamsungTvInfo manualProbeSamsungInfo;
    private SsdpDiscovery ssdp;
    private SimulatedRenderer simulatedRenderer;
    private final Context appContext;

    private volatile RendererBackend.DiscoveryListener discoveryListener;
    private volatile RendererBackend.StatusCallback statusCallback;

    private final Map<String, DeviceDescriptionParser.DeviceDescription> descriptionsById =
            new ConcurrentHashMap<>();
    private final Map<String, CastDevice432> devicesById = new ConcurrentHashMap<>();
    /** Locations being probed or already probed — avoids hammering a reachable one. */
    final Set<String> probedLocations = ConcurrentHashMap.newKeySet();
    // Last-seen time per renderer UDN (ms, from `clock`) and UDN per
    // description-document location, so expiry sweeps evict the probedLocations
    // entry and a returning device rediscovers.
    private final Map<String, Long> lastSeenByUdn = new ConcurrentHashMap<>();
    private final Map<String, String> udnByLocation = new ConcurrentHashMap<>();

    private final ExecutorService controlExec =
            Executors.newSingleThreadExecutor(daemonFactory("432-dlna-control"));
    private final ExecutorService discoveryExec =
            Executors.newSingleThreadExecutor(daemonFactory("432-dlna-discovery"));
    private final ExecutorService probeExec =
            Executors.newSingleThreadExecutor(daemonFactory("432-dlna-probe"));
    private final ScheduledExecutorService pollExec =
            Executors.newSingleThreadScheduledExecutor(daemonFactory("432-dlna-poll"));
    private volatile ScheduledFuture<?> expiryTask;

    private volatile DeviceDescriptionParser.DeviceDescription session;
    private volatile CastDevice432 sessionDevice;
    private volatile MediaInfo432 sessionMedia;

    /** Incremented on each connect() and disconnect(). Every async callback captures one and bails if stale. */
    private final AtomicInteger sessionGen = new AtomicInteger();
    private volatile ScheduledFuture<?> pollTask;
    private volatile long lastPlayingPosMs = -1L;
    /** Track duration reported by the renderer while polling, -1 if unknown. */
    private volatile long remoteDurationMs = -1L;
    private volatile String lastTransportState = "";
    private volatile boolean localStopRequested;
    private volatile int pollFailures;
    private volatile int neverActivePolls;
    private volatile boolean sawOurUri;
    private volatile int foreignUriPolls;
    private static final int MAX_POLL_FAILURES = 5;

    public DlnaBackend(Context context) {
        this.appContext = context != null ? context.getApplicationContext() : null;
    }

    @Override
    public CastDevice432.Protocol protocol() { return CastDevice432.Protocol.DLNA; }

    @Override
    public void startDiscovery(RendererBackend.DiscoveryListener listener) {
        discoveryListener = listener;
        // Re-deliver already-known devices to the new listener.
        for (CastDevice432 device : devicesById.values()) {
            // Devices already known are delivered straight away because handleLocation only
            // notifies on a device's first sighting.
            try { listener.onDeviceFound(device); } catch (Exception e) { e.printStackTrace(); }
        }
        // SSDP: a socket failure must not suppress the manual probe below.
        try {
            // SsdpDiscovery is created once and reused across start and stop cycles. Callbacks
            // move work to discoveryExec so socket threads never block on HTTP fetches.
            if (appContext != null && ssdp == null) ssdp = new SsdpDiscovery(appContext);
            if (ssdp != null) {
                ssdp.start(new SsdpDiscovery.Callback() {
                    @Override public void deviceFound(final String location) {
                        discoveryExec.submit(new Runnable() { public void run() { handleLocation(location); } });
                    }
                    @Override public void deviceGone(final String usn) {
                        discoveryExec.submit(new Runnable() { public void run() { handleByebye(usn); } });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Manual location is a first-class source on a worker, never gated on SSDP.
        probeExec.submit(new Runnable() { public void run() {
            try {
                String manualLocation = manualLocationSource != null ? manualLocationSource.get() : null;
                if (manualLocation != null && manualLocation.trim().length() > 0) {
                    probeManualLocation(manualLocation.trim());
                }
            } catch (Throwable t) { t.printStackTrace(); }
        } });
        // One-time idempotent expiry loop sweeping devices unseen for DEVICE_EXPIRY_MS.
        if (expiryTask == null) {
            expiryTask = pollExec.scheduleWithFixedDelay(new Runnable() { public void run() { sweepExpiredDevices(); } },
                    EXPIRY_SWEEP_INTERVAL_MS, EXPIRY_SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Start the in-app simulated renderer and feed it through the normal discovery path. */
    private void ensureSimulatedRenderer() {
        try {
            if (simulatedRenderer == null) { simulatedRenderer = new SimulatedRenderer(); simulatedRenderer.start(); }
            String location = simulatedRenderer.descriptionUrl();
            if (location != null) handleLocation(location);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void stopDiscovery(RendererBackend.DiscoveryListener listener) {
        // Ignore a stop from a listener other than the current one.
        RendererBackend.DiscoveryListener current = discoveryListener;
        // A null listener always stops discovery. A non-null one stops it only when it matches the
        // current listener.
        if (current != null && listener != null && current != listener) return;
        discoveryListener = null;
        try { if (ssdp != null) ssdp.stop(); } catch (Exception e) { e.printStackTrace(); }
        ScheduledFuture<?> task = expiryTask;
        if (task != null) { task.cancel(false); expiryTask = null; }
        // Stop the simulated renderer ONLY when nobody else is discovering and it is not the active
        // casting target. A discovery Stop must not kill a live DLNA cast.
        discoveryExec.submit(new Runnable() { public void run() {
            try {
                CastDevice432 session = sessionDevice;
                boolean castTarget = session != null && simulatedRenderer != null
                        && "uuid:432-simulated-dlna-tv".equals(session.id);
                if (simulatedRenderer != null && !castTarget && discoveryListener == null) {
                    simulatedRenderer.stop();
                    simulatedRenderer = null;
                    descriptionsById.remove("uuid:432-simulated-dlna-tv");
                    devicesById.remove("uuid:432-simulated-dlna-tv");
                    lastSeenByUdn.remove("uuid:432-simulated-dlna-tv");
                    // All dedupe state is cleared so that real devices are fetched again on the
                    // next discovery.
                    probedLocations.clear();
                    udnByLocation.clear();
                }
            } catch (Exception e) { e.printStackTrace(); }
        } });
    }

    @Override
    public void connect(final CastDevice432 device, final MediaInfo432 media) {
        final DeviceDescriptionParser.DeviceDescription desc =
                device != null ? descriptionsById.get(device.id) : null;
        if (desc == null) {
            emitError("DLNA: unknown device " + (device != null ? device.id : "null"));
            return;
        }
        if (media == null || media.streamUrl == null || media.streamUrl.length() == 0) {
            // This backend needs a streamUrl it can hand to the renderer.
            emitError("DLNA: no stream URL to cast");
            return;
        }
        // The generation is bumped on the caller thread before the task is queued. Any earlier
        // connect still waiting in controlExec, and the old poll task, then see a stale generation
        // and stop.
        final int gen = sessionGen.incrementAndGet();
        stopPolling();

        controlExec.submit(new Runnable() { public void run() {
            // STALE CHECK: captured gen must equal the current session generation.
            if (gen != sessionGen.get()) return;
            emitState(RemoteState.CONNECTING, 0);
            try {
                // 1. Stop old transport (best-effort — a Stop error is not fatal).
                try {
                    SoapClient.postOrThrow(desc.avTransportControlUrl, "urn:schemas-upnp-org:service:AVTransport:1",
                            "Stop", SoapClient.buildStop());
                } catch (Exception e) { /* nothing playing is fine */ }

                // 2. Build DIDL with full metadata + res attributes. bitsPerSample
                //    is not in MediaInfo432, so derive a pragmatic 16-bit PCM byte
                //    rate when sampleRate/channels are known; omit when unknown.
                long bytesPerSecond = -1L;
                if (media.sampleRate > 0 && media.channels > 0) {
                    // Assumes 16-bit samples because no bit depth is carried. For example, 44100
                    // Hz * 2 channels * 2 bytes = 176400 bytes per second. The result stays -1
                    // when either value is zero or negative, and the byte rate is then left out.
                    bytesPerSecond = (long) media.sampleRate * (long) media.channels * 2L; // 16-bit PCM
                }
                String didl = SoapClient.buildDidl(
                        media.title, media.artist, media.album, media.artUrl, media.isLive,
                        media.streamUrl, guessMime(media.streamUrl),
                        bytesPerSecond, media.sampleRate, media.channels);

                // 3. Set the A/V transport URI. On failure, Stop, wait briefly
                //    and retry exactly once.
                String setUri = SoapClient.buildSetAvTransportUri(media.streamUrl, didl);
                try {
                    SoapClient.postOrThrow(desc.avTransportControlUrl,
                            "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", setUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        SoapClient.postOrThrow(desc.avTransportControlUrl,
                                "urn:schemas-upnp-org:service:AVTransport:1", "Stop", SoapClient.buildStop());
                    } catch (Exception ignore) {}
                    // Thread.sleep on controlExec holds back every queued control command for this
                    // 500 ms.
                    Thread.sleep(500);
                    SoapClient.postOrThrow(desc.avTransportControlUrl,
                            "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", setUri);
                }

                // 4. Play — one retry after a short wait.
                try {
                    SoapClient.postOrThrow(desc.avTransportControlUrl,
                            "urn:schemas-upnp-org:service:AVTransport:1", "Play", SoapClient.buildPlay());
                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.sleep(500);
                    SoapClient.postOrThrow(desc.avTransportControlUrl,
                            "urn:schemas-upnp-org:service:AVTransport:1", "Play", SoapClient.buildPlay());
                }

                // Session fields are published only after Play succeeds. A failed connect leaves
                // session null, so play, pause, stop and seek do nothing, and any previous
                // session's fields are still in place.
                session = desc;
                sessionDevice = device;
                sessionMedia = media;
                lastPlayingPosMs = -1L;
                remoteDurationMs = -1L;
                lastTransportState = "";
                localStopRequested = false;
                pollFailures = 0;
                neverActivePolls = 0;
                sawOurUri = false;
                foreignUriPolls = 0;
                if (gen != sessionGen.get()) {
                    session = null;
                    sessionDevice = null;
                    sessionMedia = null;
                    return;
                }
                emitStateIfCurrent(gen, RemoteState.BUFFERING, 0);
                startPolling(gen);
                if (gen != sessionGen.get()) stopPolling();
            } catch (Exception e) {
                e.printStackTrace();
                emitError("DLNA connect failed: " + e.getMessage());
                emitState(RemoteState.IDLE, 0);
            }
        } });
    }

    @Override
    public void play() {
        final DeviceDescriptionParser.DeviceDescription s = session;
        if (s == null) return;
        final int gen = sessionGen.get();
        controlExec.submit(new Runnable() { public void run() {
            try {
                SoapClient.postOrThrow(s.avTransportControlUrl,
                        "urn:schemas-upnp-org:service:AVTransport:1", "Play", SoapClient.buildPlay());
                localStopRequested = false;
                // Polling is restarted only if it has already ended, for example after a STOPPED
                // state or a failure cap. A running poll task is left alone. The generation
                // captured on the caller thread means a play() queued before a reconnect starts
                // only a stale poller that exits at once.
                if (pollTask == null || pollTask.isCancelled() || pollTask.isDone()) {
                    // Clearing the previous state also makes a later STOPPED count as never-active
                    // until a new active state is seen.
                    lastTransportState = "";   // let a paused→playing edge re-emit
                    startPolling(gen);
                }
            } catch (Exception e) {
                e.printStackTrace();
                emitError("DLNA play failed: " + e.getMessage());
            }
        } });
    }

    @Override
    public void pause() {
        final DeviceDescriptionParser.DeviceDescription s = session;
        if (s == null) return;
        controlExec.submit(new Runnable() { public void run() {
            try {
                SoapClient.postOrThrow(s.avTransportControlUrl,
                        "urn:schemas-upnp-org:service:AVTransport:1", "Pause", SoapClient.buildPause());
            } catch (Exception e) {
                e.printStackTrace();
                emitError("DLNA pause failed: " + e.getMessage());
            }
        } });
    }

    @Override
    public void stop() {
        final DeviceDescriptionParser.DeviceDescription s = session;
        if (s == null) return;
        // The flag is set on the caller thread before the request is queued, so a poll that sees
        // STOPPED during the request already knows the stop came from here.
        localStopRequested = true;
        controlExec.submit(new Runnable() { public void run() {
            try {
                SoapClient.postOrThrow(s.avTransportControlUrl,
                        "urn:schemas-upnp-org:service:AVTransport:1", "Stop", SoapClient.buildStop());
            } catch (Exception e) {
                e.printStackTrace();
                emitError("DLNA stop failed: " + e.getMessage());
            }
        } });
    }

    @Override
    public void seekMs(final long ms) {
        final DeviceDescriptionParser.DeviceDescription s = session;
        final MediaInfo432 media = sessionMedia;
        if (s == null) return;
        if (media != null && media.isLive) return;   // live is not seekable
        controlExec.submit(new Runnable() { public void run() {
            try {
                SoapClient.postOrThrow(s.avTransportControlUrl,
                        "urn:schemas-upnp-org:service:AVTransport:1", "Seek", SoapClient.buildSeek(ms));
            } catch (Exception e) {
                e.printStackTrace();
                emitError("DLNA seek failed: " + e.getMessage());
            }
        } });
    }

    @Override
    public void setVolume(float volume) {
        final DeviceDescriptionParser.DeviceDescription s = session;
        if (s == null || s.renderingControlUrl == null) return;  // volume-less renderer: no-op
        // The volume is mapped from 0..1 to a 0..100 percent and clamped. For example, 0.555 gives
        // 56, and 1.2 gives 100.
        final int percent = Math.max(0, Math.min(100, Math.round(volume * 100f)));
        controlExec.submit(new Runnable() { public void run() {
            try {
                SoapClient.postOrThrow(s.renderingControlUrl,
                        "urn:schemas-upnp-org:service:RenderingControl:1", "SetVolume", SoapClient.buildSetVolume(percent));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } });
    }

    @Override
    public void setStatusCallback(RendererBackend.StatusCallback cb) { statusCallback = cb; }

    @Override
    public void disconnect() {
        final DeviceDescriptionParser.DeviceDescription s = session;
        localStopRequested = true;
        // This runs before the fields are cleared, so any poll or connect already in flight fails
        // its generation check instead of reading nulls or emitting after IDLE.
        sessionGen.incrementAndGet();   // invalidate in-flight poll/connect callbacks
        stopPolling();
        session = null;
        sessionDevice = null;
        sessionMedia = null;
        if (s != null) {
            controlExec.submit(new Runnable() { public void run() {
                try {
                    SoapClient.postOrThrow(s.avTransportControlUrl,
                            "urn:schemas-upnp-org:service:AVTransport:1", "Stop", SoapClient.buildStop());
                } catch (Exception e) { e.printStackTrace(); }
            } });
        }
        emitState(RemoteState.IDLE, 0);
    }

    /**
     * Probe one description location and register the device. Runs on
     * discoveryExec (async SSDP) or the manual-probe worker. Returns true if
     * the device was (or already is) usable.
     */
    private boolean handleLocation(String location) {
        return handleLocation(location, 0);
    }

    private boolean handleLocation(String location, int connectTimeoutMs) {
        if (location == null) return false;
        // add() is atomic, so only one thread fetches a given location. Every later call for the
        // same location, including SSDP repeats, only refreshes last-seen.
        if (!probedLocations.add(location)) {
            // Already known/probed: refresh last-seen (deduplicated probing must
            // still keep its device alive) and report true only when truly
            // registered.
            String udn = udnByLocation.get(location);
            if (udn != null) lastSeenByUdn.put(udn, clock.getAsLong());
            // A location whose fetch failed stays in probedLocations with no UDN, so it reports
            // false and is not fetched again. The manual probe removes failed candidates itself so
            // that they can be retried.
            return udn != null;
        }
        try {
            DeviceDescriptionParser.DeviceDescription desc = connectTimeoutMs > 0
                    ? DeviceDescriptionParser.fetch(location, connectTimeoutMs)
                    : DeviceDescriptionParser.fetch(location);
            // A description without an AVTransport control URL or a UDN cannot be cast to, so it
            // is never registered.
            if (desc == null || desc.avTransportControlUrl == null || desc.udn == null) return false;
            boolean alreadyKnown = descriptionsById.containsKey(desc.udn);
            descriptionsById.put(desc.udn, desc);
            udnByLocation.put(location, desc.udn);
            // Refresh for every parse (renewal, not just first sighting) so the
            // expiry sweep does not reap devices that keep advertising.
            lastSeenByUdn.put(desc.udn, clock.getAsLong());
            // A renewal updates the stored description and last-seen time but does not rebuild the
            // device or notify the listener again.
            if (alreadyKnown) return true;
            String rawName = desc.friendlyName;
            // The generic parser name "DLNA renderer" and a missing name both get the localized
            // fallback. Without a context, the raw value is kept, even if it is null.
            String name = appContext != null && (rawName == null || "DLNA renderer".equals(rawName))
                    ? appContext.getString(R.string.cast_dlna_fallback_name) : rawName;
            CastDevice432.DeviceType type = typeHint(desc);
            CastDevice432 device = new CastDevice432(desc.udn, name, type,
                    CastDevice432.Protocol.DLNA, desc.renderingControlUrl != null,
                    addressOf(location));
            devicesById.put(desc.udn, device);
            RendererBackend.DiscoveryListener l = discoveryListener;
            if (l != null) l.onDeviceFound(device);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** SSDP ssdp:byebye handler — evict the device so it can be rediscovered later. */
    private void handleByebye(String usn) {
        if (usn == null) return;
        try {
            // A USN has the form "uuid:...::urn:...". The part before "::" is the UDN used as the
            // map key, and a USN without "::" is used as it is.
            int sep = usn.indexOf("::");   // trim the ::service-type suffix
            String udn = sep > 0 ? usn.substring(0, sep) : usn;
            CastDevice432 removed = devicesById.remove(udn);
            DeviceDescriptionParser.DeviceDescription desc = descriptionsById.remove(udn);
            lastSeenByUdn.remove(udn);
            if (desc != null && desc.location != null) {
                probedLocations.remove(desc.location);
                udnByLocation.remove(desc.location);
            }
            if (removed != null) {
                RendererBackend.DiscoveryListener l = discoveryListener;
                if (l != null) l.onDeviceLost(removed);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Manual renderer IP/URL from the local database, falling back to the alternate key. */
    private static String readManualIpFromPrefs() {
        try {
            if (MusicService.localDataBase != null) {
                String manualIp = MusicService.localDataBase.getString(PREF_MANUAL_IP);
                return manualIp == null || manualIp.trim().length() == 0
                        ? MusicService.localDataBase.getString(PREF_MANUAL_IP_ALT) : manualIp;
            }
        } catch (Throwable t) { t.printStackTrace(); }
        return null;
    }

    /** Probe a user-entered location: a full description URL directly, or a host
     *  hunting common UPnP ports. Runs on probeExec. */
    void probeManualLocation(String raw) {
        // The Samsung snapshot is reset first so it never describes an earlier probe.
        manualProbeSamsungInfo = null;
        for (String candidate : manualCandidates(raw)) {
            // Candidates are tried in order and the first usable one stops the search. Each one
            // uses the short PROBE_TIMEOUT_MS, so a bare host with 5 ports, 2 paths and 3 brand
            // locations makes up to 13 attempts.
            if (handleLocation(candidate, PROBE_TIMEOUT_MS)) return;
            // A failed candidate would otherwise stay in probedLocations, and a later
            // handleLocation would skip it.
            probedLocations.remove(candidate);   // allow a later (e.g. just-woken) retry
        }
        // No candidate answered: take a Samsung info snapshot of the bare host.
        probeSamsungInfo(bareHostOf(raw));
    }

    /** Best-effort Samsung {@code GET :8001/api/v2/} snapshot for a manual
     *  host. Records the parse on success; failures are logged and ignored. */
    private void probeSamsungInfo(String host) {
        if (host == null) return;
        try {
            String body = DeviceDescriptionParser.httpGet(
                    "http://" + host + ":" + samsungInfoPort + SAMSUNG_INFO_PATH, PROBE_TIMEOUT_MS);
            SamsungTvInfo info = SamsungTvInfo.parse(body);
            if (info != null) manualProbeSamsungInfo = info;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Bare host from a manual location: scheme, path, and port stripped. */
    static String bareHostOf(String raw) {
        String s = raw;
        if (s.startsWith("http://")) s = s.substring("http://".length());
        else if (s.startsWith("https://")) s = s.substring("https://".length());
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(0, colon);
        return s.length() > 0 ? s : null;
    }

    /** Most recent manual-probe Samsung snapshot, or null. Observation-only —
     *  it never reaches CastDevice432. */
    public SamsungTvInfo getManualProbeSamsungInfo() { return manualProbeSamsungInfo; }

    /** Candidate description URLs for a manual host/URL entry (visible for tests). */
    List<String> manualCandidates(String raw) {
        List<String> out = new ArrayList<>();
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            out.add(raw);
        } else if (raw.contains("/")) {
            out.add("http://" + raw);
        } else if (raw.contains(":")) {
            for (String p : PROBE_PATHS) out.add("http://" + raw + p);
            for (String p : BRAND_PROBE_PATHS) out.add("http://" + raw + p);
        } else {
            for (int port : probePorts)
                for (String p : PROBE_PATHS) out.add("http://" + raw + ":" + port + p);
            for (String suffix : BRAND_PROBE_LOCATIONS) out.add("http://" + raw + suffix);
        }
        return out;
    }

    /** A first-class device source: rescan the saved manual IP on probeExec. */
    public void rescanManualIp() {
        probeExec.submit(new Runnable() { public void run() {
            try {
                String manualLocation = manualLocationSource != null ? manualLocationSource.get() : null;
                if (manualLocation == null || manualLocation.trim().length() == 0) return;
                String trimmed = manualLocation.trim();
                // Reset candidates so a network change / just-woken device re-probes.
                for (String candidate : manualCandidates(trimmed)) probedLocations.remove(candidate);
                probeManualLocation(trimmed);
            } catch (Throwable t) { t.printStackTrace(); }
        } });
    }

    /** Evict devices unseen for DEVICE_EXPIRY_MS and drop their probedLocations
     *  entry so they rediscover. The active session device is exempt. */
    void sweepExpiredDevices() {
        try {
            long now = clock.getAsLong();
            CastDevice432 active = sessionDevice;
            for (Map.Entry<String, CastDevice432> entry : devicesById.entrySet()) {
                String udn = entry.getKey();
                // The simulated device is removed only by stopDiscovery, when its renderer is
                // stopped.
                if ("uuid:432-simulated-dlna-tv".equals(udn)) continue;   // owned by SimulatedRenderer
                // The active cast device is never expired, even when SSDP is silent, so a live
                // session keeps its device entry.
                if (active != null && udn.equals(active.id)) { lastSeenByUdn.put(udn, now); continue; }
                Long lastSeen = lastSeenByUdn.get(udn);
                // A device with no last-seen time gets a full expiry window from now instead of
                // being dropped.
                if (lastSeen == null) { lastSeenByUdn.put(udn, now); continue; }  // grace period
                // With a 30 s sweep interval and a 120 s expiry, a silent device is removed
                // between 120 s and about 150 s after it was last seen.
                if (now - lastSeen > DEVICE_EXPIRY_MS) {
                    devicesById.remove(udn);
                    DeviceDescriptionParser.DeviceDescription desc = descriptionsById.remove(udn);
                    lastSeenByUdn.remove(udn);
                    if (desc != null && desc.location != null) {
                        probedLocations.remove(desc.location);
                        udnByLocation.remove(desc.location);
                    }
                    RendererBackend.DiscoveryListener l = discoveryListener;
                    if (l != null) l.onDeviceLost(entry.getValue());
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** UI label only — never auto-routes playback. */
    static CastDevice432.DeviceType typeHint(DeviceDescriptionParser.DeviceDescription d) {
        // The keyword match runs over both the friendly name and the model name, in lower case.
        // Anything that does not match is labeled SPEAKER.
        String s = ((d.friendlyName != null ? d.friendlyName : "") + " "
                + (d.modelName != null ? d.modelName : "")).toLowerCase(java.util.Locale.US);
        if (s.contains("tv") || s.contains("bravia") || s.contains("viera") || s.contains("shield")
                || s.contains("roku") || s.contains("screen") || s.contains("display")
                || s.contains("projector")) {
            return CastDevice432.DeviceType.TV;
        }
        return CastDevice432.DeviceType.SPEAKER;
    }

    private static InetAddress addressOf(String location) {
        // An unresolvable host gives a null address, and the device is still registered.
        try { return InetAddress.getByName(new URL(location).getHost()); } catch (Exception e) { e.printStackTrace(); return null; }
    }

    static String guessMime(String url) {
        String u = url != null ? url.toLowerCase(java.util.Locale.US) : "";
        if (u.contains(".mp3")) return "audio/mpeg";
        if (u.contains(".flac")) return "audio/flac";
        if (u.contains(".m4a") || u.contains(".aac") || u.contains(".mp4")) return "audio/mp4";
        if (u.contains(".ogg") || u.contains(".opus")) return "audio/ogg";
        // An unrecognized or null URL is labeled audio/wav. The checks are substring matches, so
        // ".mp4" anywhere in the URL gives audio/mp4.
        return "audio/wav";
    }

    /* ---------------- polling ---------------- */

    private void startPolling(int genSnapshot) {
        // Any earlier poller is cancelled first, so at most one poll task exists.
        stopPolling();
        pollTask = pollExec.scheduleWithFixedDelay(new Runnable() { public void run() { poll(genSnapshot); } },
                pollIntervalMs, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void stopPolling() {
        ScheduledFuture<?> t = pollTask;
        if (t != null) { t.cancel(false); pollTask = null; }
    }

    private void poll(int genSnapshot) {
        // The poll runs on pollExec and can overlap a new connect or a disconnect. Returning
        // without any emit keeps an old session from overwriting the new one's state.
        if (genSnapshot != sessionGen.get()) return;   // STALE CHECK (no emit)
        final DeviceDescriptionParser.DeviceDescription s = session;
        final MediaInfo432 media = sessionMedia;
        if (s == null) return;
        try {
            // Position first, then transport state.
            String posBody = SoapClient.postOrThrow(s.avTransportControlUrl,
                    "urn:schemas-upnp-org:service:AVTransport:1", "GetPositionInfo", SoapClient.buildGetPositionInfo()).body;
            SoapClient.PositionInfo pos = SoapClient.parsePositionInfo(posBody);

            String stateBody = SoapClient.postOrThrow(s.avTransportControlUrl,
                    "urn:schemas-upnp-org:service:AVTransport:1", "GetTransportInfo", SoapClient.buildGetTransportInfo()).body;
            String state = SoapClient.parseTransportState(stateBody);

            pollFailures = 0;
            // The session may have changed while the two blocking SOAP calls ran. Checking again
            // here keeps stale results out of the shared per-session fields below. The failure
            // counter is reset first, because the device did answer.
            if (genSnapshot != sessionGen.get() || state == null) return;

            // "Taken over" means reporting a DIFFERENT URI after we owned one.
            // Empty / NOT_IMPLEMENTED / no stream URL is UNKNOWN and must not
            // stop a healthy session — the state machine alone decides a real end.
            int uriKind = classifyTrackUri(pos.trackUri, media != null ? media.streamUrl : null);
            if (uriKind == URI_FOREIGN) {
                // A foreign URI after ours was seen means another controller replaced our stream,
                // so the session ends at once without waiting for a limit.
                if (sawOurUri) {
                    stopPolling();
                    emitError("DLNA renderer was taken over by another controller");
                    emitStateIfCurrent(genSnapshot, RemoteState.IDLE, Math.max(lastPlayingPosMs, 0));
                    return;
                }
                // Never saw OUR URI: bound the wait instead of polling forever.
                foreignUriPolls++;
                // FOREIGN_URI_POLL_LIMIT is 5, so at the 2 s cadence this gives about 10 s for our
                // URI to appear. The count resets whenever our URI is seen.
                if (foreignUriPolls >= FOREIGN_URI_POLL_LIMIT) {
                    stopPolling();
                    emitError("DLNA renderer never started our stream");
                    emitStateIfCurrent(genSnapshot, RemoteState.IDLE, 0);
                    return;
                }
                // Give the cast a few polls to land before judging the URI.
                emitStateIfCurrent(genSnapshot, RemoteState.BUFFERING, 0);
                return;
            }
            if (uriKind == URI_OURS) { sawOurUri = true; foreignUriPolls = 0; }

            if (pos.trackDurationMs > 0) remoteDurationMs = pos.trackDurationMs;

            // The previous state is read before it is overwritten. The STOPPED branch needs the
            // prior value to tell a real end from a cast that never started.
            String prev = lastTransportState;
            lastTransportState = state;
            boolean wasActive = "PLAYING".equals(prev) || "PAUSED_PLAYBACK".equals(prev)
                    || "TRANSITIONING".equals(prev);

            switch (state) {
                case "PLAYING": {
                    // Emit on every poll (even no-change) so the position stays current.
                    neverActivePolls = 0;
                    if (pos.relTimeMs >= 0) lastPlayingPosMs = pos.relTimeMs;
                    // PLAYING is emitted on every poll, not only on a change, so the position
                    // stays current. A missing position reports 0, but the last good position is
                    // kept for later IDLE and PAUSED reports.
                    emitStateIfCurrent(genSnapshot, RemoteState.PLAYING, pos.relTimeMs >= 0 ? pos.relTimeMs : 0);
                    break;
                }
                case "PAUSED_PLAYBACK":
                case "PAUSED_RECORDING": {
                    neverActivePolls = 0;
                    if (pos.relTimeMs >= 0) lastPlayingPosMs = pos.relTimeMs;
                    // When the renderer does not report a position while paused, the last playing
                    // position is used, never a negative value.
                    long pauseState = pos.relTimeMs >= 0 ? pos.relTimeMs : Math.max(lastPlayingPosMs, 0);
                    emitStateIfCurrent(genSnapshot, RemoteState.PAUSED, pauseState);
                    break;
                }
                case "TRANSITIONING":
                    neverActivePolls = 0;
                    emitStateIfCurrent(genSnapshot, RemoteState.BUFFERING, Math.max(lastPlayingPosMs, 0));
                    break;
                case "STOPPED":
                case "NO_MEDIA_PRESENT": {
                    // A STOPPED or NO_MEDIA_PRESENT state right after Play is normal while the
                    // renderer loads. Only after a real active state (PLAYING, PAUSED_PLAYBACK or
                    // TRANSITIONING) does a stop end the session. Otherwise the count runs to
                    // NEVER_ACTIVE_POLL_LIMIT; at a 2 s cadence that is about 16 s.
                    if (!wasActive) {
                        // Never saw playback: end the session instead of polling forever.
                        neverActivePolls++;
                        if (neverActivePolls >= NEVER_ACTIVE_POLL_LIMIT) {
                            stopPolling();
                            emitError("DLNA renderer never started playback");
                            emitStateIfCurrent(genSnapshot, RemoteState.IDLE, 0);
                        }
                        return;
                    }
                    stopPolling();
                    // A user disconnect races the last poll: keep the explicit intent.
                    if (localStopRequested) {
                        localStopRequested = false;   // consume; one coincident poll is enough
                        emitStateIfCurrent(genSnapshot, RemoteState.IDLE, Math.max(lastPlayingPosMs, 0));
                    } else if (classifyAsTrackEnded(media)) {
                        emitStateIfCurrent(genSnapshot, RemoteState.ENDED, Math.max(knownDurationMs(media), 0));
                    } else {
                        emitStateIfCurrent(genSnapshot, RemoteState.IDLE, Math.max(lastPlayingPosMs, 0));
                    }
                    break;
                }
                default:
                    // An unknown state leaves the counters unchanged, but it has already replaced
                    // lastTransportState, so a following STOPPED counts as never-active.
                    break;   // unknown state: ignore this poll
            }
        } catch (Exception e) {
            e.printStackTrace();
            pollFailures++;
            // The counter resets on any successful poll, so only 5 failures in a row end the
            // session, which is about 10 s at the default cadence. This path uses emitState rather
            // than emitStateIfCurrent because the generation check is already in the condition.
            if (pollFailures >= MAX_POLL_FAILURES && genSnapshot == sessionGen.get()) {
                stopPolling();
                emitError("DLNA renderer unreachable");
                emitState(RemoteState.IDLE, Math.max(lastPlayingPosMs, 0));
            }
        }
    }

    /**
     * A stop at or near the end of a known-length track counts as ENDED; a stop
     * earlier, any stop of a live stream, or a stop with unknown length reads
     * as IDLE.
     */
    boolean classifyAsTrackEnded(MediaInfo432 media) {
        return classifyStopAsEnded(media, remoteDurationMs, lastPlayingPosMs);
    }

    /** Known duration: the renderer-reported duration, else the track's declared
     *  length minus its start offset. -1 = unknown (live, no metadata). */
    static long knownDuration(MediaInfo432 media, long remoteDurationMs) {
        if (remoteDurationMs > 0) return remoteDurationMs;
        if (media == null || media.isLive || media.durationMs <= 0) return -1;
        // A track that begins at an offset plays only its remainder. For example, 240000 ms with a
        // 60000 ms offset gives 180000 ms. A negative offset counts as zero, and a remainder of
        // zero or less means unknown (-1).
        long remaining = media.durationMs - Math.max(0, media.startOffsetMs);
        return remaining > 0 ? remaining : -1;
    }

    private long knownDurationMs(MediaInfo432 media) {
        return knownDuration(media, remoteDurationMs);
    }

    /**
     * Identity-based classification of the GetPositionInfo TrackURI. Match the
     * stream URL's PATH, and treat empty/NOT_IMPLEMENTED as unknown.
     */
    static int classifyTrackUri(String trackUri, String streamUrl) {
        if (trackUri == null || trackUri.isEmpty()) return URI_UNKNOWN;
        if ("NOT_IMPLEMENTED".equalsIgnoreCase(trackUri)) return URI_UNKNOWN;
        if (streamUrl == null || streamUrl.isEmpty()) return URI_UNKNOWN;
        String ourPath;
        try {
            ourPath = new java.net.URL(streamUrl).getPath();
        } catch (Exception e) {
            ourPath = streamUrl;   // not a parseable URL: match the raw string
        }
        if (ourPath == null || ourPath.isEmpty()) ourPath = streamUrl;
        return trackUri.contains(ourPath) ? URI_OURS : URI_FOREIGN;
    }

    /** True when the last reported position lies within END_SLACK_MS (at most
     *  half the track) of a known duration. Live streams, unknown durations and
     *  missing positions never count as ended. */
    static boolean classifyStopAsEnded(MediaInfo432 media, long remoteDurationMs, long lastRelTimeMs) {
        if (media != null && media.isLive) return false;
        long duration = knownDuration(media, remoteDurationMs);
        if (duration <= 0) return false;   // untracked length: a stop
        if (lastRelTimeMs < 0) return false;   // never reported progress: a stop
        // The slack is capped at half the track so a very short track cannot read as ended near
        // its start. For example, a 4000 ms track gets a slack of 2000 ms, so it ends at 2000 ms
        // or later; a 200000 ms track gets 3000 ms, so it ends at 197000 ms or later.
        long slack = Math.min(END_SLACK_MS, duration / 2);
        return lastRelTimeMs >= duration - slack;
    }

    private void emitStateIfCurrent(int genSnapshot, RemoteState state, long positionMs) {
        if (genSnapshot != sessionGen.get()) return;
        emitState(state, positionMs);
    }

    private void emitState(RemoteState state, long positionMs) {
        RendererBackend.StatusCallback cb = statusCallback;
        if (cb != null) {
            try { cb.onState(state, positionMs); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void emitError(String message) {
        RendererBackend.StatusCallback cb = statusCallback;
        if (cb != null) {
            try { cb.onError(message); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private static ThreadFactory daemonFactory(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                // These are daemon threads so that the executors, which are never shut down here,
                // do not keep the process alive.
                t.setDaemon(true);
                return t;
            }
        };
    }
}
