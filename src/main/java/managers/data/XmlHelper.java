package managers.data;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import managers.background.NetworkHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Fetches and reads small XML answers (the Last.fm album and track lookups).
 */
public class XmlHelper {

    /**
     * The response text, or null when the request fails.
     */
    public String getXmlFromUrl(Context context, String url) {
        String[] response = NetworkHelper.createGETRequest(context, url, null);
        if (response == null || response[0].equalsIgnoreCase("error"))
            return null;
        return response[1];
    }

    /**
     * Parses the text into a DOM document; throws when it is not well-formed XML.
     */
    public Document getDomElement(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The element's text content, "" for none.
     */
    public String getElementValue(Element element) {
        return element != null ? element.getTextContent() : "";
    }
}
