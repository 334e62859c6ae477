/*
 * Holds one nearby vehicle's number, type id, coordinate and location timestamp. These are read
 * back through getVehicleNum, getVehicleType and getLocation.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * A vehicle near a location (GetVehiclesNearLocation).
 */
public class Record {
    private String vehicleNo;
    private String vehicleTypeId;
    private GeoPoint coordinate;
    private Date locationTimestamp;

    public String getVehicleNum() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    /**
     * Returns the vehicle type id string, not a VehicleType object.
     */
    public String getVehicleType() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    /**
     * Returns the stored GeoPoint reference, null if setCoordinate never ran.
     */
    public GeoPoint getLocation() {
        return coordinate;
    }

    public void setCoordinate(GeoPoint coordinate) {
        this.coordinate = coordinate;
    }

    public void setLocationTimestamp(Date locationTimestamp) {
        this.locationTimestamp = locationTimestamp;
    }
}
