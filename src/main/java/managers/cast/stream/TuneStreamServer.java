package managers.cast.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One audio session and one optional album-art entry are served from a single lazily started HTTP
 * server. All lifecycle changes go through lock, while request handlers read the volatile fields
 * without taking it.
 */
public class TuneStreamServer {

    /**
     * This field is not read in this class. The watchdog uses the instance field noReaderTimeoutMs
     * instead.
     */
    public static final long NO_READER_TIMEOUT_MS = 30000L;

    // --- active session state ---

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Most-recently-started session. Only one session is live at a time;
     * replaced sessions are torn down here, not retained in a set.
     */
    private volatile Session active;
    private final Object lock = new Object();
    private TinyHttpServer http;
    private volatile String icyTitle;
    private volatile long watchdogTimeoutMs = 10_000L;
    /**
     * This field is package-visible, so code in the same package can shorten the no-reader grace
     * period. It is compared against whole milliseconds of idle time.
     */
    volatile long noReaderTimeoutMs = 30_000L;
    private volatile managers.cast.stream.TuneStreamServer.StallListener stallListener;
    private Thread watchdogThread;

    // Album-art image (JPEG/PNG) for the current playback item. It is served
    // independently of the audio session and swapped as a whole (a fully
    // built ArtEntry is assigned), so a GET never sees a half-updated entry.
    // stop() clears it.
    private volatile managers.cast.stream.TuneStreamServer.ArtEntry art;

    /**
     * The counter makes each setArt path unique even if two nonces collide. It is never reset, so
     * art paths keep changing for as long as the server lives.
     */
    private final java.util.concurrent.atomic.AtomicLong artCounter = new java.util.concurrent.atomic.AtomicLong(0);

    // Start one playback session serving {@code source}. Tears down any
    // previous session first, so only one track is active at a time.
    // Returns the URL path the renderer should GET (e.g. "/stream/<nonce>.wav").
    public String start(PcmSource source, String mime) throws IOException {
        synchronized (lock) {
            // The old source is closed before the new session is published. Any reader still
            // attached to it sees active != session on its next read and returns EOF.
            closeActiveLocked();
            // The server is created once and reused across sessions. Only stop() tears it down.
            if (http == null) {
                TinyHttpServer server = new TinyHttpServer(null, new TinyHttpServer.Handler() {
                    @Override
                    public TinyHttpServer.Response serve(TinyHttpServer.Request req) {
                        return handleRequest(req);
                    }
                });
                server.start();
                http = server;
            }
            // A null mime falls back to audio/wav, which matches the WAV header that SessionStream
            // always prepends.
            Session s = new Session(newNonce(), source, mime == null ? "audio/wav" : mime);
            active = s;
            // If a watchdog is already running, this is a no-op, so repeated start() calls never
            // spawn a second thread.
            startWatchdogLocked();
            return s.path;
        }
    }

