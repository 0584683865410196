/*
 * Builds and sends UPnP SOAP control requests and reads the answers with plain string handling.
 * Callers pass an argument string from a build method to postOrThrow. postOrThrow wraps it with
 * envelope, sets the SOAPACTION header and returns the body only on HTTP 200. parse methods and
 * tagText then pull single values out with a regex. escape and unescape cover the five predefined
 * XML entities and numeric references, and formatTime and parseTime convert between milliseconds
 * and H:MM:SS. SimulatedRenderer uses the same helpers on the serving side.
 */
package managers.cast.dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UPnP SOAP over HTTP for AVTransport:1 and RenderingControl:1. The build* methods return the
 * action's argument elements; {@link #postOrThrow} wraps them in the envelope for the given
 * service type and action. The parse* methods read the renderer's answers.
 */
public final class SoapClient {

    /**
     * Used as both the connect and the read timeout of every postOrThrow call.
     */
    static final int TIMEOUT_MS = 5000;

    /**
     * Every action built here targets InstanceID 0.
     */
    private static final String INSTANCE = "<InstanceID>0</InstanceID>";

    private SoapClient() {
    }

    public static final class Result {
        public final int status;
        /**
         * Raw SOAP response body. status is always 200 when the Result comes from postOrThrow,
         * because any other code throws.
         */
        public final String body;

        Result(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public static final class PositionInfo {
        public final String trackUri;
        /** -1 when unknown. */
        public final long trackDurationMs;
        /** -1 when unknown. */
        public final long relTimeMs;

        PositionInfo(String trackUri, long trackDurationMs, long relTimeMs) {
            this.trackUri = trackUri;
            this.trackDurationMs = trackDurationMs;
            this.relTimeMs = relTimeMs;
        }
    }

    /** POSTs the action; a non-200 answer (a SOAP fault is a 500) throws with the fault's text. */
    public static Result postOrThrow(String url, String serviceType, String action, String args) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The quoted "serviceType#action" value is what SimulatedRenderer.handle strips back
            // to the bare action name.
            c.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
            byte[] payload = envelope(serviceType, action, args).getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header rather than chunked encoding.
            c.setFixedLengthStreamingMode(payload.length);
            OutputStream out = c.getOutputStream();
            out.write(payload);
            out.close();
            int status = c.getResponseCode();
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so fault
            // bodies are read from the error stream; a null error stream reads as empty.
            String body = readAll(status >= 400 ? c.getErrorStream() : c.getInputStream());
            if (status != 200) {
                // For example, a fault from SimulatedRenderer on Play gives "Play failed: HTTP 500
                // UPnP error 701 Transition not available".
                String code = tagText(body, "errorCode");
                String description = tagText(body, "errorDescription");
                throw new IOException(action + " failed: HTTP " + status
                        + (code != null ? " UPnP error " + code : "")
                        + (description != null ? " " + description : ""));
            }
            return new Result(status, body);
        } finally {
            c.disconnect();
        }
    }

    /** SOAP envelope around {@code <u:element xmlns:u="serviceType">args</u:element>}. */
    static String envelope(String serviceType, String element, String args) {
        // args is inserted as is, so builders must escape their own values, as
        // buildSetAvTransportUri and buildDidl do; a null args gives an empty element.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + element + " xmlns:u=\"" + serviceType + "\">" + (args != null ? args : "")
                + "</u:" + element + "></s:Body></s:Envelope>";
    }

    public static String buildStop() { return INSTANCE; }

    /**
     * Speed 1 requests normal playback rate.
     */
    public static String buildPlay() { return INSTANCE + "<Speed>1</Speed>"; }

    public static String buildPause() { return INSTANCE; }

    public static String buildGetPositionInfo() { return INSTANCE; }

    public static String buildGetTransportInfo() { return INSTANCE; }

    public static String buildSeek(long ms) {
        // buildSeek(3723000) gives Target 1:02:03, because formatTime drops the milliseconds.
        return INSTANCE + "<Unit>REL_TIME</Unit><Target>" + formatTime(ms) + "</Target>";
    }

    public static String buildSetVolume(int percent) {
        return INSTANCE + "<Channel>Master</Channel><DesiredVolume>" + percent + "</DesiredVolume>";
    }

    /**
     * The DIDL is escaped because it is XML carried as the text of an argument element; a null
     * DIDL sends an empty CurrentURIMetaData.
     */
    public static String buildSetAvTransportUri(String uri, String didl) {
        return INSTANCE + "<CurrentURI>" + escape(uri) + "</CurrentURI>"
                + "<CurrentURIMetaData>" + escape(didl != null ? didl : "") + "</CurrentURIMetaData>";
    }

