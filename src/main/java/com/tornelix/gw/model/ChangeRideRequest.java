/*
 * Carries the API key, session token, provider reservation number and the new Trip for a ride
 * change.
 */
package com.tornelix.gw.model;

/**
 * Request of ChangeRide: the reservation and its new ride details.
 */
public class ChangeRideRequest {
    private String apiKey;
    private String sessionToken;
    private String providerResNo;
    private Trip trip;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Stores sessionToken.
     */
    public void setRideId(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getProviderResNo() {
        return providerResNo;
    }

    /**
     * Stores providerResNo.
     */
    public void setReference(String providerResNo) {
        this.providerResNo = providerResNo;
    }

    /**
     * Returns the Trip passed to setTrip, held by reference.
     */
    public Trip getRideDetails() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }
}
