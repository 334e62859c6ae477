/*
 * Holds one price quote: currency code, estimated total and hourly rate, the hourly minimum in
 * minutes, the flat rate, disclaimer text and the message shown when no rate exists. The getters
 * are renamed, so getRate gives the flat rate, getTotal the estimated total and getMinimumMinutes
 * the hourly ride minimum.
 */
package com.tornelix.gw.model;

/**
 * Reply of GetRate (and one vehicle type's rate in GetRateMultipleVehicleTypes).
 */
public class RateResult extends ApiResponse {
    private String currencyCode;
    /**
     * Charges are doubles, so one that was never set reads as 0.0 and cannot be told apart from a
     * quoted zero.
     */
    private double estimatedTotalCharge;
    private double estimatedRatePerHour;
    /**
     * An int minute count; 0 when unset.
     */
    private int hourlyRideMinimumMinutes;
    private String rateDisclaimers;
    private double chargesFlatRate;
    private String rateNotAvailableMessage;

    /**
     * Returns the stored currency code unchanged; no symbol lookup happens here.
     */
    public String getCurrencySymbol() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getTotal() {
        return estimatedTotalCharge;
    }

    public void setEstimatedTotalCharge(double estimatedTotalCharge) {
        this.estimatedTotalCharge = estimatedTotalCharge;
    }

    public double getHourlyRate() {
        return estimatedRatePerHour;
    }

    public void setEstimatedRatePerHour(double estimatedRatePerHour) {
        this.estimatedRatePerHour = estimatedRatePerHour;
    }

    public int getMinimumMinutes() {
        return hourlyRideMinimumMinutes;
    }

    public void setHourlyRideMinimumMinutes(int hourlyRideMinimumMinutes) {
        this.hourlyRideMinimumMinutes = hourlyRideMinimumMinutes;
    }

    /**
     * Returns the rate disclaimer text, null when never set.
     */
    public String getDisclaimer() {
        return rateDisclaimers;
    }

    public void setRateDisclaimers(String rateDisclaimers) {
        this.rateDisclaimers = rateDisclaimers;
    }

    public double getRate() {
        return chargesFlatRate;
    }

    public void setChargesFlatRate(double chargesFlatRate) {
        this.chargesFlatRate = chargesFlatRate;
    }

    /**
     * Returns the rate-not-available message; null when its setter was never called.
     */
    public String getUnavailableReason() {
        return rateNotAvailableMessage;
    }

    public void setRateNotAvailableMessage(String rateNotAvailableMessage) {
        this.rateNotAvailableMessage = rateNotAvailableMessage;
    }
}
