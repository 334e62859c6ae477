/*
 * Carries the API key, the session token, a Trip with the ride details and the vehicle type list
 * for a rate request over several vehicle types.
 */
package com.tornelix.gw.model;

/**
 * Request of GetRateMultipleVehicleTypes: the ride details and the vehicle type list element.
 */
public class GetRateMultipleVehicleTypesRequest {
    private String apiKey;
    private String sessionToken;
    /**
     * Exposed as getRideDetails and setRideDetails; the Trip is kept as passed, not copied, so
     * later changes to it show in this request.
     */
    private Trip trip;
    /**
     * Held as one string, not as a list.
     */
    private String vehicleTypeList;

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

    public Trip getRideDetails() {
        return trip;
    }

    public void setRideDetails(Trip rideDetails) {
        this.trip = rideDetails;
    }

    public String getVehicleTypeList() {
        return vehicleTypeList;
    }

    public void setVehicleTypeList(String vehicleTypeList) {
        this.vehicleTypeList = vehicleTypeList;
    }
}
