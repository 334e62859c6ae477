/*
 * Adds the airports, as AddressFormatter entries, to ApiResponse's result code and message; null
 * until set.
 */
package com.tornelix.gw.model;

import com.tornelix.gw.entity.AddressFormatter;

import java.util.List;

/**
 * Reply of GetAirportsList.
 */
public class AirportsListResult extends ApiResponse {
    private List<AddressFormatter> airports;

    public List<AddressFormatter> getAirports() {
        return airports;
    }

    public void setAirports(List<AddressFormatter> airports) {
        this.airports = airports;
    }
}
