/*
 * Serializable holder for one trip, made of a general block of text, counters, sizes and flags and
 * a ride-request block whose setters mostly carry names other than their getters'. Several
 * accessor pairs read and write the same field, so a value set through one name is read back
 * through another, and a later write through either replaces it. Strings in the general block
 * start empty and most ints at zero, with step and phase at one, while the ride-request fields
 * start at null, zero or false. Each setter stores its argument as given except setCode and
 * setLabel, which trim it.
 */
package com.tornelix.gw.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Trip implements Serializable {
    /**
     * Every string in this block starts as an empty string rather than null, so its getter returns
     * a non-null value until a null is set.
     */
    private String title = "";
    private int level = 0;
    private int index = 0;
    private int limit = 0;
    /**
     * Starts at one, like phase below, so a Trip that never calls setStep reports 1, not 0.
     */
    private int step = 1;
    private String code = "";
    private String label = "";
    /**
     * note also backs getUserComments and setNotes further down, so setNote and setNotes overwrite
     * each other.
     */
    private String note = "";
    private String summary = "";
    private String region = "";
    private String category = "";

    /**
     * These getters sit above the fields they read, which Java allows because declaration order
     * matters only for field initializers.
     */
    public String getAlias() {
        return alias;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isActive() {
        return active;
    }

    private String owner = "";
    private int weight = 0;
    private String description = "";
    private int rank = 0;
    private String alias = "";
    private int width = 0;
    private int height = 0;
    private boolean active = false;
    /**
     * tags, origin, destination, date and stops are stored and returned as the same references, so
     * changes made through a returned list or Date are seen by this Trip.
     */
    private List<RideField> tags;
    /**
     * Serializing a Trip also writes origin, destination, stops and tags, so their types must be
     * serializable for writeObject to succeed.
     */
    private Location2 origin;
    private Location2 destination;
    private Date date;
    private int priority;
    private List<Location2> stops;
    private int capacity;
    private boolean enabled;
    private int rating;
    private int quantity;
    private int phase = 1;

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    private int sequence;
    private int offset = 0;
    private int bonus = 0;

    public int getOffset() {
        return offset;
    }

    public int getBonus() {
        return bonus;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTitle() {
        return title;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public Date getDate() {
        return date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStops(List<Location2> stops) {
        this.stops = stops;
    }

    public List<Location2> getStops() {
        return stops;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTags(List<RideField> tags) {
        this.tags = tags;
    }

    public List<RideField> getTags() {
        return tags;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setOrigin(Location2 origin) {
        this.origin = origin;
    }

    public Location2 getOrigin() {
        return origin;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public void setCode(String code) {
        // trim runs on the argument, so a null throws NullPointerException and surrounding spaces
        // are dropped, for example "  A1 " is stored as "A1".
        this.code = code.trim();
    }

    public int getStep() {
        return step;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setDestination(Location2 destination) {
        this.destination = destination;
    }

    public Location2 getDestination() {
        return destination;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getPriority() {
        return priority;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getOwner() {
        return owner;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getCode() {
        return code;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        // Trims the same way as setCode: a null throws NullPointerException, and leading and
        // trailing whitespace is removed.
        this.label = label.trim();
    }

    public String getLabel() {
        return label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNote() {
        return note;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public int getSequence() {
        return sequence;
    }

    public String getRegion() {
        return region;
    }

    public int getRating() {
        return rating;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getDescription() {
        return description;
    }

    public int getRank() {
        return rank;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The ride-request details below are what the ride screens set and the requests send
     * (SoapRequestBuilder reads them as the ride details). The pickup and drop-off are origin and
     * destination, the pickup time is date, the comments note and the ride field values tags.
     */
    private String vehicleTypeRequested;
    /**
     * Read by getMeetGreetRequested; no setter in this class writes it, so it keeps its zero
     * default here.
     */
    private int meetGreetRequested;
    private int pricingMethod;
    private int rideTypeRequested;
    private int hourlyRideMinutesRequested;
    private int numberOfPassengers;
    private int paymentMethod;
    private String passengerFirstName;
    private String passengerLastName;
    /**
     * The card details are plain fields: number, holder, security code and postal code as strings,
     * expiry month and year as ints, with no format or range checks.
     */
    private String creditCardNo;
    private String creditCardHolderName;
    private int creditCardExpMonth;
    private int creditCardExpYear;
    private String creditCardSecurityCode;
    private String creditCardType;
    private String paymentStatus;
    private String creditCardPostalCode;
    private String preferredVehicleNo;
    private boolean authorizedWait;
    private int authorizedWaitMinutes;
    private int selectedPassengerMode;
    private String selectedPassengerProfileId;
    private int routeEstimateDistanceMeters;
    private int routeEstimateDurationSeconds;
    private boolean shuttleShareRide;
    private int numberOfAdults;
    private int numberOfChildren;
    private int numberOfBags;
    private boolean useVehicleSelector;
    private int extraHours;
    private int extraMinutes;

    public String getVehicleTypeRequested() {
        return vehicleTypeRequested;
    }

    /**
     * Writes vehicleTypeRequested, which getVehicleTypeRequested returns.
     */
    public void setVehicleTypeId(String vehicleTypeRequested) {
        this.vehicleTypeRequested = vehicleTypeRequested;
    }

    public int getMeetGreetRequested() {
        return meetGreetRequested;
    }

    public int getPricingMethod() {
        return pricingMethod;
    }

    /**
     * Stores its argument in pricingMethod, read back by getPricingMethod; there is no separate
     * hourly flag field.
     */
    public void setHourlyFlag(int pricingMethod) {
        this.pricingMethod = pricingMethod;
    }

    public int getRideTypeRequested() {
        return rideTypeRequested;
    }

    /**
     * Writes rideTypeRequested, which getRideTypeRequested returns.
     */
    public void setRideType(int rideTypeRequested) {
        this.rideTypeRequested = rideTypeRequested;
    }

    public int getHourlyRideMinutesRequested() {
        return hourlyRideMinutesRequested;
    }

    /**
     * Writes hourlyRideMinutesRequested, so the duration is read back with
     * getHourlyRideMinutesRequested.
     */
    public void setDurationMinutes(int hourlyRideMinutesRequested) {
        this.hourlyRideMinutesRequested = hourlyRideMinutesRequested;
    }

    public int getNumberOfPassengers() {
        return numberOfPassengers;
    }

    /**
     * Writes numberOfPassengers, which is set apart from numberOfAdults and numberOfChildren, so
     * nothing keeps their sum equal to it.
     */
    public void setPassengerCount(int numberOfPassengers) {
        this.numberOfPassengers = numberOfPassengers;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Stores an int in paymentMethod, returned by getPaymentMethod; it is a number, not a
     * PaymentMethod object.
     */
    public void setPaymentTypeId(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPassengerFirstName() {
        return passengerFirstName;
    }

    /**
     * Writes passengerFirstName only, and the value is read back with getPassengerFirstName.
     */
    public void setPassengerName(String passengerFirstName) {
        this.passengerFirstName = passengerFirstName;
    }

    public String getPassengerLastName() {
        return passengerLastName;
    }

    /**
     * Writes passengerLastName, so what is passed here comes back from getPassengerLastName.
     */
    public void setPassengerPhone(String passengerLastName) {
        this.passengerLastName = passengerLastName;
    }

    public String getCreditCardNo() {
        return creditCardNo;
    }

    /**
     * Writes creditCardNo, which getCreditCardNo returns.
     */
    public void setCardNumber(String creditCardNo) {
        this.creditCardNo = creditCardNo;
    }

    public String getCreditCardHolderName() {
        return creditCardHolderName;
    }

    /**
     * Writes creditCardHolderName, which getCreditCardHolderName returns.
     */
    public void setCardHolder(String creditCardHolderName) {
        this.creditCardHolderName = creditCardHolderName;
    }

    public int getCreditCardExpMonth() {
        return creditCardExpMonth;
    }

    /**
     * Stores any int as the expiry month, so 13 is kept as 13, and getCreditCardExpMonth returns
     * it.
     */
    public void setExpiryMonth(int creditCardExpMonth) {
        this.creditCardExpMonth = creditCardExpMonth;
    }

    public int getCreditCardExpYear() {
        return creditCardExpYear;
    }

    /**
     * Writes creditCardExpYear with no range check.
     */
    public void setExpiryYear(int creditCardExpYear) {
        this.creditCardExpYear = creditCardExpYear;
    }

    public String getCreditCardSecurityCode() {
        return creditCardSecurityCode;
    }

    /**
     * Writes creditCardSecurityCode as a string, so leading zeros are kept.
     */
    public void setSecurityCode(String creditCardSecurityCode) {
        this.creditCardSecurityCode = creditCardSecurityCode;
    }

    public String getCreditCardType() {
        return creditCardType;
    }

    public void setCreditCardType(String creditCardType) {
        this.creditCardType = creditCardType;
    }

    /**
     * The ride change's payment status; the requests do not send it.
     */
    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getCreditCardPostalCode() {
        return creditCardPostalCode;
    }

    /**
     * Writes creditCardPostalCode, which getCreditCardPostalCode returns.
     */
    public void setBillingZip(String creditCardPostalCode) {
        this.creditCardPostalCode = creditCardPostalCode;
    }

    public String getPreferredVehicleNo() {
        return preferredVehicleNo;
    }

    public void setPreferredVehicleNo(String preferredVehicleNo) {
        this.preferredVehicleNo = preferredVehicleNo;
    }

    public boolean getAuthorizedWait() {
        return authorizedWait;
    }

    public void setAuthorizedWait(boolean authorizedWait) {
        this.authorizedWait = authorizedWait;
    }

    public int getAuthorizedWaitMinutes() {
        return authorizedWaitMinutes;
    }

    public void setAuthorizedWaitMinutes(int authorizedWaitMinutes) {
        this.authorizedWaitMinutes = authorizedWaitMinutes;
    }

    public int getSelectedPassengerMode() {
        return selectedPassengerMode;
    }

    /**
     * Writes selectedPassengerMode, which getSelectedPassengerMode returns; it is this Trip's own
     * field, apart from the passengerMode in Preferences.
     */
    public void setPassengerMode(int selectedPassengerMode) {
        this.selectedPassengerMode = selectedPassengerMode;
    }

    public String getSelectedPassengerProfileId() {
        return selectedPassengerProfileId;
    }

    public void setSelectedPassengerProfileId(String selectedPassengerProfileId) {
        this.selectedPassengerProfileId = selectedPassengerProfileId;
    }

    public int getRouteEstimateDistanceMeters() {
        return routeEstimateDistanceMeters;
    }

    /**
     * Writes routeEstimateDistanceMeters, which getRouteEstimateDistanceMeters returns.
     */
    public void setRouteDistance(int routeEstimateDistanceMeters) {
        this.routeEstimateDistanceMeters = routeEstimateDistanceMeters;
    }

    public int getRouteEstimateDurationSeconds() {
        return routeEstimateDurationSeconds;
    }

    /**
     * Writes routeEstimateDurationSeconds, which getRouteEstimateDurationSeconds returns.
     */
    public void setRouteDuration(int routeEstimateDurationSeconds) {
        this.routeEstimateDurationSeconds = routeEstimateDurationSeconds;
    }

    public boolean isShuttleShareRide() {
        return shuttleShareRide;
    }

    /**
     * Writes shuttleShareRide, which isShuttleShareRide reads.
     */
    public void setShuttle(boolean shuttleShareRide) {
        this.shuttleShareRide = shuttleShareRide;
    }

    public int getNumberOfAdults() {
        return numberOfAdults;
    }

    /**
     * Writes numberOfAdults; like the children and bag counts, any int, including a negative one,
     * is stored.
     */
    public void setAdults(int numberOfAdults) {
        this.numberOfAdults = numberOfAdults;
    }

    public int getNumberOfChildren() {
        return numberOfChildren;
    }

    /**
     * Writes numberOfChildren, which getNumberOfChildren returns.
     */
    public void setChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    public int getNumberOfBags() {
        return numberOfBags;
    }

    /**
     * Writes numberOfBags, which getNumberOfBags returns.
     */
    public void setBags(int numberOfBags) {
        this.numberOfBags = numberOfBags;
    }

    public void setUseVehicleSelector(boolean useVehicleSelector) {
        this.useVehicleSelector = useVehicleSelector;
    }

    public void setExtraHours(int extraHours) {
        this.extraHours = extraHours;
    }

    public void setExtraMinutes(int extraMinutes) {
        this.extraMinutes = extraMinutes;
    }

    public Location2 getPickup() {
        return origin;
    }

    /**
     * Writes origin, the same field as setOrigin, so whichever of the two runs last wins, and
     * getOrigin and getPickup return the same object.
     */
    public void setPickupLocation(Location2 pickupLocation) {
        this.origin = pickupLocation;
    }

    public Location2 getDropoff() {
        return destination;
    }

    /**
     * Shares destination with setDestination and getDestination in the same way, so the last write
     * wins.
     */
    public void setDropoffLocation(Location2 dropoffLocation) {
        this.destination = dropoffLocation;
    }

    public Date getPickupDateTime() {
        return date;
    }

    /**
     * Shares date with setDate, and the Date is kept by reference, so later changes to it show
     * through both getPickupDateTime and getDate.
     */
    public void setPickupDate(Date pickupDate) {
        this.date = pickupDate;
    }

    public String getUserComments() {
        return note;
    }

    /**
     * Writes note, the same field as setNote, and both getNote and getUserComments return the
     * result.
     */
    public void setNotes(String notes) {
        this.note = notes;
    }

    public List<RideField> getProviderRideFields() {
        return tags;
    }

    /**
     * Writes tags and replaces anything set by setTags, and getTags and getProviderRideFields
     * return the same list.
     */
    public void setExtras(List<RideField> extras) {
        this.tags = extras;
    }
}
