/*
 * Adds the airline list to ApiResponse's result code and message; the list is null until set.
 */
package com.tornelix.gw.model;

import com.tornelix.gw.entity.Airline;

import java.util.List;

/**
 * Reply of GetAirlinesList.
 */
public class AirlinesListResult extends ApiResponse {
    private List<Airline> airlines;

    public List<Airline> getAirlines() {
        return airlines;
    }

    public void setAirlines(List<Airline> airlines) {
        this.airlines = airlines;
    }
}