    // Tear down the active session and close the server. Idempotent.
    public void stop() {
        synchronized (lock) {
            closeActiveLocked();
            stopWatchdogLocked();
            // Clear the art so it can't leak across sessions.
            art = null;
            try {
                if (http != null) http.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The server is nulled even if stop() threw. The next start() then builds a fresh
            // server instead of reusing a broken one.
            http = null;
        }
    }

    public int getPort() {
        synchronized (lock) {
            // This returns -1 when the server isn't running. The URL builders treat any port <= 0
            // as "not up".
            return http != null ? http.getPort() : -1;
        }
    }

    public String getCurrentPath() {
        Session s = active;
        return s != null ? s.path : null;
    }

    // --- stall watchdog / progress ---------------------------------------

    // Configure the watchdog: if a reader is attached but no byte has been read
    // from the active source for {@code quietMs}, {@code listener} fires once
    // until progress resumes. The watchdog thread starts on the next
    // {@link #start} and its per-tick wait is max(50ms, timeout/4).
    public void setStallWatchdog(long quietMs, managers.cast.stream.TuneStreamServer.StallListener listener) {
        this.watchdogTimeoutMs = quietMs;
        this.stallListener = listener;
    }

    // Marks the active session as progressing: resets the progress and
    // no-reader clocks and re-arms the stall listener. No-op when nothing is
    // active.
    public void touchProgress() {
        Session s = active;
        if (s != null) {
            s.lastProgressNanos.set(System.nanoTime());
            s.stallFired.set(false);
            // Setting -1 means "no grace clock running". The watchdog re-arms it on its next tick
            // if there is still no reader.
            s.noReaderSinceNanos.set(-1);
        }
    }

    // Serve {@code bytes} (album-art image) at a fresh per-item path. A unique
    // path per set (nonce + art counter) defeats renderer image-caching across
    // tracks; {@link #artUrlFor} builds the URL for it. Null/empty bytes clear
    // the art.
    public void setArt(byte[] bytes, String mime) {
        if (bytes == null || bytes.length == 0) {
            art = null;
            return;
        }
        // Any mime containing "png", in any case, gets a .png path; everything else, including
        // null, gets .jpg. The served Content-Type is still the given mime.
        String ext = (mime != null && mime.toLowerCase(Locale.US).contains("png")) ? ".png" : ".jpg";
        // The entry is built in full before assignment, so a concurrent handleRequest sees either
        // the old entry or the new one, never a partial one.
        art = new ArtEntry("/art/" + newNonce() + "-" + artCounter.incrementAndGet() + ext,
                bytes, mime != null ? mime : "image/jpeg");
    }

    public void clearArt() {
        art = null;
    }

    // Build an art URL for {@code rendererIp}, or null when no art is armed or
    // the server isn't up. Distinct from {@link #regenerateFor} (which requires
    // an active audio session) because art is served independently of the
    // stream lifecycle.
    public String artUrlFor(InetAddress rendererIp) {
        managers.cast.stream.TuneStreamServer.ArtEntry artEntry = art;
        int port = getPort();
        if (artEntry == null || port <= 0) return null;
        InetAddress local = pickLocalAddressFor(rendererIp);
        if (local == null) return null;
        return "http://" + toUrlLiteral(local) + ":" + port + artEntry.path;
    }

    // Set the title emitted as ICY StreamTitle to readers that asked for
    // inline metadata.
    public void setIcyTitle(String title) {
        this.icyTitle = title;
    }

    // Build a /stream/<nonce>.wav URL pointing at this server, addressed from
    // the local interface chosen to reach {@code rendererIp}. Null when nothing
    // is active or the server isn't up.
    public String regenerateFor(InetAddress rendererIp) {
        Session s = active;
        int port = getPort();
        if (s == null || port <= 0) return null;
        InetAddress local = pickLocalAddressFor(rendererIp);
        if (local == null) return null;
        return "http://" + toUrlLiteral(local) + ":" + port + s.path;
    }

    // IPv6 literals need brackets in a URL; IPv4 doesn't. Strip any IPv6 scope
    // suffix first.
    static String toUrlLiteral(InetAddress addr) {
        String host = addr.getHostAddress();
        // An address like fe80::1%wlan0 becomes fe80::1, then [fe80::1].
        int pct = host.indexOf('%');
        if (pct >= 0) host = host.substring(0, pct);
        return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
    }

    // Pick the local address most likely usable to reach {@code rendererIp}: the
    // source address the OS would use (connected UDP probe — no packet sent),
    // else an up, non-loopback, non-tunnel IPv4 site-local address, taking the
    // first one on a wlan* interface right away and otherwise the first found.
    // Tolerates a null rendererIp.
    static InetAddress pickLocalAddressFor(InetAddress rendererIp) {
        if (rendererIp != null) {
            DatagramSocket probe = null;
            try {
                probe = new DatagramSocket();
                // Port 9 is only a destination for the route lookup, because connecting a
                // DatagramSocket sends no packet.
                probe.connect(rendererIp, 9); // UDP connect: routing decision only, no traffic
                InetAddress local = probe.getLocalAddress();
                if (local != null && !local.isAnyLocalAddress()) return local;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (probe != null) {
                    try {
                        probe.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        try {
            InetAddress bestAny = null;
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                if (!nif.isUp() || nif.isLoopback() || isTunnelInterfaceName(nif.getName())) continue;
                for (Enumeration<InetAddress> as = nif.getInetAddresses(); as.hasMoreElements(); ) {
                    InetAddress a = as.nextElement();
                    // Only private IPv4 addresses (10/8, 172.16/12, 192.168/16) are considered in
                    // the fallback.
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    String name = nif.getName();
                    // A wlan* match returns immediately. Otherwise the first qualifying address in
                    // enumeration order wins.
                    if (name != null && name.startsWith("wlan")) {
                        return a;
                    } else if (bestAny == null) {
                        bestAny = a;
                    }
                }
            }
            return bestAny;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // VPN/tunnel interfaces: a site-local address on one of these is not
    // LAN-routable to the renderer, so it must never be handed out as the
    // stream host.
    static boolean isTunnelInterfaceName(String name) {
        return name != null && (name.startsWith("tun") || name.startsWith("ppp")
                || name.startsWith("ipsec") || name.startsWith("utun"));
    }

    // --- request routing --------------------------------------------------

    private TinyHttpServer.Response handleRequest(TinyHttpServer.Request req) {
        // album-art path first (served independent of any audio session).
        managers.cast.stream.TuneStreamServer.ArtEntry a = art;
        // Art is checked before the session, so an art GET works even when no audio session is
        // active.
        if (a != null && a.path.equals(req.path)) {
            TinyHttpServer.Response r = TinyHttpServer.Response.fixed(200, a.mime, a.bytes);
            return r;
        }
        final Session s = active;
        // A request for a replaced session's old path gets 404 here, because only the current
        // session's path matches.
        if (s == null || !s.path.equals(req.path)) {
            return TinyHttpServer.Response.fixed(404, "text/plain", new byte[0]);
        }
        // Replace the session's current reader; an older reader of the same
        // session is marked superseded and ends its body on the next read.
        final SessionStream stream = new SessionStream(s);
        // Only the newest reader of a session streams audio. The previous one reads -1 on its next
        // read.
        SessionStream prev = s.currentStream.getAndSet(stream);
        if (prev != null) prev.supersede();
        // A new reader resets the stall clock, so time spent before it connected is not counted as
        // a stall.
        s.lastProgressNanos.set(System.nanoTime());
        s.stallFired.set(false);
        // icy-metadata: 1 → wrap with inline StreamTitle frames every 32768
        // audio bytes. Without it → raw audio only.
        String icyHeader = req.header("icy-metadata");
        boolean icy = icyHeader != null && "1".equals(icyHeader.trim());
        InputStream body = icy
                ? new IcyMetadataStream(stream, 32768, new IcyMetadataStream.TitleSource() {
            @Override
            public String currentTitle() {
                return icyTitle;
            }
        })
                : stream;
        TinyHttpServer.Response out = TinyHttpServer.Response.chunked(200, s.mime, body);
        // DLNA transport hints so strict renderers accept the streamed WAV.
        out.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        out.addHeader("transferMode.dlna.org", "Streaming");
        // The icy-metaint value must equal the interval passed to IcyMetadataStream (32768), or
        // clients will mis-parse the metadata frames.
        if (icy) out.addHeader("icy-metaint", String.valueOf(32768));
        return out;
    }

    // --- internals ---------------------------------------------------------

    private void closeActiveLocked() {
        Session s = active;
        active = null;
        if (s != null) {
            try {
                s.source.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startWatchdogLocked() {
        if (watchdogThread != null) return;
        // The generation number lets a stopped loop notice it is stale even if it misses the
        // interrupt. A later start gets a new generation and a new thread.
        final long gen = watchdogGeneration.incrementAndGet();
        watchdogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                watchdogLoop(gen);
            }
        }, "TuneStream-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    private void stopWatchdogLocked() {
        watchdogGeneration.incrementAndGet();
        try {
            if (watchdogThread != null) watchdogThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The old thread may still be finishing a tick, but it exits at the loop check because its
        // generation no longer matches.
        watchdogThread = null;
    }

    private void watchdogLoop(long gen) {
        while (gen == watchdogGeneration.get()) {
            try {
                long timeout = watchdogTimeoutMs;
                // The 50 ms floor avoids a busy loop for tiny or zero timeouts. For example, a 10
                // s timeout gives 2.5 s ticks, so a stall is detected up to about 12.5 s late.
                Thread.sleep(Math.max(50, timeout / 4));
                Session s = active;
                managers.cast.stream.TuneStreamServer.StallListener l = stallListener;
                if (s == null || l == null) continue;
                boolean hasReader = s.activeBodies.get() > 0;
                boolean ended = s.sourceEnded.get();
                // No live reader: a renderer never fetched (or stopped reading)
                // our URL. Give the no-reader grace, then fire once.
                if (!hasReader && !ended) {
                    long now = System.nanoTime();
                    long since = s.noReaderSinceNanos.get();
                    // The first tick with no reader only starts the grace clock. The listener can
                    // fire at the earliest one tick later.
                    if (since < 0) {
                        s.noReaderSinceNanos.set(now);
                    } else {
                        long idleMs = (now - since) / 1_000_000L;
                        // stallFired is shared with onStall, so across both tiers at most one
                        // notification fires until progress or a new reader clears it.
                        if (idleMs >= noReaderTimeoutMs && s.stallFired.compareAndSet(false, true)) {
                            try {
                                l.onNoReader(idleMs);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    continue;
                }
                // A reader is present (or the source ended) — reset the no-reader grace.
                s.noReaderSinceNanos.set(-1);
                // An ended source never counts as a stall, even if a reader is still attached.
                if (!hasReader || ended) continue;
                long idle = System.nanoTime() - s.lastProgressNanos.get();
                if (idle / 1_000_000L >= timeout && s.stallFired.compareAndSet(false, true)) {
                    try {
                        l.onStall(idle / 1_000_000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                // the loop condition decides whether to exit
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final AtomicLong watchdogGeneration = new AtomicLong(0);

    private static String newNonce() {
        // 64 random bits, hex-encoded.
        byte[] b = new byte[8];
        RANDOM.nextBytes(b);
        // 8 bytes are written as 16 lowercase hex digits. The mask keeps a negative byte from
        // sign-extending.
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }

    private static final class ArtEntry {
        final String path;
        final byte[] bytes;
        final String mime;

        ArtEntry(String path, byte[] bytes, String mime) {
            this.path = path;
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    private final class SessionStream extends InputStream {
        private final Session session;
        private final byte[] header;
        /**
         * headerPos is per reader, so every new GET of the same session first gets the full
         * 44-byte WAV header.
         */
        private int headerPos = 0;
        // guards the one-time activeBodies increment on the first read and the
        // matching decrement on close.
        private boolean counted = false;
        private volatile boolean superseded = false;

        SessionStream(Session session) {
            this.session = session;
            this.header = WavStreamer.streamingWavHeader(
                    session.source.sampleRate(), session.source.channels(), 16);
        }

        void supersede() {
            this.superseded = true;
        }

        @Override
        public int read() {
            // single-byte read; loop so a would-block (0 bytes, no data) from
            // the raw source doesn't surface as 0 here — block until a real
            // byte or EOF.
            byte[] one = new byte[1];
            while (true) {
                int n = read(one, 0, 1);
                // A 0 from the raw source means "no data yet" (after a 20 ms sleep), so this loop
                // keeps polling rather than returning 0, which single-byte read does not allow.
                if (n == 0) continue;
                return n == -1 ? -1 : (one[0] & 0xff);
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) {
            try {
                // count the stream as an active reader once read() is actually
                // called.
                if (!counted) {
                    // The reader is counted on its first read, not when it is created. A response
                    // built but never read therefore does not hide the no-reader condition.
                    counted = true;
                    session.activeBodies.incrementAndGet();
                }
                // This check runs before the header is sent, so a superseded or replaced reader
                // gets nothing at all, not even a header.
                if (superseded || active != session) return -1;
                if (headerPos < header.length) {
                    int n = Math.min(len, header.length - headerPos);
                    System.arraycopy(header, headerPos, buf, off, n);
                    headerPos += n;
                    return n;
                }
                // When the caller's buffer can't be written from index 0, the source reads into a
                // temporary array that is then copied to off.
                byte[] dst = (off == 0 && len == buf.length) ? buf : new byte[len];
                int n = session.source.read(dst);
                if (n < 0) {
                    session.sourceEnded.set(true); // clean end — a drained queue, not a stall
                    return -1;
                }
                if (n == 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                    // Returning 0 keeps the chunked body open while the source is momentarily
                    // empty. The progress clock is not advanced.
                    return 0;
                }
                if (dst != buf) System.arraycopy(dst, 0, buf, off, n);
                session.lastProgressNanos.set(System.nanoTime());
                session.stallFired.set(false);
                return n;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public void close() {
            // Resetting counted makes close() idempotent, so activeBodies is never decremented
            // twice for the same reader.
            if (counted) {
                counted = false;
                session.activeBodies.decrementAndGet();
            }
            // clear OUR handle (CAS on identity) only if still current — never
            // null out a newer reader's handle.
            session.currentStream.compareAndSet(this, null);
        }
    }

    private static final class Session {
        final String nonce;
        final PcmSource source;
        final String mime;
        final String path;
        // watchdog bookkeeping — advanced by the SessionStream read loop, read
        // by the watchdog thread; stallFired gates fire-once via compareAndSet.
        final AtomicLong lastProgressNanos = new AtomicLong(System.nanoTime());
        final AtomicInteger activeBodies = new AtomicInteger(0);
        final AtomicBoolean stallFired = new AtomicBoolean(false);
        // latched the moment a reader sees a clean end (n < 0) — a drained
        // queue, not a stall; read by the watchdog to suppress false alarms.
        final AtomicBoolean sourceEnded = new AtomicBoolean(false);
        // no-reader grace clock: set to nanoTime while no SessionStream is
        // actively reading, cleared (-1) once one is.
        final AtomicLong noReaderSinceNanos = new AtomicLong(-1);
        final AtomicReference<managers.cast.stream.TuneStreamServer.SessionStream> currentStream = new AtomicReference<managers.cast.stream.TuneStreamServer.SessionStream>();

        Session(String nonce, PcmSource source, String mime) {
            this.nonce = nonce;
            this.source = source;
            this.mime = mime;
            this.path = "/stream/" + nonce + ".wav";
        }
    }

    // Two-tier stall watchdog (see setStallWatchdog). onStall fires when a
    // reader is attached but bytes stopped flowing; onNoReader fires when no
    // reader has been attached for the no-reader timeout. By default
    // onNoReader delegates to onStall.
    public interface StallListener {
        void onStall(long msSinceProgress);

        default void onNoReader(long msSinceLastReader) {
            onStall(msSinceLastReader);
        }
    }
}
