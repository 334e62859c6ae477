/*
 * Holds the active ride status on top of ApiResponse's result code and message. It carries the
 * driver's names, number and phone, the ETA text and a refresh period. It also has the reservation
 * status as text and as an int, two suppress flags, and the vehicle number, coordinate and
 * timestamp. Several getters have names that differ from their fields, as noted below.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * Reply of GetActiveRideStatus: the driver, the vehicle and its position for an active ride.
 */
public class ActiveRideStatusResult extends ApiResponse {
    private String driverFirstName;
    private String driverLastName;
    private String driverNo;
    private String driverPhoneNo;
    /**
     * Kept as the string received; nothing here parses it.
     */
    private String etaToPickup;
    /**
     * 0 until set; this class fixes no unit for it.
     */
    private int refreshPeriod;
    private String resStatus;
    private int resStatusInt;
    private boolean suppressBlankDriverMessage;
    private boolean suppressBlankVehicleMessage;
    private GeoPoint vehicleCoordinate;
    private Date vehicleLocationTimestamp;
    private String vehicleNo;

    public String getDriverFirstName() {
        return driverFirstName;
    }

    public void setDriverFirstName(String driverFirstName) {
        this.driverFirstName = driverFirstName;
    }

    public String getDriverLastName() {
        return driverLastName;
    }

    public void setDriverLastName(String driverLastName) {
        this.driverLastName = driverLastName;
    }

    public String getDriverNo() {
        return driverNo;
    }

    public void setDriverNo(String driverNo) {
        this.driverNo = driverNo;
    }

    public String getDriverPhone() {
        return driverPhoneNo;
    }

    public void setDriverPhoneNo(String driverPhoneNo) {
        this.driverPhoneNo = driverPhoneNo;
    }

    public String getEta() {
        return etaToPickup;
    }

    public void setEtaToPickup(String etaToPickup) {
        this.etaToPickup = etaToPickup;
    }

    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    public void setRefreshPeriod(int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    /**
     * Returns resStatus, the status text, not a reservation number.
     */
    public String getResNoSuffix() {
        return resStatus;
    }

    public void setResStatus(String resStatus) {
        this.resStatus = resStatus;
    }

    /**
     * Returns resStatusInt, which is 0 until set.
     */
    public int getDriverStatus() {
        return resStatusInt;
    }

    public void setResStatusInt(int resStatusInt) {
        this.resStatusInt = resStatusInt;
    }

    /**
     * Returns suppressBlankDriverMessage, which is false by default.
     */
    public boolean shouldClearDriverNo() {
        return suppressBlankDriverMessage;
    }

    public void setSuppressBlankDriverMessage(boolean suppressBlankDriverMessage) {
        this.suppressBlankDriverMessage = suppressBlankDriverMessage;
    }

    /**
     * Returns suppressBlankVehicleMessage, which is false by default.
     */
    public boolean shouldClearVehicleNo() {
        return suppressBlankVehicleMessage;
    }

    public void setSuppressBlankVehicleMessage(boolean suppressBlankVehicleMessage) {
        this.suppressBlankVehicleMessage = suppressBlankVehicleMessage;
    }

    /**
     * Returns vehicleCoordinate, which is null until set.
     */
    public GeoPoint getDriverLocation() {
        return vehicleCoordinate;
    }

    public void setVehicleCoordinate(GeoPoint vehicleCoordinate) {
        this.vehicleCoordinate = vehicleCoordinate;
    }

    public void setVehicleLocationTimestamp(Date vehicleLocationTimestamp) {
        this.vehicleLocationTimestamp = vehicleLocationTimestamp;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }
}
