/*
 * Bundles the API key, the session token and one Trip into a Serializable request. The trip goes
 * in through setTrip and comes back out, as the same reference, through getRideDetails.
 */
package com.tornelix.gw.model;

import java.io.Serializable;

/**
 * Request of GetRate: the ride details to price.
 */
public class RateRequest implements Serializable {
    private String apiKey;
    private String sessionToken;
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

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Trip getRideDetails() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }
}
