/*
 * Carries a user profile update: the session's API key and token, the user's details as a
 * UserProfile2, the app version and several flags and ids. The can-login-without-PIN flag is kept
 * both here and on the attached profile, so the order of setter calls matters: setUserProfile must
 * run before setCanLoginWithoutPin for the profile to carry the new value.
 */
package com.tornelix.gw.model;

/**
 * Request of UpdateUserInfo2: the user's details and settings.
 */
public class UpdateUserInfoRequest {
    private String apiKey;
    private String sessionToken;
    private UserProfile2 userProfile;
    private String clientAppVersion;
    private boolean canLoginWithoutPin;
    private boolean showRecentLocations;
    private String deviceId;
    private String userId;
    private int options;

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
     * Returns the profile given to setUserProfile, or null if none was set.
     */
    public UserProfile2 getUserCoreInfo() {
        return userProfile;
    }

    public void setUserProfile(UserProfile2 userProfile) {
        this.userProfile = userProfile;
    }

    public String getClientAppVersion() {
        return clientAppVersion;
    }

    /**
     * Stores the app version string that getClientAppVersion returns.
     */
    public void setAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    /**
     * The switch is sent as part of the user's details (userCoreInfo), so it is set on the profile
     * given before.
     */
    public void setCanLoginWithoutPin(boolean canLoginWithoutPin) {
        // Kept on the request as well, so the flag is recorded even when no profile is attached
        // yet.
        this.canLoginWithoutPin = canLoginWithoutPin;
        // A profile attached after this call keeps its own value of the flag, which may then
        // differ from the one stored here.
        if (userProfile != null) {
            userProfile.setCanLoginWithoutPin(canLoginWithoutPin);
        }
    }

    public void setShowRecentLocations(boolean showRecentLocations) {
        this.showRecentLocations = showRecentLocations;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOptions(int options) {
        this.options = options;
    }
}
