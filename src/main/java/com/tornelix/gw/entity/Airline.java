/*
 * Plain holder for an airline's IATA code, read through getCode, and its name, filled through the
 * two-argument constructor or the setters.
 */
package com.tornelix.gw.entity;

/**
 * An airline (GetAirlinesList).
 */
public class Airline {
    private String iataCode;
    private String name;

    public Airline() {
    }

    public Airline(String iataCode, String name) {
        this.iataCode = iataCode;
        this.name = name;
    }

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
}
