package com.tornelix.gw.model;

/**
 * Request of UserLoginWithEmailAddressProfileChoice.
 */
public class EmailProfileChoiceRequest {
    private String apiKey;
    private String emailAddress;
    private String userPassword;
    private int deviceType;
    private String deviceId;
    private String clientAppVersion;
    private String sessionProviderId;
    private int profileChoice;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmail(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setClientType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getClientAppVersion() {
        return clientAppVersion;
    }

    public void setClientVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    public String getSessionProviderId() {
        return sessionProviderId;
    }

    public void setProviderId(String sessionProviderId) {
        this.sessionProviderId = sessionProviderId;
    }

    public int getProfileChoice() {
        return profileChoice;
    }

    public void setProfileChoice(int profileChoice) {
        this.profileChoice = profileChoice;
    }
}
