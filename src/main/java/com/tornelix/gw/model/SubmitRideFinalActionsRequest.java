/*
 * Carries one ride's final actions for submission: the API key, provider id and session token of
 * the caller, the reservation number of the ride, and a gratuity amount, an integer rating and a
 * comment. The numbers default to 0 and the strings to null until set.
 */
package com.tornelix.gw.model;

/**
 * Request of SubmitRideFinalActions: gratuity, rating and comment of a ride.
 */
public class SubmitRideFinalActionsRequest {
    private String apiKey;
    private String providerId;
    private String sessionToken;
    private String targetResNo;
    /**
     * Kept as a double, so an unset gratuity is sent as 0.
     */
    private double gratuity;
    private int rating;
    private String comment;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getTargetResNo() {
        return targetResNo;
    }

    /**
     * Stores the ride's reservation number, which getTargetResNo returns.
     */
    public void setReservationNumber(String targetResNo) {
        this.targetResNo = targetResNo;
    }

    public double getGratuity() {
        return gratuity;
    }

    public void setGratuity(double gratuity) {
        this.gratuity = gratuity;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Stores the single comment string that getComment returns.
     */
    public void setComments(String comment) {
        this.comment = comment;
    }
}
