/*
 * Carries a password change for a signed-in user: API key and session token, the new and current
 * passwords, and two integer password type values. Each value is read back through its getter;
 * supportsPasswordType keeps its default of 0.
 */
package com.tornelix.gw.model;

/**
 * Request of UpdateUserPassword2.
 */
public class UpdatePasswordRequest {
    private String apiKey;
    private String sessionToken;
    private String newUserPassword;
    private String oldUserPassword;
    private int supportsPasswordType;
    private int passwordType;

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

    public String getNewUserPassword() {
        return newUserPassword;
    }

    /**
     * Stores the new password, which getNewUserPassword returns.
     */
    public void setNewPassword(String newUserPassword) {
        this.newUserPassword = newUserPassword;
    }

    public String getOldUserPassword() {
        return oldUserPassword;
    }

    /**
     * Stores the current password, which getOldUserPassword returns.
     */
    public void setCurrentPassword(String oldUserPassword) {
        this.oldUserPassword = oldUserPassword;
    }

    public int getSupportsPasswordType() {
        return supportsPasswordType;
    }

    public int getPasswordType() {
        return passwordType;
    }

    /**
     * Stores the value that getPasswordType returns.
     */
    public void setRetryCount(int passwordType) {
        this.passwordType = passwordType;
    }
}
