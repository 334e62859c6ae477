/*
 * Carries the API key, the session token and the numeric id of the payment method to delete.
 */
package com.tornelix.gw.model;

/**
 * Request of DeleteUserPaymentMethod2.
 */
public class DeleteUserPaymentMethodRequest {
    private String apiKey;
    private String sessionToken;
    /**
     * Being an int, it is 0 until setPaymentMethodId runs, so an unset request still carries an id
     * of 0.
     */
    private int paymentMethodId;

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

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }
}
