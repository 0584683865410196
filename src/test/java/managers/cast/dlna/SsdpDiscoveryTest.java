/*
 * Feeds raw SSDP datagrams straight to SsdpDiscovery.handleMessage, with a callback that records
 * each deviceFound and deviceGone call as a string. No socket is opened, so the test covers only
 * which messages become events and what value each event carries.
 */
package managers.cast.dlna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Which SSDP datagrams report a renderer, and which one it has left. */
public class SsdpDiscoveryTest {

    /**
     * Filled in call order, so the final assertion checks the order of events as well as their
     * content.
     */
    private final List<String> events = new ArrayList<>();
    private final SsdpDiscovery.Callback callback = new SsdpDiscovery.Callback() {
        @Override public void deviceFound(String location) { events.add("found " + location); }

        @Override public void deviceGone(String usn) { events.add("gone " + usn); }
    };

    @Test
    public void notifyAndSearchAnswersReportRenderersOnly() {
        // This NOTIFY writes "Location:" in mixed case while the search answer below writes
        // "LOCATION:", so the expected events need the header name matched without regard to case.
        SsdpDiscovery.handleMessage("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                + "NT: urn:schemas-upnp-org:device:MediaRenderer:1\r\nNTS: ssdp:alive\r\n"
                + "Location: http://127.0.0.5:49152/description.xml\r\n"
                + "USN: uuid:tv::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n", callback);
        // A router announcing itself is not a renderer.
        SsdpDiscovery.handleMessage("NOTIFY * HTTP/1.1\r\nNT: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                + "NTS: ssdp:alive\r\nLOCATION: http://127.0.0.1:5000/igd.xml\r\n\r\n", callback);
        // A 200 OK search answer names its device type in ST rather than NT and still counts as
        // found.
        SsdpDiscovery.handleMessage("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                + "LOCATION: http://127.0.0.6:8080/dmr.xml\r\nUSN: uuid:speaker\r\n\r\n", callback);
        SsdpDiscovery.handleMessage("NOTIFY * HTTP/1.1\r\nNT: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                + "NTS: ssdp:byebye\r\nUSN: uuid:tv::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n", callback);
        // Another controller's search is not an answer.
        SsdpDiscovery.handleMessage(SsdpDiscovery.searchMessage(), callback);

        // Five messages yield three events: the router's NOTIFY and the search request add
        // nothing, and a byebye reports the USN instead of a location.
        List<String> expected = new ArrayList<>();
        expected.add("found http://127.0.0.5:49152/description.xml");
        expected.add("found http://127.0.0.6:8080/dmr.xml");
        expected.add("gone uuid:tv::urn:schemas-upnp-org:device:MediaRenderer:1");
        assertEquals(expected, events);
    }
}
