/*
 * Finds renderers with SSDP and reports them through a Callback: deviceFound with a description
 * URL, deviceGone with a USN. start picks the network interface, takes a Wi-Fi multicast lock and
 * starts up to two daemon threads. One thread listens on port 1900 in the multicast group for
 * NOTIFY announcements. The other sends M-SEARCH from an ephemeral port and hears the unicast
 * replies. Both pass datagrams to handleMessage, which does not deduplicate. stop clears running
 * and closes both sockets, which ends both loops.
 */
package managers.cast.dlna;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SSDP discovery of media renderers on the Wi-Fi network: M-SEARCH for MediaRenderer:1 (again
 * every {@link #SEARCH_INTERVAL_MS}, so devices stay fresh) and NOTIFY alive/byebye on the
 * multicast group. Only the Wi-Fi interface is used; without Wi-Fi nothing is sent.
 */
public class SsdpDiscovery {

    public interface Callback {
        void deviceFound(String location);

        void deviceGone(String usn);
    }

    private static final String TAG = SsdpDiscovery.class.getName();
    static final String GROUP = "239.255.255.250";
    static final int PORT = 1900;
    /**
     * Searching for MediaRenderer:1 means that replies come from renderer devices.
     */
    static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final long SEARCH_INTERVAL_MS = 30_000L;

    /** Interface used instead of the Wi-Fi one when set (tests point it at loopback). */
    static volatile NetworkInterface interfaceOverride;

    private final Context appContext;
    /**
     * Volatile because the receive threads read it while start may replace it.
     */
    private volatile Callback callback;
    /**
     * Read by the loops without the lock; clearing it in stop ends them at their next check.
     */
    private volatile boolean running;
    private MulticastSocket notifySocket;
    private MulticastSocket searchSocket;
    private WifiManager.MulticastLock multicastLock;

    public SsdpDiscovery(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public synchronized void start(Callback cb) {
        // The callback is replaced even when already running, so a second start redirects reports
        // without reopening sockets.
        callback = cb;
        if (running) return;
        NetworkInterface nif = interfaceOverride != null ? interfaceOverride : wifiInterface();
        // running stays false here, so a later start can try again once Wi-Fi is up.
        if (nif == null) {
            Log.d(TAG, "no Wi-Fi interface: SSDP idle");
            return;
        }
        // Set before the sockets open, so the loops started below do not exit at once.
        running = true;
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("432-ssdp");
                // Not reference-counted, so the single release in stop frees it.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        InetAddress group;
        try {
            group = InetAddress.getByName(GROUP);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            // NOTIFY listener; port 1900 may be taken by another app, then only M-SEARCH runs.
            MulticastSocket s = new MulticastSocket(null);
            try {
                // Address reuse must be set while the socket is still unbound, hence the null
                // constructor and the later bind.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(PORT));
                s.joinGroup(new InetSocketAddress(group, PORT), nif);
            } catch (IOException e) {
                // Closed before rethrowing so a failed bind or join leaves no open socket; the
                // outer catch then skips only the NOTIFY thread.
                s.close();
                throw e;
            }
            notifySocket = s;
            startThread("432-ssdp-notify", s, false, group);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Port 0 picks a free ephemeral port, where the unicast M-SEARCH replies arrive.
            MulticastSocket s = new MulticastSocket(0);
            s.setNetworkInterface(nif);
            // A time-to-live of 2 keeps the search within a hop or two of the local network.
            s.setTimeToLive(2);
            // The 1 s receive timeout wakes the loop so it can resend the M-SEARCH on schedule.
            s.setSoTimeout(1000);
            searchSocket = s;
            startThread("432-ssdp-search", s, true, group);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        running = false;
        // Closing unblocks a waiting receive with an exception; the loop then sees the closed
        // socket and exits without printing.
        if (notifySocket != null) notifySocket.close();
        if (searchSocket != null) searchSocket.close();
        notifySocket = null;
        searchSocket = null;
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startThread(String name, final MulticastSocket socket, final boolean search, final InetAddress group) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() { receiveLoop(socket, search, group); }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private void receiveLoop(MulticastSocket socket, boolean search, InetAddress group) {
        byte[] buf = new byte[4096];
        // Zero makes the first pass of the search loop send at once.
        long nextSearch = 0;
        while (running && !socket.isClosed()) {
            try {
                if (search && System.currentTimeMillis() >= nextSearch) {
                    byte[] msg = searchMessage().getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(msg, msg.length, group, PORT));
                    nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL_MS;
                }
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                // The callback field is read for each datagram, so a callback replaced by start
                // applies from the next packet.
                handleMessage(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII), callback);
            } catch (SocketTimeoutException e) {
                // search socket: wake up to repeat the M-SEARCH
            } catch (IOException e) {
                // Errors are printed only while still running, which hides the expected failures
                // after stop closes the socket.
                if (running && !socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /**
     * MX 2 gives devices up to 2 seconds to reply; each line ends in CRLF and a blank line ends
     * the request.
     */
    static String searchMessage() {
        return "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + GROUP + ":" + PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: " + SEARCH_TARGET + "\r\n\r\n";
    }

    /** One datagram: an M-SEARCH answer or a renderer's NOTIFY alive reports its LOCATION; a byebye its USN. */
    static void handleMessage(String message, Callback cb) {
        if (cb == null || message == null) return;
        int eol = message.indexOf('\n');
        // Only the first line is upper-cased, so the start-line checks ignore case while header
        // values keep theirs.
        String first = (eol >= 0 ? message.substring(0, eol) : message).trim().toUpperCase(Locale.US);
        Map<String, String> h = headers(message);
        String location = h.get("location");
        if (first.startsWith("NOTIFY")) {
            String nts = h.get("nts");
            // A byebye is passed on whatever its NT, so USNs of devices other than renderers
            // arrive too.
            if ("ssdp:byebye".equalsIgnoreCase(nts)) {
                if (h.get("usn") != null) cb.deviceGone(h.get("usn"));
            } else if ("ssdp:alive".equalsIgnoreCase(nts) && location != null && isRendererType(h.get("nt"))) {
                cb.deviceFound(location);
            }
        } else if (first.startsWith("HTTP/") && first.contains(" 200") && location != null) {
            cb.deviceFound(location);
        }
    }

    private static boolean isRendererType(String nt) {
        return nt != null && (nt.contains(":MediaRenderer:") || nt.contains(":AVTransport:"));
    }

    private static Map<String, String> headers(String message) {
        Map<String, String> h = new HashMap<>();
        // Header names are lower-cased, a repeated header keeps its last value, and lines without
        // a colon, such as the start line, are skipped.
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) h.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        return h;
    }

    /** The interface holding the Wi-Fi IPv4 address, null when Wi-Fi has none. */
    private NetworkInterface wifiInterface() {
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            // An address of 0 means Wi-Fi is not connected or has no IPv4 address.
            int ip = wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getIpAddress() : 0;
            if (ip == 0) return null;
            // WifiInfo gives the address as a little-endian int.
            byte[] b = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
            // Returns the interface that carries this IPv4 address, or null when no interface has
            // it.
            return NetworkInterface.getByInetAddress(InetAddress.getByAddress(b));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