    /**
     * DIDL-Lite for one audio item. {@code bytesPerSecond}, {@code sampleRate} and {@code channels}
     * become res attributes when positive (UPnP's res@bitrate is in bytes per second).
     */
    public static String buildDidl(String title, String artist, String album, String artUrl, boolean isLive,
                                   String url, String mime, long bytesPerSecond, int sampleRate, int channels) {
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
                .append("<item id=\"0\" parentID=\"-1\" restricted=\"1\">")
                .append("<dc:title>").append(escape(title != null ? title : "")).append("</dc:title>");
        // Null optional fields are left out, not emitted as empty elements.
        if (artist != null) sb.append("<upnp:artist>").append(escape(artist)).append("</upnp:artist>");
        if (album != null) sb.append("<upnp:album>").append(escape(album)).append("</upnp:album>");
        if (artUrl != null) sb.append("<upnp:albumArtURI>").append(escape(artUrl)).append("</upnp:albumArtURI>");
        // Live streams use the audioBroadcast class, everything else musicTrack.
        sb.append("<upnp:class>")
                .append(isLive ? "object.item.audioItem.audioBroadcast" : "object.item.audioItem.musicTrack")
                .append("</upnp:class>");
        sb.append("<res protocolInfo=\"http-get:*:").append(escape(mime)).append(":DLNA.ORG_OP=01;DLNA.ORG_CI=0\"");
        // Zero or negative values leave the attribute out, so unknown stream properties are not
        // advertised.
        if (bytesPerSecond > 0) sb.append(" bitrate=\"").append(bytesPerSecond).append('"');
        if (sampleRate > 0) sb.append(" sampleFrequency=\"").append(sampleRate).append('"');
        if (channels > 0) sb.append(" nrAudioChannels=\"").append(channels).append('"');
        // The stream URL is escaped as element text, so '&' in a query string becomes &amp;.
        sb.append('>').append(escape(url)).append("</res></item></DIDL-Lite>");
        return sb.toString();
    }

    public static PositionInfo parsePositionInfo(String body) {
        // Either time is -1 when it is missing or NOT_IMPLEMENTED; a missing TrackURI gives null.
        return new PositionInfo(tagText(body, "TrackURI"),
                parseTime(tagText(body, "TrackDuration")), parseTime(tagText(body, "RelTime")));
    }

    /** CurrentTransportState (PLAYING, STOPPED, ...), null when the answer has none. */
    public static String parseTransportState(String body) {
        String state = tagText(body, "CurrentTransportState");
        return state != null && !state.trim().isEmpty() ? state.trim() : null;
    }

    /** ms as UPnP H:MM:SS. */
    static String formatTime(long ms) {
        // Negative input clamps to 0 and the sub-second part is dropped. Hours have no upper
        // limit, so 90000000 ms gives 25:00:00.
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** UPnP H+:MM:SS[.F] to ms; -1 for NOT_IMPLEMENTED, empty or anything else unreadable. */
    static long parseTime(String text) {
        if (text == null) return -1;
        // 1:02:03.5 gives 3723500 ms. Anything without exactly three colon-separated parts, such
        // as NOT_IMPLEMENTED, returns -1.
        String[] p = text.trim().split(":");
        if (p.length != 3) return -1;
        try {
            // Hours and minutes must be whole numbers; only the seconds may carry a decimal
            // fraction.
            double secs = Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60
                    + Double.parseDouble(fractionOnly(p[2]));
            return Math.round(secs * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "05.5" stays, "05.1/2" (the F0/F1 fraction form) becomes "05". */
    private static String fractionOnly(String seconds) {
        // When a slash is present the whole fraction is dropped, so times in that form lose their
        // sub-second part.
        int slash = seconds.indexOf('/');
        if (slash < 0) return seconds;
        int dot = seconds.indexOf('.');
        return dot >= 0 ? seconds.substring(0, dot) : seconds.substring(0, slash);
    }

    /** Unescaped text of the first element with this local name (any prefix), null when absent. */
    static String tagText(String xml, String name) {
        if (xml == null) return null;
        // DOTALL lets the content span lines. The lazy group stops at the first closing tag of the
        // same name, and a self-closing element gives an empty string rather than null.
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:[\\w.-]+:)?" + name + "\\s*>)",
                Pattern.DOTALL).matcher(xml);
        if (!m.find()) return null;
        return m.group(1) != null ? unescape(m.group(1)) : "";
    }

    /**
     * null becomes the empty string, so optional values can be concatenated directly.
     */
    static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        // Text without '&' is returned unchanged without copying.
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // An '&' with no later ';' is copied literally.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            // For example, "#x41" and "#65" both give "A"; "amp" gives "&".
            String entity = s.substring(i + 1, semi);
            String value = null;
            if (entity.equals("amp")) value = "&";
            else if (entity.equals("lt")) value = "<";
            else if (entity.equals("gt")) value = ">";
            else if (entity.equals("quot")) value = "\"";
            else if (entity.equals("apos")) value = "'";
            else if (entity.startsWith("#")) {
                try {
                    int cp = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                    value = new String(Character.toChars(cp));
                } catch (IllegalArgumentException e) {
                    value = null;
                }
            }
            // An unknown or bad reference keeps only the '&' and moves on one character, so the
            // rest is copied as plain text.
            if (value == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(value);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    static String readAll(InputStream in) throws IOException {
        // A null stream reads as empty. The stream is closed in every case, including when a read
        // fails.
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
