/*
 * Wraps one ProviderSettings object inside an ApiResponse; getProviderSettings returns null until
 * setProviderSettings has run.
 */
package com.tornelix.gw.model;

/**
 * Reply of GetSessionProviderInfoForToken.
 */
public class ProviderSettingsResponse extends ApiResponse {
    private ProviderSettings providerSettings;

    public ProviderSettings getProviderSettings() {
        return providerSettings;
    }

    public void setProviderSettings(ProviderSettings providerSettings) {
        this.providerSettings = providerSettings;
    }
}
