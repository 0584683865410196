/*
 * Runs a UPnP renderer on the loopback interface that the casting code can drive like a real TV.
 * handle routes HTTP requests from TinyHttpServer: description GETs are answered directly, and
 * SOAP POSTs go to the synchronized avTransport or renderingControl. Those methods share the
 * transport state, volume and position fields under the object lock. Play starts a daemon fetch
 * thread that reads the transport URI at the WAV byte rate while PLAYING. SetAVTransportURI, Stop
 * and stop() bump fetchGen, and a loop serving an older generation quits. descriptionUrl returns
 * null until start has run.
 */
package managers.cast.dlna;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.cast.stream.TinyHttpServer;

/**
 * The program's own test renderer: a small UPnP MediaRenderer on 127.0.0.1 (UDN
 * {@code uuid:432-simulated-dlna-tv}). It serves its description at {@code /description.xml},
 * answers AVTransport:1 and RenderingControl:1 SOAP, records the actions it got, and on Play
 * fetches the transport URI like a TV would, reading the WAV stream in real time (its position is
 * the audio it has consumed). At the end of the stream it goes STOPPED.
 */
public class SimulatedRenderer {

    /**
     * Written into the served description as the device UDN; package-visible so callers in this
     * package can recognise the simulated device.
     */
    static final String UDN = "uuid:432-simulated-dlna-tv";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Control paths are relative and the description has no URLBase, so DeviceDescriptionParser
     * resolves them against the description URL.
     */
    private static final String AVT_CONTROL = "/upnp/control/AVTransport";
    private static final String RC_CONTROL = "/upnp/control/RenderingControl";

    private TinyHttpServer http;
    private final List<String> actions = new ArrayList<>();
    /**
     * Keeps only the last body per action name; a concurrent map because handle writes it outside
     * the lock.
     */
    private final Map<String, String> lastBodies = new ConcurrentHashMap<>();
    private String currentUri;
    /**
     * Stays NO_MEDIA_PRESENT until the first SetAVTransportURI, since Stop only changes it once a
     * URI exists.
     */
    private String transportState = "NO_MEDIA_PRESENT";
    private int volume = 50;
    /** Bumped on every new URI, Stop and stop(); a fetch loop ends when its generation is stale. */
    private int fetchGen;
    /** Generation the running fetch loop serves, -1 when none runs. */
    private int fetchingGen = -1;
    /**
     * RelTime is this base plus the play time that bytesSinceBase represents at byteRate;
     * SetAVTransportURI, Stop and Seek move the base and zero the count.
     */
    private long positionBaseMs;
    private long bytesSinceBase;
    /**
     * Bytes per second from the WAV header; it stays 0 until a header is read, which keeps
     * positionMs at the base.
     */
    private int byteRate;
    private byte[] streamHeader;
    private long streamBytes;

    public synchronized void start() throws IOException {
        if (http != null) return;
        http = new TinyHttpServer(InetAddress.getByName("127.0.0.1"), new TinyHttpServer.Handler() {
            @Override public TinyHttpServer.Response serve(TinyHttpServer.Request request) {
                return handle(request);
            }
        });
        http.start();
    }

    public synchronized void stop() {
        // The generation bump makes a running fetch loop exit at its next check, independent of
        // the server shutting down.
        fetchGen++;
        if (http != null) http.stop();
        http = null;
    }

    /** http://127.0.0.1:PORT/description.xml, null when not started. */
    public synchronized String descriptionUrl() {
        return http != null ? "http://127.0.0.1:" + http.getPort() + "/description.xml" : null;
    }

    /** SOAP action names received, in order. */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    /** An argument of the last request of {@code action}, e.g. ("SetAVTransportURI", "CurrentURI"). */
    public String argument(String action, String name) {
        // Reads the concurrent map without the lock; null when that action never arrived or the
        // tag is absent.
        return SoapClient.tagText(lastBodies.get(action), name);
    }

    public synchronized String transportState() {
        return transportState;
    }

    /** The first 44 bytes read from the stream (its WAV header), null before any. */
    public synchronized byte[] streamHeader() {
        return streamHeader;
    }

    /** Audio bytes read from the stream after the header. */
    public synchronized long streamBytes() {
        return streamBytes;
    }

