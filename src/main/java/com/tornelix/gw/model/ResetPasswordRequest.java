/*
 * Collects the values of a password reset request: API key, email, device type and id, client app
 * version, provider id and password type settings. Several setters are named after other things.
 * setEmail writes emailAddress, setClientType writes deviceType, setClientVersion writes
 * clientAppVersion and setRetryCount writes passwordType.
 */
package com.tornelix.gw.model;

/**
 * Request of ResetUserPassword.
 */
public class ResetPasswordRequest {
    private String apiKey;
    private String emailAddress;
    /**
     * An int code; no range is checked anywhere in this class.
     */
    private int deviceType;
    private String deviceId;
    private String clientAppVersion;
    private String providerId;
    private int supportsPasswordType;
    private int passwordType;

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

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Takes the device type number that getDeviceType reads back.
     */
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

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public int getSupportsPasswordType() {
        return supportsPasswordType;
    }

    public int getPasswordType() {
        return passwordType;
    }

    /**
     * Writes passwordType, which getPasswordType returns; no retry count is kept.
     */
    public void setRetryCount(int passwordType) {
        this.passwordType = passwordType;
    }
}
