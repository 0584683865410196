/*
 * Downloads a device description over HTTP and turns it into a DeviceDescription. fetch passes the
 * body from httpGet, which returns text only on HTTP 200, to parse. parse builds a DOM with
 * DOCTYPE declarations refused where the parser allows it. It resolves control URLs against
 * URLBase, or else the fetch location, and visits every device element in document order. The
 * first device whose serviceList has an AVTransport service fills the result; when none does, the
 * result holds only the location and the default name.
 */
package managers.cast.dlna;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Fetches and reads a UPnP device description: the (possibly embedded) device that offers
 * AVTransport, its UDN and names, and the absolute control URLs of its AVTransport and
 * RenderingControl services.
 */
public final class DeviceDescriptionParser {

    /**
     * Used as both the connect and the read timeout by the one-argument fetch.
     */
    static final int DEFAULT_TIMEOUT_MS = 5000;

    private DeviceDescriptionParser() {
    }

    public static final class DeviceDescription {
        public String location;
        public String udn;
        /** Generic "DLNA renderer" when the description names none. */
        public String friendlyName = "DLNA renderer";
        public String modelName;
        public String avTransportControlUrl;
        /** Null for renderers without volume control. */
        public String renderingControlUrl;
    }

    public static DeviceDescription fetch(String location) throws Exception {
        return fetch(location, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Network, HTTP status and XML errors all propagate as exceptions, so a caller never gets a
     * half-filled description.
     */
    public static DeviceDescription fetch(String location, int timeoutMs) throws Exception {
        return parse(location, httpGet(location, timeoutMs));
    }

    /** GET as text; any answer other than 200 throws. */
    public static String httpGet(String url, int timeoutMs) throws IOException {
        // The disconnect in the finally runs on success and failure alike, after readAll has
        // consumed and closed the body.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            int status = c.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status + " for " + url);
            return SoapClient.readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    static DeviceDescription parse(String location, String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements in the UPnP default namespace a local name, which
        // child and localName compare against.
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        try {
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Parsers without this feature (e.g. on Android) do not load external entities.
        }
        // Trimming matters because whitespace before an XML declaration makes the document fail to
        // parse.
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        Element root = doc.getDocumentElement();
        String urlBase = childText(root, "URLBase");
        // URLBase wins only when non-blank. A controlURL starting with a slash keeps the base's
        // scheme, host and port and replaces its path; one without a slash replaces only the last
        // path segment.
        URL base = new URL(urlBase != null && !urlBase.trim().isEmpty() ? urlBase.trim() : location);

        DeviceDescription d = new DeviceDescription();
        d.location = location;
        // The wildcard namespace and local name match device elements at any depth in document
        // order, so the root device is checked before its embedded devices.
        NodeList devices = doc.getElementsByTagNameNS("*", "device");
        // The root device may be a hub; the first device that offers AVTransport is the renderer.
        for (int i = 0; i < devices.getLength(); i++) {
            Element device = (Element) devices.item(i);
            String avt = null;
            String rc = null;
            // child looks only at direct children, so services of an embedded device are never
            // credited to its parent.
            Element serviceList = child(device, "serviceList");
            if (serviceList != null) {
                for (Node n = serviceList.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (!(n instanceof Element) || !"service".equals(localName(n))) continue;
                    String type = childText((Element) n, "serviceType");
                    String control = childText((Element) n, "controlURL");
                    if (type == null || control == null) continue;
                    // Only the first matching service of each kind counts. The match on
                    // ":AVTransport:" accepts any version number after it.
                    if (avt == null && type.contains(":AVTransport:")) avt = new URL(base, control.trim()).toString();
                    if (rc == null && type.contains(":RenderingControl:")) rc = new URL(base, control.trim()).toString();
                }
            }
            // A device with RenderingControl but no AVTransport is skipped, so avt and rc always
            // come from the same device.
            if (avt == null) continue;
            d.avTransportControlUrl = avt;
            d.renderingControlUrl = rc;
            // UDN and names are read from the device that offered AVTransport; a blank
            // friendlyName keeps the default.
            d.udn = trimmed(childText(device, "UDN"));
            String name = trimmed(childText(device, "friendlyName"));
            if (name != null) d.friendlyName = name;
            d.modelName = trimmed(childText(device, "modelName"));
            break;
        }
        return d;
    }

    /**
     * Compares local names only, so any prefix or namespace matches; returns null when no direct
     * child has that name.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) return (Element) n;
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element e = child(parent, name);
        // getTextContent joins all descendant text and is not trimmed here.
        return e != null ? e.getTextContent() : null;
    }

    private static String localName(Node n) {
        // getLocalName is null for nodes created without namespace support, so the node name is
        // the fallback.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static String trimmed(String s) {
        // Blank or null input gives null, so callers can test a single value.
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
