/*
 * Serves a fixed set of radio stations from the loopback address on two free ports. An HttpServer
 * answers the /json/ directory API: api reads the path and query, routes to a builder that
 * filters, sorts and pages the shared station list, and sends the result as JSON. Clicks and votes
 * change that same list, so every route runs under its lock. A daemon thread accepts raw sockets
 * on the second port and returns a short silent audio body, with ICY metadata when asked. Every
 * handled request is appended to requests for tests to inspect.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small stand-in for the radio-browser station directory, on 127.0.0.1 and a free port. It holds
 * a few stations and answers the directory requests the app makes (/json/...), filtering and
 * ordering as the query asks; url/{uuid} counts a click and vote/{uuid} a vote (one vote per client
 * and station in ten minutes, like the real directory). The stations' audio is on a second port
 * (streamBase()): station/{uuid} is the listed URL, stream/{uuid} the one url/{uuid} resolves to; with
 * "Icy-MetaData: 1" they send icy-metaint and a StreamTitle='Artist - Title'; block.
 */
public class StationDirectoryServer {

    /**
     * Bytes of audio between two metadata blocks; each response carries four such runs, 2048 bytes
     * of silence in all.
     */
    static final int META_INT = 512;
    /**
     * 10 × 60 × 1000 = 600000 ms must pass between counted votes from one client for one station.
     */
    static final long VOTE_WINDOW_MS = 10 * 60 * 1000;

    private final HttpServer server;
    // Station audio comes from a plain socket, since ICY servers send lower-case "icy-metaint".
    private final ServerSocket streams;
    /**
     * Each station is a JSONObject built by add; click and vote update its fields in place.
     */
    private final List<JSONObject> stations = new ArrayList<>();
    /**
     * Keyed by "client-address uuid" and holding the time of the last counted vote.
     */
    private final Map<String, Long> lastVotes = new ConcurrentHashMap<>();
    /**
     * Holds each directory request as "METHOD uri" and each stream request as "GET path". Both
     * server threads append to it under this list's own lock.
     */
    public final List<String> requests = new ArrayList<>();

    public StationDirectoryServer() throws IOException {
        // Port 0 lets the system pick a free port; base() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json/", this::api);
        server.start();
        // Backlog of 50 pending connections, bound to loopback only.
        streams = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread streamThread = new Thread(this::serveStreams, "station-streams");
        // A daemon thread, so the accept loop does not keep the JVM alive once the tests end.
        streamThread.setDaemon(true);
        streamThread.start();
        // uuid, name, tags, countrycode, country, language, codec, bitrate, votes, clicks, now playing
        add("a1f0c3d2-0001", "Alpine Jazz FM", "jazz,smooth jazz", "DE", "Germany", "german", "MP3", 128, 40, 7, "Miles Davis - So What");
        add("a1f0c3d2-0002", "Berlin Techno", "techno,electronic", "DE", "Germany", "german,english", "AAC", 96, 12, 30, "Kraftwerk - Autobahn");
        add("a1f0c3d2-0003", "Paris Chanson", "chanson,french pop", "FR", "France", "french", "MP3", 192, 25, 3, "Edith Piaf - La Vie en rose");
        add("a1f0c3d2-0004", "Tokyo Lo-Fi 432", "lofi,chill,432hz", "JP", "Japan", "japanese", "OGG", 64, 55, 12, "Nujabes - Aruarian Dance");
        add("a1f0c3d2-0005", "London Talk", "news,talk", "GB", "United Kingdom", "english", "MP3", 48, 3, 1, "Evening News - Headlines");
        add("a1f0c3d2-0006", "Video Jazz TV", "jazz,video", "GB", "United Kingdom", "english", "FLV", 800, 90, 90, "Video - Clip");
    }

