/*
 * Holds the change reply on top of ApiResponse. It carries the currency and charges, the hourly
 * rate and minimum minutes, rate notes and pickup instructions. It also has the pricing method, a
 * suggested pickup time and the updated reservation. Only the suggested time has a getter.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * Reply of ChangeRide: the new charges, or with -300 a suggested pickup time.
 */
public class ChangeRideResult extends ApiResponse {
    private String currencyCode;
    /**
     * Charges are doubles and 0.0 until set; nothing here sums them into the total.
     */
    private double estimatedTotalCharge;
    private double estimatedRatePerHour;
    /**
     * Whole minutes, 0 until set.
     */
    private int hourlyRideMinimumMinutes;
    private String rateDisclaimers;
    private String pickupInstructions;
    private double flatRateCharge;
    private double parkingCharge;
    private double tollsCharge;
    private double airportFee;
    private double taxes;
    /**
     * Gratuity percent and amount are stored apart; neither is derived from the other.
     */
    private double gratuityPercent;
    private double gratuity;
    private int pricingMethod;
    private Date suggestedPickupDateTime;
    /**
     * The Ride passed to setReservation, or null until set.
     */
    private Ride reservation;

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setEstimatedTotalCharge(double estimatedTotalCharge) {
        this.estimatedTotalCharge = estimatedTotalCharge;
    }

    public void setEstimatedRatePerHour(double estimatedRatePerHour) {
        this.estimatedRatePerHour = estimatedRatePerHour;
    }

    public void setHourlyRideMinimumMinutes(int hourlyRideMinimumMinutes) {
        this.hourlyRideMinimumMinutes = hourlyRideMinimumMinutes;
    }

    public void setRateDisclaimers(String rateDisclaimers) {
        this.rateDisclaimers = rateDisclaimers;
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

    public void setAirportFee(double airportFee) {
        this.airportFee = airportFee;
    }

    public void setTaxes(double taxes) {
        this.taxes = taxes;
    }

    public void setGratuityPercent(double gratuityPercent) {
        this.gratuityPercent = gratuityPercent;
    }

    public void setGratuity(double gratuity) {
        this.gratuity = gratuity;
    }

    public void setPricingMethod(int pricingMethod) {
        this.pricingMethod = pricingMethod;
    }

    /**
     * Returns suggestedPickupDateTime, which is null when the reply set none.
     */
    public Date getSuggestedTime() {
        return suggestedPickupDateTime;
    }

    public void setSuggestedPickupDateTime(Date suggestedPickupDateTime) {
        this.suggestedPickupDateTime = suggestedPickupDateTime;
    }

    public void setReservation(Ride reservation) {
        this.reservation = reservation;
    }
}
