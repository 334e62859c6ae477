/*
 * Carries the API key, session token and provider reservation number of the ride to cancel.
 */
package com.tornelix.gw.model;

/**
 * Request of CancelRide.
 */
public class CancelRideRequest {
    private String apiKey;
    private String sessionToken;
    private String providerResNo;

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
}
