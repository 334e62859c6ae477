/*
 * Carries the API key, the session token and the label that picks the location to delete; the
 * label is filled by setLabel and read by getLocationLabel.
 */
package com.tornelix.gw.model;

/**
 * Request of DeleteUserLocation2.
 */
public class DeleteUserLocationRequest {
    private String apiKey;
    private String sessionToken;
    /**
     * The location is picked by this text label, not by a numeric id.
     */
    private String locationLabel;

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

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLabel(String locationLabel) {
        this.locationLabel = locationLabel;
    }
}
