package com.tornelix.gw.model;

/**
 * Request of GetRateMultipleVehicleTypes: the ride details and the vehicle type list element.
 */
public class GetRateMultipleVehicleTypesRequest {
    private String apiKey;
    private String sessionToken;
    private Trip trip;
    private String vehicleTypeList;

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Trip getRideDetails() {
        return trip;
    }

    public String getVehicleTypeList() {
        return vehicleTypeList;
    }
}
