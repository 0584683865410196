package com.pelvinix.music_pitcher;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Test helper: stands in for the fixed hosts the code names (lyrics sites, Last.fm, ...). It is
 * an HTTP proxy on 127.0.0.1 that every URL connection of the JVM is sent to while it is open;
 * it answers with the pages a test put in {@link #pages} ("host/path?query" → body) and 404
 * otherwise. HTTPS is tunnelled (CONNECT) into JdkTls, whose certificate the client trusts
 * while the proxy is open. Nothing leaves the machine and no host name is looked up.
 */
final class FixedHosts implements Closeable {

    final Map<String, String> pages = new ConcurrentHashMap<>();
    final List<String> asked = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final ProxySelector oldSelector = ProxySelector.getDefault();
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private final JdkTls tls;

    FixedHosts() throws Exception {
        tls = new JdkTls("-dname", "CN=fixed hosts");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "fixed hosts");
        thread.setDaemon(true);
        thread.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> answer(socket), "fixed hosts client").start();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private void answer(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(10000);
            String[] request = head(socket.getInputStream()).split(" ");
            if (request[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket tunnel = (SSLSocket) tls.context.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                tunnel.setUseClientMode(false);
                answer(request[1].replace(":443", "") + head(tunnel.getInputStream()).split(" ")[1], tunnel.getOutputStream());
                tunnel.close();
            } else {
                URI uri = URI.create(request[1]);
                answer(uri.getHost() + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""), socket.getOutputStream());
            }
        } catch (IOException e) {
            // A client that gave up, or one that doesn't trust the certificate.
        }
    }

    /** The request line; the headers up to the blank line are read and dropped, byte by byte. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
            String text = bytes.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) return text.substring(0, text.indexOf("\r\n"));
        }
        throw new IOException("closed");
    }

    private void answer(String key, OutputStream out) throws IOException {
        asked.add(key);
        String page = pages.get(key);
        byte[] body = (page != null ? page : "").getBytes(StandardCharsets.UTF_8);
        out.write(((page != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/html; charset=utf-8"
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(oldSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
        server.close();
        tls.close();
    }
}
