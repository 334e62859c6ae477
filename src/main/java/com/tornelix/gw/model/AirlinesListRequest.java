/*
 * Carries only the API key and session token that the airlines list query needs; both are null
 * until set.
 */
package com.tornelix.gw.model;

/**
 * Request of GetAirlinesList.
 */
public class AirlinesListRequest {
    private String apiKey;
    private String sessionToken;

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
}
