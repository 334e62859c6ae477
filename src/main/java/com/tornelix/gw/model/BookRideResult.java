/*
 * Holds the booking reply on top of ApiResponse. It carries the provider reservation number,
 * currency and charges, rate notes and pickup instructions. It also has the pricing method, a flag
 * for switching to locate-my-driver, and a suggested pickup time. Only the reservation number,
 * total charge, pickup instructions, flag and suggested time have getters.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * Reply of BookRide: the reservation number and the charges of the booked ride.
 */
public class BookRideResult extends ApiResponse {
    private String providerResNo;
    private String currencyCode;
    /**
     * Amounts are doubles and 0.0 until set. Nothing here sums the parts, so estimatedTotalCharge
     * is only the value stored.
     */
    private double estimatedTotalCharge;
    private double estimatedRatePerHour;
    private String rateDisclaimers;
    private String pickupInstructions;
    private double flatRateCharge;
    private double parkingCharge;
    private double tollsCharge;
    private double airportFeeCharge;
    private double taxesCharge;
    /**
     * Gratuity percent and amount are kept apart; neither is computed from the other.
     */
    private double gratuityPercent;
    private double gratuityCharge;
    /**
     * An int code that is 0 until set.
     */
    private int pricingMethod;
    /**
     * False unless set.
     */
    private boolean switchToLocateMyDriver;
    /**
     * Null unless a suggested pickup time was set.
     */
    private Date suggestedPickupDateTime;

    public String getProviderResNo() {
        return providerResNo;
    }

    public void setProviderResNo(String providerResNo) {
        this.providerResNo = providerResNo;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getEstimatedTotalCharge() {
        return estimatedTotalCharge;
    }

    public void setEstimatedTotalCharge(double estimatedTotalCharge) {
        this.estimatedTotalCharge = estimatedTotalCharge;
    }

    public void setEstimatedRatePerHour(double estimatedRatePerHour) {
        this.estimatedRatePerHour = estimatedRatePerHour;
    }

    public void setRateDisclaimers(String rateDisclaimers) {
        this.rateDisclaimers = rateDisclaimers;
    }

    public String getPickupInstructions() {
        return pickupInstructions;
    }

    public void setPickupInstructions(String pickupInstructions) {
        this.pickupInstructions = pickupInstructions;
    }

    public void setFlatRateCharge(double flatRateCharge) {
        this.flatRateCharge = flatRateCharge;
    }

    public void setParkingCharge(double parkingCharge) {
        this.parkingCharge = parkingCharge;
    }

    public void setTollsCharge(double tollsCharge) {
        this.tollsCharge = tollsCharge;
    }

    public void setAirportFeeCharge(double airportFeeCharge) {
        this.airportFeeCharge = airportFeeCharge;
    }

    public void setTaxesCharge(double taxesCharge) {
        this.taxesCharge = taxesCharge;
    }

    public void setGratuityPercent(double gratuityPercent) {
        this.gratuityPercent = gratuityPercent;
    }

    public void setGratuityCharge(double gratuityCharge) {
        this.gratuityCharge = gratuityCharge;
    }

    public void setPricingMethod(int pricingMethod) {
        this.pricingMethod = pricingMethod;
    }

    public boolean isSwitchToLocateMyDriver() {
        return switchToLocateMyDriver;
    }

    public void setSwitchToLocateMyDriver(boolean switchToLocateMyDriver) {
        this.switchToLocateMyDriver = switchToLocateMyDriver;
    }

    public Date getSuggestedPickupDateTime() {
        return suggestedPickupDateTime;
    }

    public void setSuggestedPickupDateTime(Date suggestedPickupDateTime) {
        this.suggestedPickupDateTime = suggestedPickupDateTime;
    }
}
