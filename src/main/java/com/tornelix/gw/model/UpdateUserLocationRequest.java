/*
 * Carries an edit of one saved user location: the session's API key and token, the label the
 * location is stored under now, and the new location as a Location2. The old label picks the
 * entry, so it must be the current label even when the new location renames it.
 */
package com.tornelix.gw.model;

/**
 * Request of UpdateUserLocation3: the location stored under the old label.
 */
public class UpdateUserLocationRequest {
    private String apiKey;
    private String sessionToken;
    private String oldLocationLabel;
    private Location2 updatedLocation;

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

    public String getOldLocationLabel() {
        return oldLocationLabel;
    }

    /**
     * Stores the current label, which getOldLocationLabel returns.
     */
    public void setOldLabel(String oldLocationLabel) {
        this.oldLocationLabel = oldLocationLabel;
    }

    public Location2 getUpdatedLocation() {
        return updatedLocation;
    }

    /**
     * Stores the new location, which getUpdatedLocation returns.
     */
    public void setLocation(Location2 updatedLocation) {
        this.updatedLocation = updatedLocation;
    }
}
