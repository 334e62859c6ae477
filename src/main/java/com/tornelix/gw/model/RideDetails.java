/*
 * Holds the full state of one ride as the ride screen shows it. This covers pickup time and
 * vehicle type; pickup, dropoff and stops; passenger, payment and card details; charges; status;
 * permission flags; authorized wait; and provider ride fields. Values go in through setters named
 * after the service fields and come out through getters with other names, so each getter must be
 * traced to its field. Unlike in Ride, the Boolean permission flags start as false rather than
 * null.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ride read by GetRideDetails, as the ride screen shows it.
 */
public class RideDetails {
    /**
     * Local pickup time, read through getPickupDate.
     */
    private Date pickupDateTimeLocal;
    private String vehicleTypeRequested;
    private Location2 pickup;
    private Location2 dropoff;
    /**
     * Null until setStops runs; the list reference is kept and returned as is.
     */
    private List<Location2> stops;
    private boolean shuttleShareRide;
    private int numberOfAdults;
    private int numberOfChildren;
    private int numberOfBags;
    /**
     * An int value, not a boolean; 0 when unset.
     */
    private int meetGreetRequested;
    private boolean canGetRideFinalActions;
    private int pricingMethod;
    private int hourlyRideMinutesRequested;
    private int numberOfPassengers;
    private int paymentMethod;
    private String accountNo;
    private String deptNo;
    private String passengerFirstName;
    private String passengerLastName;
    private String passengerPhoneNo;
    private String passengerEmailAddress;
    /**
     * Card number, holder, security code and postal code are held as plain strings in memory; the
     * expiry month and year are ints that read 0 when unset.
     */
    private String creditCardNo;
    private String creditCardHolderName;
    private int creditCardExpMonth;
    private int creditCardExpYear;
    private String creditCardSecurityCode;
    private int creditCardType;
    private String creditCardPostalCode;
    private String userComments;
    private String currencyCode;
    /**
     * Starts as a fixed pattern, and the class has no setter for it, so getNumberPattern always
     * returns that starting value.
     */
    private String numberPattern = "#,##";
    private double estimatedTotalCharge;
    private double estimatedRatePerHour;
    private double flatRateCharge;
    private double parkingCharge;
    private double tollsCharge;
    private double airportFeeCharge;
    private double taxesCharge;
    private double gratuityPercent;
    private double gratuityCharge;
    private String resStatus;
    private int resStatusInt;
    /**
     * These start as Boolean false, but their setters accept null, after which the getters return
     * null.
     */
    private Boolean canEditRide = false;
    private Boolean canCancelRide = false;
    private Boolean canRequestReceipt = false;
    private Boolean canLocateMyDriver = false;
    private String etaToPickup;
    private String vehicleNo;
    private Boolean rateAvailable = false;
    private Boolean billed = false;
    private String rateDisclaimers;
    /**
     * The flag is written by setAuthorizedWait, while getAuthorizedWait returns
     * authorizedWaitMinutes instead.
     */
    private boolean authorizedWait;
    private int authorizedWaitMinutes;
    /**
     * Provider ride field values, null until setProviderRideFields runs.
     */
    private ArrayList<RideField> providerRideFields;
    private int selectedPassengerMode;
    private String selectedPassengerProfileId;

    public Date getPickupDate() {
        return pickupDateTimeLocal;
    }

    public void setPickupDateTimeLocal(Date pickupDateTimeLocal) {
        this.pickupDateTimeLocal = pickupDateTimeLocal;
    }

    /**
     * Returns the requested vehicle type id string.
     */
    public String getVehicleId() {
        return vehicleTypeRequested;
    }

    public void setVehicleTypeRequested(String vehicleTypeRequested) {
        this.vehicleTypeRequested = vehicleTypeRequested;
    }

    public Location2 getPickupLocation() {
        return pickup;
    }

    public void setPickup(Location2 pickup) {
        this.pickup = pickup;
    }

    public Location2 getDropoffLocation() {
        return dropoff;
    }

    public void setDropoff(Location2 dropoff) {
        this.dropoff = dropoff;
    }

    public List<Location2> getStops() {
        return stops;
    }

    public void setStops(List<Location2> stops) {
        this.stops = stops;
    }

    /**
     * Returns the shuttle share flag.
     */
    public boolean isSharedRide() {
        return shuttleShareRide;
    }

    public void setShuttleShareRide(boolean shuttleShareRide) {
        this.shuttleShareRide = shuttleShareRide;
    }

