/*
 * Carries a device login: API key, device type and id, the PIN as user password, app version,
 * session provider id, password types and session token. Several setters have names that differ
 * from the fields they fill, as noted below.
 */
package com.tornelix.gw.model;

/**
 * Request of UserLoginWithDeviceIdCheckProfile2: the device id and its PIN.
 */
public class AutoLoginRequest {
    private String apiKey;
    private int deviceType;
    private String deviceId;
    private String userPassword;
    private String clientAppVersion;
    private String sessionProviderId;
    private String deviceActivationCode;
    private int passwordType;
    private int supportsPasswordType;
    private String sessionToken;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Stores deviceType, which getDeviceType reads back.
     */
    public void setLoginType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * The PIN goes into userPassword.
     */
    public void setPin(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getClientAppVersion() {
        return clientAppVersion;
    }

    public void setAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    public String getSessionProviderId() {
        return sessionProviderId;
    }

    /**
     * Stores sessionProviderId.
     */
    public void setProviderId(String sessionProviderId) {
        this.sessionProviderId = sessionProviderId;
    }

    /**
     * No setter exists for this field, so it stays null; supportsPasswordType likewise stays 0.
     */
    public String getDeviceActivationCode() {
        return deviceActivationCode;
    }

    public int getPasswordType() {
        return passwordType;
    }

    /**
     * Stores passwordType, which getPasswordType reads back.
     */
    public void setRetryCount(int passwordType) {
        this.passwordType = passwordType;
    }

    public int getSupportsPasswordType() {
        return supportsPasswordType;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
