// Part of the local replacement for the booking server (TorneLix.iRideServer SOAP service and the
// Google web services the app calls), used to run and test the app on this machine. XML helpers:
// lenient reading of request envelopes and one-line writing of reply payloads.
package bookingserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {

    private final StringBuilder sb = new StringBuilder();

    private Xml() {}

    static Xml create() {
        return new Xml();
    }

    /** Parses a request body; the DOM is not namespace-aware, names are matched by local name. */
    static Element parse(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** Element children of e, in order. */
    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        if (e == null) {
            return list;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** First descendant of e (depth first) whose local name equals name, ignoring case. */
    static Element find(Element e, String name) {
        for (Element c : children(e)) {
            if (localName(c).equalsIgnoreCase(name)) {
                return c;
            }
            Element d = find(c, name);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** Trimmed text of the first descendant named name; "" when absent, empty or the text "null". */
    static String text(Element e, String name) {
        return value(find(e, name));
    }

    static String value(Element e) {
        if (e == null) {
            return "";
        }
        String t = e.getTextContent().trim();
        return t.equals("null") ? "" : t;
    }

    static int integer(String s, int def) {
        try {
            return (int) Math.round(Double.parseDouble(s));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static double number(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static boolean bool(String s) {
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Appends one element; null gives an empty element, which the client reads as "not given". */
    Xml el(String name, Object value) {
        sb.append('<').append(name).append('>');
        if (value instanceof Double) {
            sb.append(String.format(java.util.Locale.ROOT, "%.2f", (Double) value));
        } else if (value != null) {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
        return this;
    }

    Xml open(String name) {
        sb.append('<').append(name).append('>');
        return this;
    }

    Xml close(String name) {
        sb.append("</").append(name).append('>');
        return this;
    }

    /** Latitude and longitude in this order: the client reads coordinates by position. */
    Xml coordinate(String name, double lat, double lng) {
        return open(name).el("Latitude", String.valueOf(lat)).el("Longitude", String.valueOf(lng)).close(name);
    }

    Xml raw(String xml) {
        sb.append(xml);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
