package com.tornelix.gw.model;

import android.content.Context;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The status of one flight, read by load() from the provider's flight information service
 * (the URL built by the caller). The reply is an XML document whose elements are read by name:
 * StatusCode ("0" found, "-1" not found), StatusText, AirlineCode, AirlineName, FlightNumber,
 * and one Arrival and one Departure, each with the airport's Code, Name, Terminal, Gate and
 * Baggage and its times as Date (yyyy-MM-dd), Time (HH:mm) and Remark. Until a reply is read
 * the status is "-1" and the lists are empty.
 */
public class FlightInfo {
    /**
     * An airport of the flight.
     */
    public static class AirportInfo {
        public String code;
        public String name;
        public String terminal;
        public String gate;
        public String baggage;
    }

    /**
     * A time of the flight at an airport.
     */
    public static class TimeInfo {
        public String date;
        public String time;
        public String remark;
    }

    public String statusCode = "-1";
    public String statusText = "";
    public String airlineCode;
    public String airlineName;
    public String flightNumber;
    public AirportInfo arrivalAirport = new AirportInfo();
    public AirportInfo departureAirport = new AirportInfo();
    public List<TimeInfo> arrivals = new ArrayList<TimeInfo>();
    public List<TimeInfo> departures = new ArrayList<TimeInfo>();
    public boolean hasDate;

    private String url;

    public FlightInfo(String url) {
        this.url = url;
    }

    /**
     * Requests the flight from the URL and reads the reply. It blocks, so it runs off the main
     * thread. A failed request or an unreadable reply leaves the status "-1".
     */
    public void load(Context context) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream input = connection.getInputStream();
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
                Element root = document.getDocumentElement();
                String status = text(root, "StatusCode");
                if (status == null) {
                    return;
                }
                statusCode = status.trim();
                statusText = orEmpty(text(root, "StatusText"));
                if (text(root, "AirlineCode") != null) {
                    airlineCode = text(root, "AirlineCode");
                }
                if (text(root, "AirlineName") != null) {
                    airlineName = text(root, "AirlineName");
                }
                if (text(root, "FlightNumber") != null) {
                    flightNumber = text(root, "FlightNumber");
                }
                readStop(root, "Arrival", arrivalAirport, arrivals);
                readStop(root, "Departure", departureAirport, departures);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            statusCode = "-1";
        }
    }

    private static void readStop(Element root, String name, AirportInfo airport, List<TimeInfo> times) {
        NodeList nodes = root.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            return;
        }
        Element stop = (Element) nodes.item(0);
        airport.code = text(stop, "Code");
        airport.name = text(stop, "Name");
        airport.terminal = orEmpty(text(stop, "Terminal"));
        airport.gate = orEmpty(text(stop, "Gate"));
        airport.baggage = orEmpty(text(stop, "Baggage"));
        TimeInfo time = new TimeInfo();
        time.date = text(stop, "Date");
        time.time = text(stop, "Time");
        time.remark = orEmpty(text(stop, "Remark"));
        times.add(time);
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            return null;
        }
        Node child = nodes.item(0).getFirstChild();
        return child == null ? "" : child.getNodeValue();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
