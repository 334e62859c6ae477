package com.tornelix.gw.model;

/**
 * A vehicle type of the provider. rate, hourlyRate and minHours are the rate texts shown in
 * the vehicle list; they start empty, which the list shows as a rate still being fetched.
 */
public class VehicleType {
    private String vehicleTypeId;
    private String name;
    private String description;
    private String passengerSummary;

    public String getId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPassengerSummary(String passengerSummary) {
        this.passengerSummary = passengerSummary;
    }

    public int displayOrder;
    public boolean isDefault;
    public String fareInfoHtml;
    public int maximumPassengers;
    public int maximumLuggage;
    public byte[] vehicleImageBytes;
    public int typeCode;
    public String rate = "";
    public String hourlyRate = "";
    public String minHours = "";
}