    /**
     * Builds one station record with both stream URLs on the second port and appends it. The
     * change-time day is 10 plus the list's current size, two digits for these six, so sorting
     * lastchangetime as text puts later-added stations later. lastcheckok is 1 for every station,
     * so hidebroken removes none of them. The checked exception from put is rethrown unchecked.
     */
    private void add(String uuid, String name, String tags, String code, String country, String language,
                     String codec, int bitrate, int votes, int clicks, String nowPlaying) {
        try {
            JSONObject s = new JSONObject();
            s.put("stationuuid", uuid).put("name", name).put("tags", tags)
                    .put("url", streamBase() + "station/" + uuid).put("url_resolved", streamBase() + "stream/" + uuid)
                    .put("favicon", "").put("countrycode", code).put("country", country).put("language", language)
                    .put("codec", codec).put("bitrate", bitrate).put("votes", votes).put("clickcount", clicks)
                    .put("lastchangetime", "2024-01-" + (10 + stations.size()) + " 12:00:00")
                    .put("lastcheckok", 1).put("now_playing", nowPlaying);
            stations.add(s);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends in "/", so callers append paths without a leading slash.
     */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String streamBase() {
        return "http://127.0.0.1:" + streams.getLocalPort() + "/";
    }

    /** The value for StreamingHelper.RADIO_URL. */
    public String apiUrl() {
        return base() + "json/";
    }

    /**
     * Returns the live list rather than a copy, so changes from clicks and votes show up for
     * callers.
     */
    public List<JSONObject> stations() {
        return stations;
    }

    /**
     * Linear search by stationuuid; returns null when no station matches.
     */
    public JSONObject station(String uuid) {
        for (JSONObject s : stations) {
            if (s.optString("stationuuid").equals(uuid)) return s;
        }
        return null;
    }

    /**
     * Closing the stream socket makes the pending accept throw, which ends the stream thread's
     * loop.
     */
    public void stop() throws IOException {
        server.stop(0);
        streams.close();
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            // The raw path is still percent-encoded; /json/stations/bytag/smooth%20jazz becomes
            // "stations/bytag/smooth%20jazz".
            String path = ex.getRequestURI().getRawPath().substring("/json/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            String[] parts = path.split("/");
            // The last segment, decoded, is the argument for byname, bytag, url and vote. The
            // example above gives three parts and arg "smooth jazz", while a one-segment path such
            // as "countries" gives "".
            String arg = parts.length > 1 ? URLDecoder.decode(parts[parts.length - 1], "UTF-8") : "";
            Object reply;
            // One lock covers reads and the click and vote updates, so listing and updating never
            // interleave.
            synchronized (stations) {
                // The prefix checks run in this order; topvote, topclick and lastchange take an
                // optional count segment, which top reads.
                if (path.startsWith("stations/topvote")) {
                    reply = top(parts, "votes", q);
                } else if (path.startsWith("stations/topclick")) {
                    reply = top(parts, "clickcount", q);
                } else if (path.startsWith("stations/lastchange")) {
                    reply = top(parts, "lastchangetime", q);
                } else if (path.startsWith("stations/byname/")) {
                    // Names match as a case-insensitive substring, so "jazz" finds both stations
                    // with Jazz in the name.
                    reply = list(s -> s.optString("name").toLowerCase().contains(arg.toLowerCase()), q);
                } else if (path.startsWith("stations/bytag/")) {
                    // Tags match by substring inside each comma-separated tag, so "jazz" also
                    // matches "smooth jazz".
                    reply = list(s -> has(s.optString("tags"), arg, false), q);
                } else if (path.equals("stations/byuuid")) {
                    // Expects a JSON body whose "uuids" field is a comma-separated list of ids.
                    reply = byUuid(new JSONObject(body(ex)).optString("uuids"));
                } else if (path.equals("stations/search")) {
                    // Each filter applies only when its parameter is present. The language must
                    // equal one listed language, while country code and codec compare ignoring
                    // case. With no parameters every station passes.
                    reply = list(s -> (!q.containsKey("countrycode") || s.optString("countrycode").equalsIgnoreCase(q.get("countrycode")))
                            && (!q.containsKey("language") || has(s.optString("language"), q.get("language"), true))
                            && (!q.containsKey("codec") || s.optString("codec").equalsIgnoreCase(q.get("codec"))), q);
                } else if (path.equals("countries")) {
                    reply = counts("country");
                } else if (path.equals("languages")) {
                    reply = counts("language");
                } else if (path.equals("codecs")) {
                    reply = counts("codec");
                } else if (path.startsWith("url/")) {
                    reply = click(arg);
                } else if (path.startsWith("vote/")) {
                    reply = vote(arg, ex.getRemoteAddress().getAddress().getHostAddress());
                } else {
                    // Unknown routes return here, so the 200 send below is skipped.
                    send(ex, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            // Any failure, such as a non-numeric top count or a malformed byuuid body, becomes a
            // 500 whose JSON holds the exception text.
            send(ex, 500, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private interface Filter {
        boolean test(JSONObject s);
    }

    /** stations/top*&#47;{count}: the highest by the given field, then in the order asked for. */
    private JSONArray top(String[] parts, String field, Map<String, String> q) {
        List<JSONObject> found = new ArrayList<>(stations);
        found.sort(comparator(field).reversed());
        // parts[2] is the count segment. For "stations/topvote/2", votes sort 90, 55, 40, … and
        // the two stations with 90 and 55 are kept; without the segment all stations stay.
        int count = parts.length > 2 ? Integer.parseInt(parts[2]) : found.size();
        found = new ArrayList<>(found.subList(0, Math.min(count, found.size())));
        // Only an explicit order re-sorts the cut list; otherwise it stays highest first.
        if (q.containsKey("order")) found.sort(order(q));
        return new JSONArray(found);
    }

    /**
     * Filters, sorts by order(q) (name by default), then pages the result; hidebroken=true keeps
     * only stations whose lastcheckok is 1.
     */
    private JSONArray list(Filter filter, Map<String, String> q) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : stations) {
            if (filter.test(s) && (!"true".equals(q.get("hidebroken")) || s.optInt("lastcheckok") == 1)) found.add(s);
        }
        found.sort(order(q));
        // Offset is clamped to the result size, so a large offset yields an empty array. For
        // example, offset=4 and limit=5 over six matches return the last two.
        int offset = Math.min(parseInt(q.get("offset"), 0), found.size());
        int limit = parseInt(q.get("limit"), found.size());
        return new JSONArray(found.subList(offset, Math.min(found.size(), offset + limit)));
    }

    /**
     * Unknown or blank ids are skipped, and found stations come back in the order the ids were
     * given.
     */
    private JSONArray byUuid(String uuids) {
        JSONArray out = new JSONArray();
        for (String uuid : uuids.split(",")) {
            JSONObject s = station(uuid.trim());
            if (s != null) out.put(s);
        }
        return out;
    }

    /** [{name, stationcount}] over the field's values (comma-separated ones count for each value). */
    private JSONArray counts(String field) throws Exception {
        // A LinkedHashMap keeps names in first-seen order. For language this gives german 2,
        // english 3, french 1, japanese 1, since "german,english" counts toward both.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject s : stations) {
            for (String v : s.optString(field).split(",")) {
                // A blank field splits into one empty piece, which is not counted.
                if (!v.isEmpty()) counts.merge(v, 1, Integer::sum);
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            out.put(new JSONObject().put("name", e.getKey()).put("stationcount", e.getValue()));
        }
        return out;
    }

    /**
     * Counts a click and returns url_resolved under "url"; an unknown id returns ok false and
     * changes nothing.
     */
    private JSONObject click(String uuid) throws Exception {
        JSONObject s = station(uuid);
        if (s == null) return new JSONObject().put("ok", false).put("message", "did not find station with matching id");
        s.put("clickcount", s.optInt("clickcount") + 1);
        return new JSONObject().put("ok", true).put("message", "retrieved station url")
                .put("stationuuid", uuid).put("name", s.optString("name")).put("url", s.optString("url_resolved"));
    }

    /**
     * An unknown id fails before the window check. The time is stored only for a counted vote, so
     * rejected repeats do not extend the window: a vote at 0 ms blocks repeats until 600000 ms,
     * when one more counts.
     */
    private JSONObject vote(String uuid, String client) throws Exception {
        JSONObject s = station(uuid);
        if (s == null) return new JSONObject().put("ok", false).put("message", "VoteError 'could not find station with matching id'");
        // The same address voting for another station, or another address voting for this one,
        // gets its own key and is counted.
        String key = client + " " + uuid;
        Long last = lastVotes.get(key);
        long now = System.currentTimeMillis();
        if (last != null && now - last < VOTE_WINDOW_MS) {
            return new JSONObject().put("ok", false).put("message", "VoteError 'you are voting for the same station too often'");
        }
        lastVotes.put(key, now);
        s.put("votes", s.optInt("votes") + 1);
        return new JSONObject().put("ok", true).put("message", "voted for station successfully");
    }

    /** The order/reverse parameters: name, votes, clickcount, bitrate, ...; ascending unless reverse=true. */
    private Comparator<JSONObject> order(Map<String, String> q) {
        // Without order the list sorts by name; reverse=true flips whichever order was chosen.
        Comparator<JSONObject> c = comparator(q.containsKey("order") ? q.get("order") : "name");
        return "true".equals(q.get("reverse")) ? c.reversed() : c;
    }

    /**
     * Two numbers compare as longs, so bitrate 96 sorts before 128, which text order would
     * reverse. Anything else compares as text ignoring case, with a missing field read as "null".
     */
    private static Comparator<JSONObject> comparator(String field) {
        return (a, b) -> {
            Object x = a.opt(field), y = b.opt(field);
            if (x instanceof Number && y instanceof Number) return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
            return String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
        };
    }

    /** True when one of the comma-separated values contains (or, exact, equals) the wanted one. */
    private static boolean has(String values, String wanted, boolean exact) {
        // Each piece is trimmed and lowercased, as is the wanted value. With exact true, "english"
        // equals a piece of "german,english"; "eng" matches only when exact is false.
        for (String v : values.split(",")) {
            v = v.trim().toLowerCase();
            if (exact ? v.equals(wanted.toLowerCase()) : v.contains(wanted.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * The station's audio, one request per connection: silence, and with "Icy-MetaData: 1" after
     * every META_INT bytes a length byte and StreamTitle='...'; padded to a multiple of 16.
     */
    private void serveStreams() {
        // isClosed turns true after stop(), so the loop ends once the pending accept fails.
        while (!streams.isClosed()) {
            try (Socket socket = streams.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // The request line's second token is the path, such as "/stream/{uuid}"; the
                // method is not checked.
                String path = in.readLine().split(" ")[1];
                boolean icy = false;
                // Headers are read up to the blank line that ends them; ICY turns on only for that
                // exact header text, compared ignoring case.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
                }
                synchronized (requests) {
                    requests.add("GET " + path);
                }
                // Only the last path segment is used, so station/{uuid} and stream/{uuid} serve
                // the same audio.
                JSONObject s = station(path.substring(path.lastIndexOf('/') + 1));
                OutputStream out = socket.getOutputStream();
                if (s == null) {
                    out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // continue still closes the socket through try-with-resources.
                    continue;
                }
                // The whole body is built first, so content-length is known before the headers go
                // out.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int block = 0; block < 4; block++) {
                    body.write(new byte[META_INT]);
                    if (icy) {
                        byte[] meta = ("StreamTitle='" + s.optString("now_playing") + "';").getBytes(StandardCharsets.ISO_8859_1);
                        // The length byte counts 16-byte units. For the first station the
                        // StreamTitle text is 36 bytes, so len is 3, 48 bytes are written and 12
                        // of them are zero padding; four blocks give a 2244-byte body.
                        int len = (meta.length + 15) / 16;
                        body.write(len);
                        body.write(meta);
                        body.write(new byte[len * 16 - meta.length]);
                    }
                }
                // HTTP/1.0 with content-length lets the client read to a known end of the single
                // response.
                out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: " + s.optString("name")
                        + "\r\nicy-br: " + s.optInt("bitrate") + (icy ? "\r\nicy-metaint: " + META_INT : "")
                        + "\r\ncontent-length: " + body.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                body.writeTo(out);
            } catch (Exception e) {
                // a closed socket ends the loop; a broken request only ends its connection
            }
        }
    }

    /**
     * A length of -1 tells HttpServer there is no body; any other length is sent as a fixed
     * content length, and closing the body stream completes the exchange.
     */
    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Reads the whole request body and decodes it as UTF-8.
     */
    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits on & and percent-decodes only the values. A pair without '=' or with an empty name is
     * skipped, a repeated name keeps its last value, and a null query gives an empty map.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /**
     * Returns the fallback for null or non-numeric text, so a missing offset or limit takes its
     * default.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }
}
