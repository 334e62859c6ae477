/*
 * Carries the API key, session token, reservation number and e-mail address for sending a ride
 * receipt. Its setters have names that differ from the fields they fill.
 */
package com.tornelix.gw.model;

/**
 * Request of RequestRideReceipt2: the ride's receipt sent to an e-mail address.
 */
public class BookingRequest {
    private String apiKey;
    private String sessionToken;
    private String providerResNo;
    private String toEmailAddress;

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Stores apiKey.
     */
    public void setCode(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Stores sessionToken.
     */
    public void setUserId(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getProviderResNo() {
        return providerResNo;
    }

    /**
     * Stores providerResNo.
     */
    public void setReservationNumber(String providerResNo) {
        this.providerResNo = providerResNo;
    }

    public String getToEmailAddress() {
        return toEmailAddress;
    }

    /**
     * Stores toEmailAddress, the address the receipt goes to.
     */
    public void setRegion(String toEmailAddress) {
        this.toEmailAddress = toEmailAddress;
    }
}