    /**
     * Returns numberOfAdults. For example, after setNumberOfAdults(2), getVehicleCategory() gives
     * 2.
     */
    public int getVehicleCategory() {
        return numberOfAdults;
    }

    public void setNumberOfAdults(int numberOfAdults) {
        this.numberOfAdults = numberOfAdults;
    }

    /**
     * Returns numberOfChildren.
     */
    public int getVehicleSubCategory() {
        return numberOfChildren;
    }

    public void setNumberOfChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    /**
     * Returns numberOfBags.
     */
    public int getVehicleOption() {
        return numberOfBags;
    }

    public void setNumberOfBags(int numberOfBags) {
        this.numberOfBags = numberOfBags;
    }

    public void setMeetGreetRequested(int meetGreetRequested) {
        this.meetGreetRequested = meetGreetRequested;
    }

    /**
     * Returns the can-get-ride-final-actions flag; false when unset.
     */
    public boolean hasFinalActions() {
        return canGetRideFinalActions;
    }

    public void setCanGetRideFinalActions(boolean canGetRideFinalActions) {
        this.canGetRideFinalActions = canGetRideFinalActions;
    }

    /**
     * Returns the pricing method code.
     */
    public int getRateType() {
        return pricingMethod;
    }

    public void setPricingMethod(int pricingMethod) {
        this.pricingMethod = pricingMethod;
    }

    /**
     * Returns the requested hourly ride minutes; 0 when unset.
     */
    public int getHourlyMinutes() {
        return hourlyRideMinutesRequested;
    }

    public void setHourlyRideMinutesRequested(int hourlyRideMinutesRequested) {
        this.hourlyRideMinutesRequested = hourlyRideMinutesRequested;
    }

    /**
     * Returns numberOfPassengers, which is kept apart from the adult and child counts; nothing
     * here adds them together.
     */
    public int getPassengerCount() {
        return numberOfPassengers;
    }

    public void setNumberOfPassengers(int numberOfPassengers) {
        this.numberOfPassengers = numberOfPassengers;
    }

    /**
     * Returns the int written by setPaymentMethod.
     */
    public int getPaymentMethodType() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setDeptNo(String deptNo) {
        this.deptNo = deptNo;
    }

    /**
     * Returns the passenger's first name, not the account holder's.
     */
    public String getFirstName() {
        return passengerFirstName;
    }

    public void setPassengerFirstName(String passengerFirstName) {
        this.passengerFirstName = passengerFirstName;
    }

    /**
     * Returns the passenger's last name.
     */
    public String getLastName() {
        return passengerLastName;
    }

    public void setPassengerLastName(String passengerLastName) {
        this.passengerLastName = passengerLastName;
    }

    public void setPassengerPhoneNo(String passengerPhoneNo) {
        this.passengerPhoneNo = passengerPhoneNo;
    }

    public void setPassengerEmailAddress(String passengerEmailAddress) {
        this.passengerEmailAddress = passengerEmailAddress;
    }

    public String getCardNumber() {
        return creditCardNo;
    }

    public void setCreditCardNo(String creditCardNo) {
        this.creditCardNo = creditCardNo;
    }

    public String getCardHolderName() {
        return creditCardHolderName;
    }

    public void setCreditCardHolderName(String creditCardHolderName) {
        this.creditCardHolderName = creditCardHolderName;
    }

    public int getCardExpMonth() {
        return creditCardExpMonth;
    }

    public void setCreditCardExpMonth(int creditCardExpMonth) {
        this.creditCardExpMonth = creditCardExpMonth;
    }

    public int getCardExpYear() {
        return creditCardExpYear;
    }

    public void setCreditCardExpYear(int creditCardExpYear) {
        this.creditCardExpYear = creditCardExpYear;
    }

    public void setCreditCardSecurityCode(String creditCardSecurityCode) {
        this.creditCardSecurityCode = creditCardSecurityCode;
    }

    public int getCardType() {
        return creditCardType;
    }

    public void setCreditCardType(int creditCardType) {
        this.creditCardType = creditCardType;
    }

    public String getCardPostalCode() {
        return creditCardPostalCode;
    }

    public void setCreditCardPostalCode(String creditCardPostalCode) {
        this.creditCardPostalCode = creditCardPostalCode;
    }

    public String getComments() {
        return userComments;
    }

    public void setUserComments(String userComments) {
        this.userComments = userComments;
    }

