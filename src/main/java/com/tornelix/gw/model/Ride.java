/*
 * Holds one ride as the ride list and the cancel and change replies carry it. This covers the
 * reservation number, passenger name, pickup time and places, total charge, status as text and as
 * a number, permission flags, vehicle number and ETA. The read side uses renamed getters:
 * getPickupDate, getStatusText, getStatusCode, and isActive for the locate-my-driver flag.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * One ride of a ride list (GetRidesList ProviderRideSummary), also the ride in the CancelRide
 * and ChangeRide replies.
 */
public class Ride {
    private String resNo;
    private String firstName;
    private String lastName;
    private Date pickupDateTime;
    private String pickupDescription;
    private String dropoffDescription;
    private double totalCharges;
    private String resStatus;
    private int resStatusInt;
    /**
     * These permission flags are Boolean objects with no initial value, so they stay null, not
     * false, until their setters run.
     */
    private Boolean canEdit;
    private Boolean canCancel;
    private Boolean canRequestReceipt;
    private String vehicleNo;
    private String etaToPickup;
    private Boolean rateAvailable;
    /**
     * A primitive, so it reads false when never set.
     */
    private boolean canLocateMyDriver;
    private Boolean billed;

    public String getResNo() {
        return resNo;
    }

    public void setResNo(String resNo) {
        this.resNo = resNo;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns the stored Date reference itself, so a caller that changes it also changes this
     * ride.
     */
    public Date getPickupDate() {
        return pickupDateTime;
    }

    public void setPickupDateTime(Date pickupDateTime) {
        this.pickupDateTime = pickupDateTime;
    }

    public String getPickupDescription() {
        return pickupDescription;
    }

    public void setPickupDescription(String pickupDescription) {
        this.pickupDescription = pickupDescription;
    }

    public String getDropoffDescription() {
        return dropoffDescription;
    }

    public void setDropoffDescription(String dropoffDescription) {
        this.dropoffDescription = dropoffDescription;
    }

    public void setTotalCharges(double totalCharges) {
        this.totalCharges = totalCharges;
    }

    public String getStatusText() {
        return resStatus;
    }

    public void setResStatus(String resStatus) {
        this.resStatus = resStatus;
    }

    /**
     * Numeric status; an unset status reads as 0, the same as a real status of 0.
     */
    public int getStatusCode() {
        return resStatusInt;
    }

    public void setResStatusInt(int resStatusInt) {
        this.resStatusInt = resStatusInt;
    }

    public void setCanEdit(Boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setCanCancel(Boolean canCancel) {
        this.canCancel = canCancel;
    }

    public void setCanRequestReceipt(Boolean canRequestReceipt) {
        this.canRequestReceipt = canRequestReceipt;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public void setEtaToPickup(String etaToPickup) {
        this.etaToPickup = etaToPickup;
    }

    public void setRateAvailable(Boolean rateAvailable) {
        this.rateAvailable = rateAvailable;
    }

    /**
     * Returns the locate-my-driver flag, so a ride counts as active exactly when its driver can be
     * located.
     */
    public boolean isActive() {
        return canLocateMyDriver;
    }

    public void setCanLocateMyDriver(boolean canLocateMyDriver) {
        this.canLocateMyDriver = canLocateMyDriver;
    }

    public void setBilled(Boolean billed) {
        this.billed = billed;
    }
}
