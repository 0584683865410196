package managers.cast.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import managers.cast.BassTapFactory;
import managers.cast.CastArtFactory;
import managers.cast.MusicServiceGate;
import managers.cast.backend.GoogleCastBackend;
import managers.cast.backend.LocalBackend;
import managers.cast.dlna.DlnaBackend;
import managers.cast.dlna.SamsungTvInfo;
import managers.cast.stream.FlowPcmSource;
import managers.cast.stream.FlowStitchTable;
import managers.cast.stream.PcmSource;
import managers.cast.stream.TuneStreamServer;

/**
 * Casting: finds devices through the three backends, and casts the phone's current song as the
 * app's own WAV stream (the BASS tap at the current tuning, served by {@link TuneStreamServer}).
 *
 * <p>Connecting pauses the phone's player, opens the tap at the phone's position, serves it,
 * arms the art and hands the stream URL to the device's backend. The remote position is tracked
 * so that stopping hands playback back to the phone where the remote was. When the remote track
 * ends the next one is cast (or, in Flow mode, the queue is one continuous stream).
 *
 * <p>Gate calls run on the main thread, stream set-up on a worker; backends report from any
 * thread. Listeners are called on whatever thread a change happens.
 */
public class CastEngine {

    private static final String TAG = CastEngine.class.getName();

    /** Quiet time with a reader attached before the stream counts as stalled. */
    private static final long STALL_QUIET_MS = 15000L;

    public enum SessionState { IDLE, CONNECTING, CASTING, ERROR }

    public interface Listener {
        void onDevicesChanged();

        /** The session's state changed, or the remote's reported play state did. */
        void onSessionChanged(SessionState state, CastDevice432 active);

        /** Position in the current song, ms. */
        void onRemotePositionChanged(long positionMs);
    }

    public interface TapFactory {
        PcmSource create(MediaInfo432 media) throws Exception;

        PcmSource createForFlowItem(FlowPcmSource.Item item) throws Exception;
    }

    public interface ArtProvider {
        byte[] artJpegFor(String sourcePathOrUrl);
    }

    private static CastEngine instance;

    public static synchronized CastEngine getInstance(Context context) {
        if (instance == null) instance = new CastEngine(context.getApplicationContext());
        return instance;
    }

    /** The engine if one was made, else null (never creates it). */
    public static synchronized CastEngine peekInstance() {
        return instance;
    }

