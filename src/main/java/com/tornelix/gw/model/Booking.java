package com.tornelix.gw.model;

/**
 * Request of InsertUserPaymentMethod: apiKey, sessionToken and paymentMethod are null until set.
 * Values are stored without checks.
 */
public class Booking {
    private String apiKey;
    private String sessionToken;
    private PaymentMethod paymentMethod;

    public String getApiKey() {
        return apiKey;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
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

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
