/*
 * Carries the ride review rating submission: the API key and session token of the caller, the
 * provider's reservation number of the reviewed ride, and the ratings grouped by section. The
 * class has plain accessors only, so the section list is stored and handed back exactly as given,
 * and every value stays null until set.
 */
package com.tornelix.gw.model;

import java.util.List;

/**
 * Request of RideReviewSubmitRatings.
 */
public class RideReviewRatingsRequest {
    private String apiKey;
    private String sessionToken;
    private String providerResNo;
    /**
     * Each entry is one section of ratings; the list may be null when never set.
     */
    private List<ReviewSubmissionSection> ratingSections;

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

    public String getProviderResNo() {
        return providerResNo;
    }

    public void setProviderResNo(String providerResNo) {
        this.providerResNo = providerResNo;
    }

    public List<ReviewSubmissionSection> getRatingSections() {
        return ratingSections;
    }

    public void setRatingSections(List<ReviewSubmissionSection> ratingSections) {
        this.ratingSections = ratingSections;
    }
}
