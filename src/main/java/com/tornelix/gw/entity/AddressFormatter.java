/*
 * Holds one airport's IATA code, name, city, state, country details and coordinate. The fields are
 * filled either through the full constructor or through the no-argument constructor and the
 * setters. Callers read the code through getCode and the state through getState. The static
 * formatAirportAddress does not use the fields; it builds a one-line stop text from up to five
 * parts.
 */
package com.tornelix.gw.entity;

import android.support.v4.app.FragmentActivity;
import com.tornelix.gw.model.GeoPoint;

/**
 * An airport (GetAirportsList, and the airports of shuttle/share rides), and the text of an
 * airport stop.
 */
public class AddressFormatter {
    private String iataCode;
    private String name;
    private String city;
    private String stateCode;
    private String countryName;
    private String countryCode;
    private String countryCodeIso;
    private GeoPoint coordinate;

    public AddressFormatter() {
    }

    public AddressFormatter(String iataCode, String name, String city, String stateCode, String countryName, String countryCode, String countryCodeIso, GeoPoint coordinate) {
        this.iataCode = iataCode;
        this.name = name;
        this.city = city;
        this.stateCode = stateCode;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryCodeIso = countryCodeIso;
        this.coordinate = coordinate;
    }

    /**
     * Returns the IATA code stored through setIataCode or the constructor.
     */
    public String getCode() {
        return iataCode;
    }

    public void setIataCode(String iataCode) {
        this.iataCode = iataCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns the state code stored through setStateCode or the constructor.
     */
    public String getState() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryCodeIso(String countryCodeIso) {
        this.countryCodeIso = countryCodeIso;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoPoint coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * The text of an airport stop: the non-empty parts joined with ", ", in the order given.
     */
    public static String formatAirportAddress(FragmentActivity activity, String part1, String part2, String part3, String part4, String part5) {
        // Blank and null parts are skipped and each kept part is trimmed. For example, ("JFK", "
        // ", null, "New York ", "NY") gives "JFK, New York, NY"; if every part is blank the result
        // is an empty string.
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{part1, part2, part3, part4, part5}) {
            if (part != null && part.trim().length() > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }
}