    private TinyHttpServer.Response handle(TinyHttpServer.Request req) {
        if ("GET".equals(req.method) && "/description.xml".equals(req.path)) {
            return TinyHttpServer.Response.fixed(200, "text/xml; charset=\"utf-8\"",
                    description().getBytes(StandardCharsets.UTF_8));
        }
        // Any other method or path gets a 404 with an empty body.
        boolean avt = AVT_CONTROL.equals(req.path);
        if (!"POST".equals(req.method) || !(avt || RC_CONTROL.equals(req.path))) {
            return TinyHttpServer.Response.fixed(404, "text/plain", new byte[0]);
        }
        String soapAction = req.header("SOAPACTION");
        // A header such as "urn:schemas-upnp-org:service:AVTransport:1#Play" becomes Play. Without
        // a '#', indexOf gives -1 and substring(0) keeps the whole string.
        String action = soapAction == null ? "" : soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String body = new String(req.body, StandardCharsets.UTF_8);
        // Recorded before dispatch, so actions that end in a fault still appear in actions() and
        // argument().
        lastBodies.put(action, body);
        synchronized (this) {
            actions.add(action);
        }
        String answer;
        try {
            // The service is chosen by path alone, so a RenderingControl action posted to the
            // AVTransport path is answered with a 401 fault.
            answer = avt ? avTransport(action, body) : renderingControl(action, body);
        } catch (UpnpError e) {
            return fault(e.code, e.getMessage());
        }
        // The reply element is the action name plus "Response", in the namespace of the service
        // that was addressed.
        return TinyHttpServer.Response.fixed(200, "text/xml; charset=\"utf-8\"",
                SoapClient.envelope(avt ? AVT : RC, action + "Response", answer).getBytes(StandardCharsets.UTF_8));
    }

    /** UPnP error answered as a SOAP fault. */
    private static final class UpnpError extends Exception {
        final int code;

