/*
 * Runs a socket server on a port the system picks, so callers must read getPort after start to
 * build URLs. start opens the listening socket and a daemon accept thread, which hands each
 * accepted socket to its own daemon thread. That thread reads one request, asks the Handler for a
 * Response, writes it, then closes the response stream and the socket. The volatile serverSocket
 * and the connections set are shared between the caller, the accept thread and the connection
 * threads, so stop can close everything that is still open.
 */
package managers.cast.stream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small threaded HTTP/1.1 server: one accept thread, one thread per connection, one request per
 * connection ({@code Connection: close}). Responses are either fixed (Content-Length) or streamed
 * from an InputStream with chunked transfer coding (raw until close for HTTP/1.0 clients). HEAD
 * gets the headers only.
 */
public class TinyHttpServer {

    /**
     * Called on the connection's own thread; an exception or a null return is answered with an
     * empty 500.
     */
    public interface Handler {
        Response serve(Request request);
    }

    public static final class Request {
        public final String method;
        /** Path without the query string. */
        public final String path;
        public final String version;
        /**
         * Keys are stored lower-cased by readRequest, which is why header() lower-cases the name
         * it looks up.
         */
        private final Map<String, String> headers;
        /**
         * Exactly Content-Length bytes, or an empty array when the request had no Content-Length.
         */
        public final byte[] body;

        Request(String method, String path, String version, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.version = version;
            this.headers = headers;
            this.body = body;
        }

        /** Header value by case-insensitive name, or null. */
        public String header(String name) {
            return name == null ? null : headers.get(name.toLowerCase(Locale.US));
        }
    }

    /**
     * Exactly one of body and stream is set: a body is sent with Content-Length, a stream as
     * chunks or raw bytes.
     */
    public static final class Response {
        final int status;
        final String mime;
        final byte[] body;
        final InputStream stream;
        final List<String[]> headers = new ArrayList<>();

        private Response(int status, String mime, byte[] body, InputStream stream) {
            this.status = status;
            this.mime = mime;
            this.body = body;
            this.stream = stream;
        }

        public static Response fixed(int status, String mime, byte[] body) {
            // A null body becomes empty, so the reply still carries Content-Length: 0.
            return new Response(status, mime, body != null ? body : new byte[0], null);
        }

        public static Response chunked(int status, String mime, InputStream body) {
            // The server owns the stream from here on and closes it when the connection ends,
            // including after HEAD or a failed write.
            return new Response(status, mime, null, body);
        }

        public Response addHeader(String name, String value) {
            // Extra headers are written verbatim after the built-in ones, in the order added;
            // duplicates are not merged.
            headers.add(new String[]{name, value});
            return this;
        }
    }

    /**
     * Applies to each header line alone and to the request line plus all header lines together.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    private static final int MAX_BODY_BYTES = 1024 * 1024;
    private static final int READ_TIMEOUT_MS = 15000;

    private final InetAddress bindAddress;
    private final Handler handler;
    /**
     * Holds each accepted socket until its handler finishes, so stop can close sockets whose
     * threads are blocked streaming.
     */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so getPort on any thread sees the socket set by start or cleared by stop.
     */
    private volatile ServerSocket serverSocket;

    /** {@code bindAddress} null = all interfaces. */
    public TinyHttpServer(InetAddress bindAddress, Handler handler) {
        this.bindAddress = bindAddress;
        this.handler = handler;
    }

