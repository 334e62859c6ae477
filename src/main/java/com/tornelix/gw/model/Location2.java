/*
 * Describes a place as plain fields: address parts, airport and flight details, train details, a
 * phone number, a meet point code, a coordinate and notes. getAddress1 and the static
 * formatAddress build display text from the parts, and the static toXml writes the fields as XML
 * elements in a fixed order through appendElement, skipping null strings. The class implements
 * Serializable, so every field must stay serializable; GeoPoint and Date both are.
 */
package com.tornelix.gw.model;

import com.tornelix.gw.utils.SoapRequestBuilder;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A place of a ride or a saved location: a street address (address type 0) or an airport (1);
 * -1 marks a location not chosen yet. toXml writes it in the element names the service reads.
 */
public class Location2 implements Serializable {
    private String label;
    /**
     * An int, so a new Location2 has type 0 until setAddressType runs.
     */
    private int addressType;
    private String landmarkName;
    private String buildingNumber;
    private String street;
    private String roomNumber;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String city;
    private String state;
    private String postalCode;
    private String countryCode;
    private String airportCode;
    private String airportName;
    private String airlineCode;
    private String airlineName;
    private String flightNumber;
    /**
     * Written by toXml as FlightTimeLocal only when it is not null.
     */
    private Date flightTime;
    /**
     * terminal, arrivalType and notes have getters and setters, but toXml writes none of them.
     */
    private String terminal;
    private String arrivalType;
    private String trainStationName;
    private String trainNumber;
    private String phoneNumber;
    /**
     * Read through getMeetPoint; 0 until set.
     */
    private int meetPointCode;
    /**
     * Null until set; toXml writes a Coordinate element only when it is present.
     */
    private GeoPoint coordinate;
    private String notes;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public String getLandmarkName() {
        return landmarkName;
    }

    public void setLandmarkName(String landmarkName) {
        this.landmarkName = landmarkName;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * The first line of the address: the building number and the street.
     */
    public String getAddress1() {
        // Each null part counts as empty and the joined text is trimmed: "12" and "Main St" give
        // "12 Main St", a null building number gives "Main St", and both null give an empty
        // string.
        return ((buildingNumber == null ? "" : buildingNumber) + " " + (street == null ? "" : street)).trim();
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public String getAddress2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public void setAddressLine4(String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAirportCode() {
        return airportCode;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    public String getAirportName() {
        return airportName;
    }

    public void setAirportName(String airportName) {
        this.airportName = airportName;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public Date getFlightTime() {
        return flightTime;
    }

    public void setFlightTime(Date flightTime) {
        this.flightTime = flightTime;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getArrivalType() {
        return arrivalType;
    }

    public void setArrivalType(String arrivalType) {
        this.arrivalType = arrivalType;
    }

    public void setTrainStationName(String trainStationName) {
        this.trainStationName = trainStationName;
    }

    public void setTrainNumber(String trainNumber) {
        this.trainNumber = trainNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getMeetPoint() {
        return meetPointCode;
    }

    public void setMeetPointCode(int meetPointCode) {
        this.meetPointCode = meetPointCode;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoPoint coordinate) {
        this.coordinate = coordinate;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Joins the non-empty parts with ", ", in the order given.
     */
    public static String formatAddress(String part1, String part2, String part3, String part4, String part5, String part6) {
        StringBuilder text = new StringBuilder();
        // The six parts are taken in argument order; a null part or one that is blank after
        // trimming is skipped.
        for (String part : new String[]{part1, part2, part3, part4, part5, part6}) {
            if (part != null && part.trim().length() > 0) {
                // The separator goes in only once some text exists, so there is no leading comma:
                // ("12 Main St", null, "  ", "Springfield", "IL", " 62701 ") gives "12 Main St,
                // Springfield, IL, 62701", and all parts empty give an empty string.
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    /**
     * The children of a Location element as the service reads them back (GetUserLocationsAll,
     * GetRideDetails). Unset values are left out; a null location gives an empty string.
     */
    public static String toXml(Location2 location) {
        StringBuilder xml = new StringBuilder();
        if (location == null) {
            return "";
        }
        // The output order is the order of these calls; the elements follow one another with no
        // enclosing element around them.
        appendElement(xml, "LocationLabel", location.label);
        // addressType is an int, so String.valueOf always yields text and this element is never
        // skipped, unlike the null string fields.
        appendElement(xml, "LocationGeoType", String.valueOf(location.addressType));
        appendElement(xml, "LandmarkName", location.landmarkName);
        appendElement(xml, "BuildingNumber", location.buildingNumber);
        appendElement(xml, "StreetName", location.street);
        appendElement(xml, "RoomNumber", location.roomNumber);
        appendElement(xml, "AddressLine2", location.addressLine2);
        appendElement(xml, "AddressLine3", location.addressLine3);
        appendElement(xml, "AddressLine4", location.addressLine4);
        appendElement(xml, "City", location.city);
        appendElement(xml, "StateProvince", location.state);
        appendElement(xml, "PostalCode", location.postalCode);
        appendElement(xml, "CountryCode", location.countryCode);
        appendElement(xml, "AirportCode", location.airportCode);
        appendElement(xml, "AirportName", location.airportName);
        appendElement(xml, "AirlineCode", location.airlineCode);
        appendElement(xml, "AirlineName", location.airlineName);
        appendElement(xml, "FlightNumber", location.flightNumber);
        if (location.flightTime != null) {
            // A new SimpleDateFormat is made on each call and uses the device's default time zone,
            // so the text is local date and time down to seconds with no zone offset.
            appendElement(xml, "FlightTimeLocal", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(location.flightTime));
        }
        appendElement(xml, "TrainStationName", location.trainStationName);
        appendElement(xml, "TrainNumber", location.trainNumber);
        appendElement(xml, "PhoneNumber", location.phoneNumber);
        // Also an int, so it is always written, and an unset code goes out as
        // <MeetPointCode>0</MeetPointCode>.
        appendElement(xml, "MeetPointCode", String.valueOf(location.meetPointCode));
        if (location.coordinate != null) {
            xml.append("<Coordinate>");
            // Doubles are written with String.valueOf, so 40.5 becomes 40.5, and a GeoPoint whose
            // values were never set writes 0.0 for both.
            appendElement(xml, "Latitude", String.valueOf(location.coordinate.getLatitude()));
            appendElement(xml, "Longitude", String.valueOf(location.coordinate.getLongitude()));
            xml.append("</Coordinate>");
        }
        return xml.toString();
    }

    private static void appendElement(StringBuilder xml, String name, String value) {
        // Only null is skipped; any other value produces an element, its text passed through
        // SoapRequestBuilder.escapeXml before it is appended.
        if (value != null) {
            xml.append('<').append(name).append('>').append(SoapRequestBuilder.escapeXml(value)).append("</").append(name).append('>');
        }
    }
}
