/*
 * Carries the API key, the session token and the Preferences object that picks the linked profile.
 */
package com.tornelix.gw.model;

/**
 * Request of GetLinkedProfileDetail for a linked profile.
 */
public class GetLinkedProfileDetailRequest {
    private String apiKey;
    private String sessionToken;
    private Preferences linkedProfile;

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

    /**
     * Returns the whole Preferences object stored by setLinkedProfile, not a separate identifier
     * value; it is null until set.
     */
    public Preferences getLinkedProfileIdentifier() {
        return linkedProfile;
    }

    public void setLinkedProfile(Preferences linkedProfile) {
        this.linkedProfile = linkedProfile;
    }
}
