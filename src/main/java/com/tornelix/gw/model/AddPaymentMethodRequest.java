/*
 * Carries the API key, session token and the payment method to store for the user.
 */
package com.tornelix.gw.model;

/**
 * Request of UpdateUserPaymentMethod2 (the payment method to store).
 */
public class AddPaymentMethodRequest {
    private String apiKey;
    private String sessionToken;
    private PaymentMethod paymentMethod;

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
     * Returns the object passed to setPaymentMethod, held by reference, or null before that call.
     */
    public PaymentMethod getUserPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