    private final LocalPlaybackGate gate;
    private final TapFactory taps;
    private final ArtProvider art;
    private final TuneStreamServer server = new TuneStreamServer();
    private final LocalBackend localBackend = new LocalBackend();
    private final GoogleCastBackend castBackend;
    private final DlnaBackend dlnaBackend;
    private final RendererBackend[] backends;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "432-cast-engine");
            t.setDaemon(true);
            return t;
        }
    });

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Listener> discoveryOwners = ConcurrentHashMap.newKeySet();
    private final Map<String, CastDevice432> devices = new LinkedHashMap<>();

    // Session state, guarded by this.
    /** Bumped for every new stream and every end; callbacks of an older one are ignored. */
    private int sessionGen;
    private SessionState state = SessionState.IDLE;
    private CastDevice432 activeDevice;
    private MediaInfo432 activeMedia;
    private RendererBackend activeBackend;
    /** Flow mode: the stream and the gate's index of its first item; null in single-song mode. */
    private FlowPcmSource flow;
    private int flowBase;
    private RendererBackend.RemoteState remoteState;
    private long lastRemotePosMs;
    private String lastError;
    private long mediaSwitchCount;
    /** The phone's player was paused for casting and is owed a resume at handBackMs. */
    private boolean localPaused;
    private long handBackMs;
    private int handBackFlowIndex = -1;

    private final RendererBackend.DiscoveryListener discovery = new RendererBackend.DiscoveryListener() {
        @Override public void onDeviceFound(CastDevice432 device) {
            if (device == null) return;
            synchronized (devices) {
                devices.put(device.key(), device);
            }
            notifyDevicesChanged();
        }

        @Override public void onDeviceLost(CastDevice432 device) {
            if (device == null) return;
            synchronized (devices) {
                devices.remove(device.key());
            }
            notifyDevicesChanged();
        }
    };

    private CastEngine(Context appContext) {
        gate = new MusicServiceGate(appContext);
        taps = new BassTapFactory();
        art = new CastArtFactory(appContext);
        castBackend = new GoogleCastBackend(appContext);
        dlnaBackend = new DlnaBackend(appContext);
        backends = new RendererBackend[]{localBackend, castBackend, dlnaBackend};
        server.setStallWatchdog(STALL_QUIET_MS, new TuneStreamServer.StallListener() {
            @Override public void onStall(long msSinceProgress) {
                // A paused or buffered-up renderer stops reading too; the backend's own state
                // polling tells a dead session apart, so a stall is only logged.
                Log.w(TAG, "stream stalled for " + msSinceProgress + " ms");
            }

            @Override public void onNoReader(long msSinceLastReader) {
                int gen;
                synchronized (CastEngine.this) {
                    if (remoteState == RendererBackend.RemoteState.PAUSED) return;
                    gen = sessionGen;
                }
                fail(gen, "The device is not reading the stream");
            }
        });
    }

    // ───────────────── listeners / discovery ─────────────────

    public void addListener(Listener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Discovery runs while at least one owner wants it. */
    public void startDiscovery(Listener owner) {
        boolean first = discoveryOwners.isEmpty();
        discoveryOwners.add(owner != null ? owner : NO_OWNER);
        if (!first) return;
        for (RendererBackend b : backends) {
            try {
                b.startDiscovery(discovery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopDiscovery(Listener owner) {
        discoveryOwners.remove(owner != null ? owner : NO_OWNER);
        if (!discoveryOwners.isEmpty()) return;
        for (RendererBackend b : backends) {
            try {
                b.stopDiscovery(discovery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Known devices, the phone first. */
    public List<CastDevice432> getDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    /** Probes the saved manual DLNA address again. */
    public void rescanManualAddress() {
        dlnaBackend.rescanManualIp();
    }

    public SamsungTvInfo getManualProbeSamsungInfo() {
        return dlnaBackend.getManualProbeSamsungInfo();
    }

    // ───────────────── session state ─────────────────

    public synchronized boolean isSessionActive() {
        return state == SessionState.CONNECTING || state == SessionState.CASTING;
    }

    /** The device being cast to, or the one that failed (ERROR); null when IDLE. */
    public synchronized CastDevice432 getActiveDevice() {
        return activeDevice;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized MediaInfo432 getActiveMedia() {
        return activeMedia;
    }

    public synchronized String getLastError() {
        return lastError;
    }

    /** Number of media asked to be cast; grows with each next track or stream restart. */
    public synchronized long getMediaSwitchCount() {
        return mediaSwitchCount;
    }

    /** The remote reports playing. */
    public synchronized boolean isRemotePlaying() {
        return remoteState == RendererBackend.RemoteState.PLAYING;
    }

    public synchronized boolean isRemotePaused() {
        return remoteState == RendererBackend.RemoteState.PAUSED;
    }

    /** Resumes or pauses the remote; its state is taken as asked until the device reports. */
    public void setRemotePlaying(boolean playing) {
        RendererBackend backend;
        synchronized (this) {
            backend = activeBackend;
            if (backend == null) return;
            remoteState = playing ? RendererBackend.RemoteState.PLAYING : RendererBackend.RemoteState.PAUSED;
        }
        if (playing) backend.play();
        else backend.pause();
    }

    // ───────────────── connect / stop ─────────────────

    /**
     * Casts the current song to {@code device}: pauses the phone, then (on the worker) opens the
     * tap, serves it, arms the art and connects the backend. The phone's own row stops casting.
     */
    public void connectTo(CastDevice432 device) {
        if (device == null) return;
        if (device.protocol == CastDevice432.Protocol.LOCAL) {
            stopCasting();
            return;
        }
        RendererBackend backend = backendFor(device.protocol);
        MediaInfo432 media = gate.currentMedia();
        RendererBackend previous;
        int gen;
        long offset;
        int flowIndex;
        synchronized (this) {
            previous = activeBackend;
            boolean switching = isSessionActive() && activeMedia != null;
            if (switching) updateHandBackLocked();
            offset = switching ? handBackMs : -1;
            flowIndex = switching ? handBackFlowIndex : -1;
            gen = ++sessionGen;
            activeDevice = device;
            activeMedia = media;
            activeBackend = null;
            flow = null;
            lastError = null;
            remoteState = null;
            lastRemotePosMs = 0;
            handBackFlowIndex = -1;
            state = SessionState.CONNECTING;
            mediaSwitchCount++;
        }
        if (previous != null) previous.disconnect();
        if (media == null) {
            fail(gen, "Nothing is playing");
            return;
        }
        notifySessionChanged();
        if (offset < 0) offset = gate.positionMs();
        media.startOffsetMs = media.isLive ? 0 : Math.max(0, offset);
        // Moving from one device to another: the flow's current song becomes the selection.
        if (flowIndex >= 0) gate.onFlowTrackChanged(flowIndex);
        gate.pausePlayback();
        synchronized (this) {
            localPaused = true;
            handBackMs = media.startOffsetMs;
        }
        final long startAt = offset;
        final int g = gen;
        worker.execute(new Runnable() {
            @Override public void run() {
                List<FlowPcmSource.Item> items = !media.isLive && gate.isFlowModeEnabled() ? gate.upcomingQueue() : null;
                startStream(g, device, backend, media, items, 0, startAt);
            }
        });
    }

    /** Ends casting and resumes the phone's player where the remote was. */
    public void stopCasting() {
        RendererBackend backend;
        boolean owed;
        boolean hadSession;
        long position;
        int flowIndex;
        synchronized (this) {
            hadSession = isSessionActive();
            if (hadSession) updateHandBackLocked();
            backend = activeBackend;
            owed = localPaused;
            position = handBackMs;
            flowIndex = handBackFlowIndex;
            clearSessionLocked(SessionState.IDLE);
            activeDevice = null;
            localPaused = false;
        }
        if (backend != null) backend.disconnect();
        server.stop();
        // After an error or a remote stop the phone may have been started by hand meanwhile.
        if (owed && (hadSession || !gate.isPlaying())) {
            if (flowIndex >= 0) gate.onFlowTrackChanged(flowIndex);
            gate.resumePlayback(position);
        }
        notifySessionChanged();
    }

    private RendererBackend backendFor(CastDevice432.Protocol protocol) {
        switch (protocol) {
            case CAST: return castBackend;
            case LOCAL: return localBackend;
            default: return dlnaBackend;
        }
    }

    /**
     * Worker: the job's steps after the pause. {@code items} non-null = Flow mode from the gate's
     * index {@code base}; {@code offset} is the song position to start at.
     */
    private void startStream(int gen, CastDevice432 device, RendererBackend backend, MediaInfo432 media,
                             List<FlowPcmSource.Item> items, int base, long offset) {
        PcmSource source = null;
        try {
            FlowPcmSource flowSource = null;
            if (items != null && !items.isEmpty()) {
                flowSource = new FlowPcmSource(items, new FlowPcmSource.InnerFactory() {
                    @Override public PcmSource open(FlowPcmSource.Item item) throws Exception {
                        return taps.createForFlowItem(item);
                    }
                });
                flowSource.setListener(new FlowListener(gen, base, items));
                media.durationMs = flowSource.stitchTable().totalMs();
                source = flowSource;
            } else {
                source = taps.create(media);
            }
            media.startOffsetMs = media.isLive ? 0 : Math.max(0, offset);
            if (media.startOffsetMs > 0) source.seekMs(media.startOffsetMs);
            media.sampleRate = source.sampleRate();
            media.channels = source.channels();
            synchronized (this) {
                if (gen != sessionGen) {
                    source.close();
                    return;
                }
                activeMedia = media;
                activeBackend = backend;
                flow = flowSource;
                flowBase = base;
                lastRemotePosMs = 0;
            }
            server.setIcyTitle(media.title);
            server.start(source, "audio/wav");
            media.streamUrl = server.regenerateFor(device.address);
            if (media.streamUrl == null) throw new IOException("no network address to stream from");
            byte[] jpeg = art.artJpegFor(media.sourcePathOrUrl);
            if (jpeg != null) {
                server.setArt(jpeg, "image/jpeg");
                String artUrl = server.artUrlFor(device.address);
                if (artUrl != null) media.artUrl = artUrl;
            } else {
                server.clearArt();
            }
            synchronized (this) {
                if (gen != sessionGen) {
                    // Stopped while the stream was being set up; a newer session restarts it.
                    if (!isSessionActive()) server.stop();
                    return;
                }
            }
            backend.setStatusCallback(new SessionCallback(gen));
            backend.connect(device, media);
        } catch (Throwable t) {
            t.printStackTrace();
            if (source != null) source.close();
            fail(gen, "Could not start the stream: " + t.getMessage());
        }
    }

    /** Ends the session in ERROR; the device stays active so its row shows the error. */
    private void fail(int gen, String message) {
        RendererBackend backend;
        synchronized (this) {
            if (gen != sessionGen || state == SessionState.IDLE) return;
            updateHandBackLocked();
            backend = activeBackend;
            clearSessionLocked(SessionState.ERROR);
            lastError = message;
        }
        Log.w(TAG, "cast failed: " + message);
        if (backend != null) backend.disconnect();
        server.stop();
        notifySessionChanged();
    }

    /** The remote stopped by itself: the session ends; the phone still owes a resume. */
    private void endSession(int gen) {
        RendererBackend backend;
        synchronized (this) {
            if (gen != sessionGen) return;
            updateHandBackLocked();
            backend = activeBackend;
            clearSessionLocked(SessionState.IDLE);
            activeDevice = null;
        }
        if (backend != null) backend.disconnect();
        server.stop();
        notifySessionChanged();
    }

    private void clearSessionLocked(SessionState newState) {
        sessionGen++;
        state = newState;
        activeMedia = null;
        activeBackend = null;
        flow = null;
        remoteState = null;
    }

    /** Song position (and Flow item) matching the last remote position. */
    private void updateHandBackLocked() {
        MediaInfo432 media = activeMedia;
        if (media == null) return;
        long global = media.isLive ? 0 : media.startOffsetMs + Math.max(0, lastRemotePosMs);
        if (flow != null) {
            FlowStitchTable.Position p = flow.stitchTable().positionAt(global);
            handBackFlowIndex = flowBase + p.index;
            handBackMs = p.inTrackMs;
        } else {
            handBackFlowIndex = -1;
            handBackMs = global;
        }
    }

    // ───────────────── remote status ─────────────────

    private final class SessionCallback implements RendererBackend.StatusCallback {
        private final int gen;

        SessionCallback(int gen) {
            this.gen = gen;
        }

        @Override public void onState(RendererBackend.RemoteState remote, long posMs) {
            boolean changed = false;
            long position = -1;
            synchronized (CastEngine.this) {
                if (gen != sessionGen || !isSessionActive()) return;
                changed = remoteState != remote;
                remoteState = remote;
                SessionState next = state;
                switch (remote) {
                    case CONNECTING:
                        next = SessionState.CONNECTING;
                        break;
                    case BUFFERING:
                    case PLAYING:
                    case PAUSED:
                        next = SessionState.CASTING;
                        if (posMs >= 0 && remote != RendererBackend.RemoteState.BUFFERING) {
                            lastRemotePosMs = posMs;
                            updateHandBackLocked();
                            position = handBackMs;
                        }
                        break;
                    default:
                        break;
                }
                if (next != state) {
                    state = next;
                    changed = true;
                }
            }
            if (changed) notifySessionChanged();
            if (position >= 0) {
                for (Listener l : listeners) {
                    try {
                        l.onRemotePositionChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (remote == RendererBackend.RemoteState.ENDED) {
                mainHandler.post(new Runnable() {
                    @Override public void run() { onRemoteEnded(gen); }
                });
            } else if (remote == RendererBackend.RemoteState.IDLE) {
                endSession(gen);
            }
        }

        @Override public void onError(String message) {
            fail(gen, message);
        }
    }

    /**
     * Main thread: the remote played to the end. Single songs go on with the player's next
     * track; a Flow stream has played its whole queue and restarts only when repeating.
     */
    private void onRemoteEnded(int gen) {
        CastDevice432 device;
        RendererBackend backend;
        boolean flowMode;
        synchronized (this) {
            if (gen != sessionGen) return;
            device = activeDevice;
            backend = activeBackend;
            flowMode = flow != null;
        }
        if (flowMode) {
            int repeat = gate.repeatMode();
            List<FlowPcmSource.Item> items = repeat == 1 ? gate.upcomingQueue()
                    : repeat == 2 ? gate.upcomingQueueFromStart() : null;
            if (items == null) {
                finishedAtEnd(gen);
                return;
            }
            restartFlow(gen, device, backend, items, 0);
            return;
        }
        MediaInfo432 ended = getActiveMedia();
        long before = getMediaSwitchCount();
        if (gate.advanceToNextTrack() || getMediaSwitchCount() != before) return;
        MediaInfo432 next = gate.currentMedia();
        boolean sameSong = next != null && ended != null && next.sourcePathOrUrl != null
                && next.sourcePathOrUrl.equals(ended.sourcePathOrUrl);
        if (next == null || (sameSong && gate.repeatMode() != 1)) {
            finishedAtEnd(gen);
            return;
        }
        switchMedia(gen, device, backend, next, null, 0);
    }

    /**
     * Main thread: the player moved on to another song (next, or the cast song's end); the device
     * plays it from its start while the phone's player keeps the old one, paused.
     */
    public void castCurrentSong() {
        CastDevice432 device;
        RendererBackend backend;
        int gen;
        synchronized (this) {
            gen = sessionGen;
            device = activeDevice;
            backend = activeBackend;
        }
        MediaInfo432 media = gate.currentMedia();
        switchMedia(gen, device, backend, media, media != null && !media.isLive && gate.isFlowModeEnabled() ? gate.upcomingQueue() : null, 0);
    }

    /** The queue ran out: casting ends without handing back (the song is over). */
    private void finishedAtEnd(int gen) {
        synchronized (this) {
            if (gen != sessionGen) return;
            localPaused = false;
        }
        endSession(gen);
    }

    /** Starts the Flow again from {@code items} (the gate's index {@code base} first). */
    private void restartFlow(int gen, CastDevice432 device, RendererBackend backend,
                             List<FlowPcmSource.Item> items, int base) {
        gate.onFlowTrackChanged(base);
        switchMedia(gen, device, backend, gate.currentMedia(), items, base);
    }

    /** Main thread: a new stream on the same device and backend. */
    private void switchMedia(int gen, final CastDevice432 device, final RendererBackend backend,
                             final MediaInfo432 media, final List<FlowPcmSource.Item> items, final int base) {
        final int g;
        synchronized (this) {
            if (gen != sessionGen || device == null || backend == null) return;
            g = ++sessionGen;
            activeMedia = media;
            flow = null;
            lastRemotePosMs = 0;
            state = SessionState.CONNECTING;
            mediaSwitchCount++;
        }
        if (media == null) {
            fail(g, "Nothing is playing");
            return;
        }
        notifySessionChanged();
        worker.execute(new Runnable() {
            @Override public void run() {
                startStream(g, device, backend, media, items, base, 0);
            }
        });
    }

    /** Flow stream events, from the stream's reader thread. */
    private final class FlowListener implements FlowPcmSource.Listener {
        private final int gen;
        private final int base;
        private final List<FlowPcmSource.Item> items;

        FlowListener(int gen, int base, List<FlowPcmSource.Item> items) {
            this.gen = gen;
            this.base = base;
            this.items = items;
        }

        @Override public void onTrackStarted(final int index, long startMs) {
            synchronized (CastEngine.this) {
                if (gen != sessionGen) return;
            }
            final FlowPcmSource.Item item = items.get(index);
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    server.setIcyTitle(gate.castDisplayTitle(item.title, item.songId));
                    gate.onFlowTrackChanged(base + index);
                }
            });
        }

        @Override public void onFormatChangeRestart(final int nextIndex) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    CastDevice432 device;
                    RendererBackend backend;
                    synchronized (CastEngine.this) {
                        if (gen != sessionGen) return;
                        device = activeDevice;
                        backend = activeBackend;
                    }
                    // The next song has another sample format: it starts a new stream.
                    restartFlow(gen, device, backend, items.subList(nextIndex, items.size()), base + nextIndex);
                }
            });
        }
    }

    // ───────────────── notifications ─────────────────

    private void notifyDevicesChanged() {
        for (Listener l : listeners) {
            try {
                l.onDevicesChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifySessionChanged() {
        SessionState s;
        CastDevice432 d;
        synchronized (this) {
            s = state;
            d = activeDevice;
        }
        for (Listener l : listeners) {
            try {
                l.onSessionChanged(s, d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Stands for a null discovery owner. */
    private static final Listener NO_OWNER = new Listener() {
        @Override public void onDevicesChanged() { }

        @Override public void onSessionChanged(SessionState state, CastDevice432 active) { }

        @Override public void onRemotePositionChanged(long positionMs) { }
    };
}
