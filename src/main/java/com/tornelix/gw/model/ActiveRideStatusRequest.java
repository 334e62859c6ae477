/*
 * Carries the API key, session token and provider reservation number for an active ride status
 * query.
 */
package com.tornelix.gw.model;

/**
 * Request of GetActiveRideStatus.
 */
public class ActiveRideStatusRequest {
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

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getProviderResNo() {
        return providerResNo;
    }

    /**
     * Stores the value that getProviderResNo returns.
     */
    public void setResNo(String providerResNo) {
        this.providerResNo = providerResNo;
    }
}