        /**
         * The code becomes the UPnP errorCode and the message becomes the errorDescription in
         * fault().
         */
        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** Response arguments of an AVTransport action. */
    private synchronized String avTransport(String action, String body) throws UpnpError {
        switch (action) {
            case "SetAVTransportURI":
                // The generation bump ends any loop still reading the previous URI and lets the
                // next Play start a fresh fetch.
                currentUri = SoapClient.tagText(body, "CurrentURI");
                transportState = "STOPPED";
                fetchGen++;
                positionBaseMs = 0;
                bytesSinceBase = 0;
                return "";
            case "Play":
                if (currentUri == null) throw new UpnpError(701, "Transition not available");
                transportState = "PLAYING";
                // Play after Pause finds fetchingGen equal to fetchGen and only changes the state,
                // so the waiting loop resumes reading where it stopped.
                if (fetchingGen != fetchGen) startFetch(currentUri, fetchGen);
                return "";
            case "Pause":
                // Pause is accepted only from PLAYING; from STOPPED or PAUSED_PLAYBACK it answers
                // fault 701.
                if (!"PLAYING".equals(transportState)) throw new UpnpError(701, "Transition not available");
                transportState = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                // With no URI the state stays NO_MEDIA_PRESENT, but the bump still ends any fetch
                // loop.
                if (currentUri != null) transportState = "STOPPED";
                fetchGen++;
                positionBaseMs = 0;
                bytesSinceBase = 0;
                return "";
            case "Seek":
                // Only the reported position moves; the fetch loop keeps reading at its current
                // point. An unreadable Target, which parseTime gives as -1, clamps to 0.
                positionBaseMs = Math.max(0, SoapClient.parseTime(SoapClient.tagText(body, "Target")));
                bytesSinceBase = 0;
                return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                // TrackDuration NOT_IMPLEMENTED reads back as -1 through SoapClient.parseTime.
                return "<Track>1</Track><TrackDuration>NOT_IMPLEMENTED</TrackDuration>"
                        + "<TrackMetaData></TrackMetaData>"
                        + "<TrackURI>" + SoapClient.escape(currentUri) + "</TrackURI>"
                        + "<RelTime>" + SoapClient.formatTime(positionMs()) + "</RelTime>"
                        + "<AbsTime>NOT_IMPLEMENTED</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            // Unknown actions, including RenderingControl actions posted here, answer 401.
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    private synchronized String renderingControl(String action, String body) throws UpnpError {
        switch (action) {
            case "SetVolume":
                try {
                    // A missing DesiredVolume (null on trim) or a non-numeric value both end up as
                    // fault 402.
                    volume = Integer.parseInt(SoapClient.tagText(body, "DesiredVolume").trim());
                } catch (RuntimeException e) {
                    throw new UpnpError(402, "Invalid Args");
                }
                return "";
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    private long positionMs() {
        // Called under the lock from avTransport. Example: 16-bit stereo at 44100 Hz has a byte
        // rate of 176400, so 352800 bytes past a 10000 ms base give 12000 ms.
        return positionBaseMs + (byteRate > 0 ? bytesSinceBase * 1000 / byteRate : 0);
    }

    private void startFetch(final String uri, final int gen) {
        // Set under the caller's lock before the thread starts, so a second Play arriving at once
        // cannot start a duplicate loop.
        fetchingGen = gen;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { fetch(uri, gen); }
        }, "432-simulated-renderer");
        // Daemon, so a loop that is still waiting does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Reads the stream at its own byte rate while PLAYING; holds while paused. */
    private void fetch(String uri, int gen) {
        HttpURLConnection c = null;
        boolean ended = false;
        try {
            c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            InputStream in = c.getInputStream();
            byte[] header = new byte[44];
            int got = 0;
            // read may return fewer bytes than asked, so this loops until all 44 header bytes are
            // in.
            while (got < header.length) {
                int n = in.read(header, got, header.length - got);
                if (n < 0) throw new IOException("stream ended inside its header");
                got += n;
            }
            // Bytes 28 to 31 of a canonical WAV header hold the byte rate as a little-endian int.
            int rate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            synchronized (this) {
                streamHeader = header;
                byteRate = rate;
            }
            byte[] buf = new byte[8192];
            // Checked once per chunk or per 50 ms wait, so Stop or a new URI takes effect within
            // about one of those intervals.
            while (isCurrent(gen)) {
                // While paused or stopped, the connection stays open but nothing is read.
                if (!"PLAYING".equals(transportState())) {
                    Thread.sleep(50);
                    continue;
                }
                int n = in.read(buf);
                if (n < 0) {
                    ended = true;
                    break;
                }
                synchronized (this) {
                    streamBytes += n;
                    bytesSinceBase += n;
                }
                // Sleeping for the chunk's play time paces reading at real time: 8192 bytes at
                // 176400 bytes per second sleep 46 ms.
                if (rate > 0) Thread.sleep(n * 1000L / rate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a header cut short, counts as the end of media.
            ended = true;
        } finally {
            if (c != null) c.disconnect();
            synchronized (this) {
                // Cleared only if no newer loop has claimed it, so an old loop that ends late does
                // not hide a running one.
                if (fetchingGen == gen) fetchingGen = -1;
                // The end of the media (or a broken stream) stops the transport, as on a TV.
                if (ended && gen == fetchGen) transportState = "STOPPED";
            }
        }
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == fetchGen;
    }

    /**
     * Answered with HTTP 500, whose errorCode and errorDescription SoapClient.postOrThrow copies
     * into its exception message.
     */
    private static TinyHttpServer.Response fault(int code, String description) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>";
        return TinyHttpServer.Response.fixed(500, "text/xml; charset=\"utf-8\"", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lists both services in one root device, so DeviceDescriptionParser takes the root device as
     * the renderer.
     */
    private static String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>432 Simulated TV</friendlyName>"
                + "<manufacturer>Music Pitcher</manufacturer>"
                + "<modelName>SimulatedRenderer</modelName>"
                + "<UDN>" + UDN + "</UDN>"
                + "<serviceList>"
                + service(AVT, "AVTransport", AVT_CONTROL)
                + service(RC, "RenderingControl", RC_CONTROL)
                + "</serviceList></device></root>";
    }

    /**
     * The SCPDURL and eventSubURL paths are advertised here, but handle answers them with 404.
     */
    private static String service(String type, String id, String control) {
        return "<service><serviceType>" + type + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<SCPDURL>/" + id + ".xml</SCPDURL>"
                + "<controlURL>" + control + "</controlURL>"
                + "<eventSubURL>/upnp/event/" + id + "</eventSubURL></service>";
    }
}