    public synchronized void start() throws IOException {
        // A second start while running does nothing; after stop a new socket, and so a new port,
        // is opened.
        if (serverSocket != null) return;
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        // Port 0 lets the system choose a free port; 16 is the backlog of pending connections.
        ss.bind(new InetSocketAddress(bindAddress, 0), 16);
        serverSocket = ss;
        Thread accept = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(ss); }
        }, "432-http-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        ServerSocket ss = serverSocket;
        // Cleared before closing, so getPort reports -1 at once and the closed socket makes accept
        // throw and the loop end.
        serverSocket = null;
        try {
            if (ss != null) ss.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closing a socket makes its blocked read or write throw, which ends that connection
        // thread.
        for (Socket s : connections) closeQuietly(s);
        connections.clear();
    }

    /** Bound port, -1 when not running. */
    public int getPort() {
        ServerSocket ss = serverSocket;
        return ss != null ? ss.getLocalPort() : -1;
    }

    /**
     * Works on the socket it was given rather than the field, so after stop and start this loop
     * still ends with its own socket.
     */
    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                // Registered before the thread starts, so a stop in between still closes it.
                connections.add(s);
                Thread t = new Thread(new Runnable() {
                    @Override public void run() { handleConnection(s); }
                }, "432-http-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // accept() throws once the socket is closed by stop(); the loop condition ends it.
                if (!ss.isClosed()) e.printStackTrace();
            }
        }
    }

    private void handleConnection(Socket s) {
        InputStream body = null;
        try {
            // The timeout bounds how long a client may take to send its request; it is cleared
            // before the reply, which for a stream may last as long as the audio.
            s.setSoTimeout(READ_TIMEOUT_MS);
            Request req = readRequest(new BufferedInputStream(s.getInputStream()));
            // A connection closed before a request line, or an empty or one-word request line, is
            // closed with no reply.
            if (req == null) return;
            Response resp;
            try {
                resp = handler.serve(req);
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            if (resp == null) resp = Response.fixed(500, "text/plain", new byte[0]);
            // Kept outside the try so the finally block closes the stream even when the handler's
            // reply fails mid-write.
            body = resp.stream;
            s.setSoTimeout(0);
            writeResponse(s.getOutputStream(), req, resp);
        } catch (IOException e) {
            // The peer went away (a renderer closing its stream, a client timing out).
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (body != null) {
                try {
                    body.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            connections.remove(s);
            closeQuietly(s);
        }
    }

    /**
     * For "GET /a.wav?t=5 HTTP/1.1" the result is method GET, path /a.wav, version HTTP/1.1; with
     * no version it becomes HTTP/1.0.
     */
    static Request readRequest(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return null;
        Map<String, String> headers = new HashMap<>();
        int total = requestLine.length();
        String line;
        // Headers end at the blank line or at end of input.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            total += line.length();
            // Counts the characters of the lines without their terminators; going past 16384
            // closes the connection with no reply.
            if (total > MAX_HEADER_BYTES) throw new IOException("request header too large");
            int colon = line.indexOf(':');
            // Lines with no colon or starting with one are skipped; a repeated header keeps its
            // last value.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[0];
        String length = headers.get("content-length");
        if (length != null) {
            // A non-numeric length throws NumberFormatException, which handleConnection's general
            // catch logs before closing the connection.
            int n = Integer.parseInt(length.trim());
            if (n < 0 || n > MAX_BODY_BYTES) throw new IOException("bad content length " + n);
            body = new byte[n];
            int off = 0;
            // A single read may return fewer bytes than asked, so it repeats until the whole body
            // has arrived.
            while (off < n) {
                int r = in.read(body, off, n - off);
                if (r < 0) throw new IOException("body ended early");
                off += r;
            }
        }
        String target = parts[1];
        int q = target.indexOf('?');
        String path = q >= 0 ? target.substring(0, q) : target;
        // Only the method is upper-cased; the path is kept as sent, without percent-decoding.
        return new Request(parts[0].toUpperCase(Locale.US), path,
                parts.length > 2 ? parts[2] : "HTTP/1.0", headers, body);
    }

    /** One CRLF- (or LF-) terminated ISO-8859-1 line without its terminator; null at end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            // Every CR is dropped, not only one right before the LF.
            if (c != '\r') line.write(c);
            if (line.size() > MAX_HEADER_BYTES) throw new IOException("line too long");
        }
        // Null only when input ends before any byte; an unterminated last line is still returned.
        if (c < 0 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void writeResponse(OutputStream out, Request req, Response resp) throws IOException {
        boolean head = "HEAD".equals(req.method);
        // Streams are chunked only for HTTP/1.1 clients; HTTP/1.0 clients get raw bytes and see
        // the end when the connection closes.
        boolean chunked = resp.stream != null && "HTTP/1.1".equalsIgnoreCase(req.version);
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        if (resp.mime != null) sb.append("Content-Type: ").append(resp.mime).append("\r\n");
        // HEAD replies to fixed responses carry the same Content-Length a GET would get.
        if (resp.body != null) sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        if (chunked) sb.append("Transfer-Encoding: chunked\r\n");
        for (String[] h : resp.headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        // Every reply closes the connection, so a client never sends a second request on it.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        // For HEAD the stream is never read; handleConnection still closes it.
        if (head) {
            out.flush();
            return;
        }
        if (resp.body != null) {
            out.write(resp.body);
            out.flush();
            return;
        }
        byte[] buf = new byte[16 * 1024];
        while (true) {
            int n = resp.stream.read(buf, 0, buf.length);
            // 0 = the source has nothing yet; the stream keeps the connection open.
            if (n == 0) continue;
            if (n < 0) break;
            if (chunked) {
                // The chunk size is hexadecimal: a full 16384-byte buffer is sent as "4000".
                out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(buf, 0, n);
                out.write('\r');
                out.write('\n');
            } else {
                out.write(buf, 0, n);
            }
            out.flush();
        }
        // The zero-length chunk tells an HTTP/1.1 client the stream ended normally.
        if (chunked) out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            // Codes not listed, such as 206, get the generic reason "Status".
            default: return "Status";
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