    /**
     * Returns the currency code as stored; it is not mapped to a symbol here.
     */
    public String getCurrencySymbol() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getNumberPattern() {
        return numberPattern;
    }

    /**
     * Returns the estimated total charge; 0.0 when unset.
     */
    public double getTotal() {
        return estimatedTotalCharge;
    }

    public void setEstimatedTotalCharge(double estimatedTotalCharge) {
        this.estimatedTotalCharge = estimatedTotalCharge;
    }

    public void setEstimatedRatePerHour(double estimatedRatePerHour) {
        this.estimatedRatePerHour = estimatedRatePerHour;
    }

    /**
     * Returns the flat rate charge.
     */
    public double getBaseFare() {
        return flatRateCharge;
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

    public String getStatusText() {
        return resStatus;
    }

    public void setResStatus(String resStatus) {
        this.resStatus = resStatus;
    }

    public int getStatusCode() {
        return resStatusInt;
    }

    public void setResStatusInt(int resStatusInt) {
        this.resStatusInt = resStatusInt;
    }

    /**
     * Returns the Boolean object itself; if it is null and a caller unboxes it to boolean, Java
     * throws NullPointerException.
     */
    public Boolean isEditable() {
        return canEditRide;
    }

    public void setCanEditRide(Boolean canEditRide) {
        this.canEditRide = canEditRide;
    }

    /**
     * Same Boolean handling as isEditable: false by default, null only if a caller set null.
     */
    public Boolean isCancellable() {
        return canCancelRide;
    }

    public void setCanCancelRide(Boolean canCancelRide) {
        this.canCancelRide = canCancelRide;
    }

    public Boolean hasReceipt() {
        return canRequestReceipt;
    }

    public void setCanRequestReceipt(Boolean canRequestReceipt) {
        this.canRequestReceipt = canRequestReceipt;
    }

    /**
     * Returns the can-locate-my-driver flag, false until set.
     */
    public Boolean isLocatable() {
        return canLocateMyDriver;
    }

    public void setCanLocateMyDriver(Boolean canLocateMyDriver) {
        this.canLocateMyDriver = canLocateMyDriver;
    }

    /**
     * Returns the ETA to pickup as the string the setter received.
     */
    public String getEta() {
        return etaToPickup;
    }

    public void setEtaToPickup(String etaToPickup) {
        this.etaToPickup = etaToPickup;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public Boolean isRateAvailable() {
        return rateAvailable;
    }

    public void setRateAvailable(Boolean rateAvailable) {
        this.rateAvailable = rateAvailable;
    }

    /**
     * Returns the billed flag.
     */
    public Boolean isFinal() {
        return billed;
    }

    public void setBilled(Boolean billed) {
        this.billed = billed;
    }

    /**
     * Returns the rate disclaimer text.
     */
    public String getDisplayText() {
        return rateDisclaimers;
    }

    public void setRateDisclaimers(String rateDisclaimers) {
        this.rateDisclaimers = rateDisclaimers;
    }

    public void setAuthorizedWait(boolean authorizedWait) {
        this.authorizedWait = authorizedWait;
    }

    /**
     * Returns the wait minutes. For example, after setAuthorizedWait(true) and
     * setAuthorizedWaitMinutes(15), this gives 15, and the boolean flag is not returned.
     */
    public int getAuthorizedWait() {
        return authorizedWaitMinutes;
    }

    public void setAuthorizedWaitMinutes(int authorizedWaitMinutes) {
        this.authorizedWaitMinutes = authorizedWaitMinutes;
    }

    /**
     * Returns the same ArrayList of ride field values given to the setter.
     */
    public ArrayList<RideField> getRideFields() {
        return providerRideFields;
    }

    public void setProviderRideFields(ArrayList<RideField> providerRideFields) {
        this.providerRideFields = providerRideFields;
    }

    /**
     * Returns the selected passenger mode code.
     */
    public int getPassengerType() {
        return selectedPassengerMode;
    }

    public void setSelectedPassengerMode(int selectedPassengerMode) {
        this.selectedPassengerMode = selectedPassengerMode;
    }

    /**
     * Returns the selected passenger profile id, null when never set.
     */
    public String getPassengerId() {
        return selectedPassengerProfileId;
    }

    public void setSelectedPassengerProfileId(String selectedPassengerProfileId) {
        this.selectedPassengerProfileId = selectedPassengerProfileId;
    }
}
