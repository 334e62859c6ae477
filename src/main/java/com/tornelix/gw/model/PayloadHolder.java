/*
 * Extends ApiResponse with one RideDetails payload, null until set and returned as stored.
 */
package com.tornelix.gw.model;

public class PayloadHolder extends ApiResponse {
    private RideDetails payload;

    public RideDetails getPayload() {
        return payload;
    }

    public void setPayload(RideDetails payload) {
        this.payload = payload;
    }
}
