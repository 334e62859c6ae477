/*
 * Holds the provider's configuration as a flat set of fields written through setters and read back
 * through getters. Most integer fields are option codes whose meanings are not defined here, and
 * an unset one reads as 0. Many getters carry names unlike the fields they read. For example, the
 * authorized-wait field's active option, help text, name and type come out through getRideType,
 * getFieldInfo, getFieldTitle and getFieldInputType. Lists, the default location and the nested
 * settings objects are stored and returned as the same references, never copied.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's settings (GetSessionProviderInfoForToken): its vehicle types, payment method
 * configurations, the options that turn screens and fields on, and the web service keys.
 */
public class ProviderSettings {
    private String providerId;
    private String providerName;
    private String defaultVehicleTypeId;
    /**
     * Plain ints; a value never set reads as 0, the same as an explicit 0.
     */
    private int minimumMinutesAheadToBookRide;
    private int minimumMinutesAheadToChangeRide;
    private String websiteAddress;
    private String userProfileIntegrationMethod;
    /**
     * Declared as List, while the payment method configs and type numbers below are ArrayList, so
     * their setters accept only ArrayList instances.
     */
    private List<VehicleType> vehicleTypes;
    private ArrayList<PaymentMethodConfig> paymentMethodConfigs;
    private String phoneNumberReservations;
    private int contactUsOption;
    /**
     * Integer payment method type numbers, the same kind of value PaymentMethodConfig.getId
     * returns.
     */
    private ArrayList<Integer> paymentMethodTypes;
    private int maximumLocationsAllowedPerUser;
    private int maximumPaymentMethodsAllowedPerUser;
    private int locateMyDriverOption;
    private int addressGeocodeOption;
    private int creditCardNumberValidationOption;
    private int rateDisplayOption;
    private int flightInfoInputOption;
    private String bookingPickupTimeUnderThresholdMessage;
    private String driverFieldName;
    private int findACarOption;
    /**
     * Read back through getNoteSettings rather than a getter named after the field.
     */
    private RideReviewSettings rideReviewSettings;
    private int findACarVehicleDisplayMethod;
    private boolean findACarSetPreferredVehicle;
    private String providerRideFieldsName;
    private int authorizedWaitFieldActiveOption;
    private String authorizedWaitFieldHelpText;
    private String authorizedWaitFieldName;
    private int authorizedWaitFieldType;
    private int canEditPrfValuesOption;
    private int meetPointFieldActiveOption;
    private int pickupDateTimeInputOption;
    /**
     * Service keys are held as plain strings among the other settings, so anything that prints or
     * logs this object exposes them.
     */
    private String googleGeocodingApiKey;
    private String googleDistanceMatrixApiKey;
    private String googlePlacesApiKey;
    private int vehicleTypeInputOption;
    /**
     * Stored and returned as the same GeoPoint reference; null until setProviderDefaultLocation
     * runs.
     */
    private GeoPoint providerDefaultLocation;
    private int numberOfPassengersFieldActiveOption;
    private String numberOfPassengersFieldName;
    private String numberOfPassengersFieldHelpText;
    private int numberOfPassengersFieldType;
    private int generalNotesFieldActiveOption;
    private int getRateMultipleVehicleTypesOption;
    private int distanceDisplayUnitOption;
    private int recentLocationsOption;
    /**
     * Starts as an empty string rather than null, so getFlightInfoUrl returns a non-null value
     * until a caller passes null to the setter.
     */
    private String flightInfoWebServiceUrl = "";
    /**
     * The username and password are read through getFlightAppId and getFlightAppKey.
     */
    private String flightInfoWebServiceUsername;
    private String flightInfoWebServicePassword;
    private ShuttleShareSettings shuttleShareSettings;
    private boolean providerSpecifiedAirports;
    private boolean providerSpecifiedAirlines;
    /**
     * Int options returned as stored by getHideExtras and getHideVehicleType; they read 0 when
     * nothing has written them.
     */
    private int hideExtras;
    private int hideVehicleType;

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getDefaultVehicleTypeId() {
        return defaultVehicleTypeId;
    }

    public void setDefaultVehicleTypeId(String defaultVehicleTypeId) {
        this.defaultVehicleTypeId = defaultVehicleTypeId;
    }

    public void setMinimumMinutesAheadToBookRide(int minimumMinutesAheadToBookRide) {
        this.minimumMinutesAheadToBookRide = minimumMinutesAheadToBookRide;
    }

    public void setMinimumMinutesAheadToChangeRide(int minimumMinutesAheadToChangeRide) {
        this.minimumMinutesAheadToChangeRide = minimumMinutesAheadToChangeRide;
    }

    public String getWebsiteAddress() {
        return websiteAddress;
    }

    public void setWebsiteAddress(String websiteAddress) {
        this.websiteAddress = websiteAddress;
    }

    public void setUserProfileIntegrationMethod(String userProfileIntegrationMethod) {
        this.userProfileIntegrationMethod = userProfileIntegrationMethod;
    }

    /**
     * Returns the stored list itself, which is null when setVehicleTypes was never called; edits
     * through it change these settings.
     */
    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }

    public void setVehicleTypes(List<VehicleType> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

    /**
     * Returns the same ArrayList given to the setter, so adding or removing configs through it
     * changes these settings.
     */
    public ArrayList<PaymentMethodConfig> getPaymentMethodConfigs() {
        return paymentMethodConfigs;
    }

    public void setPaymentMethodConfigs(ArrayList<PaymentMethodConfig> paymentMethodConfigs) {
        this.paymentMethodConfigs = paymentMethodConfigs;
    }

    public String getPhoneNumberReservations() {
        return phoneNumberReservations;
    }

    public void setPhoneNumberReservations(String phoneNumberReservations) {
        this.phoneNumberReservations = phoneNumberReservations;
    }

    /**
     * An int option code; 0 when it was never set.
     */
    public int getContactUsOption() {
        return contactUsOption;
    }

    public void setContactUsOption(int contactUsOption) {
        this.contactUsOption = contactUsOption;
    }

    public void setPaymentMethodTypes(ArrayList<Integer> paymentMethodTypes) {
        this.paymentMethodTypes = paymentMethodTypes;
    }

    public void setMaximumLocationsAllowedPerUser(int maximumLocationsAllowedPerUser) {
        this.maximumLocationsAllowedPerUser = maximumLocationsAllowedPerUser;
    }

    public void setMaximumPaymentMethodsAllowedPerUser(int maximumPaymentMethodsAllowedPerUser) {
        this.maximumPaymentMethodsAllowedPerUser = maximumPaymentMethodsAllowedPerUser;
    }

    public int getLocateMyDriverOption() {
        return locateMyDriverOption;
    }

    public void setLocateMyDriverOption(int locateMyDriverOption) {
        this.locateMyDriverOption = locateMyDriverOption;
    }

    public void setAddressGeocodeOption(int addressGeocodeOption) {
        this.addressGeocodeOption = addressGeocodeOption;
    }

    public int getCreditCardNumberValidationOption() {
        return creditCardNumberValidationOption;
    }

    public void setCreditCardNumberValidationOption(int creditCardNumberValidationOption) {
        this.creditCardNumberValidationOption = creditCardNumberValidationOption;
    }

    public int getRateDisplayOption() {
        return rateDisplayOption;
    }

    public void setRateDisplayOption(int rateDisplayOption) {
        this.rateDisplayOption = rateDisplayOption;
    }

    public int getFlightInfoInputOption() {
        return flightInfoInputOption;
    }

    public void setFlightInfoInputOption(int flightInfoInputOption) {
        this.flightInfoInputOption = flightInfoInputOption;
    }

    public void setBookingPickupTimeUnderThresholdMessage(String bookingPickupTimeUnderThresholdMessage) {
        this.bookingPickupTimeUnderThresholdMessage = bookingPickupTimeUnderThresholdMessage;
    }

    public void setDriverFieldName(String driverFieldName) {
        this.driverFieldName = driverFieldName;
    }

    public int getFindACarOption() {
        return findACarOption;
    }

    public void setFindACarOption(int findACarOption) {
        this.findACarOption = findACarOption;
    }

    public void setRideReviewSettings(RideReviewSettings rideReviewSettings) {
        this.rideReviewSettings = rideReviewSettings;
    }

    public int getFindACarVehicleDisplayMethod() {
        return findACarVehicleDisplayMethod;
    }

    public void setFindACarVehicleDisplayMethod(int findACarVehicleDisplayMethod) {
        this.findACarVehicleDisplayMethod = findACarVehicleDisplayMethod;
    }

    public void setFindACarSetPreferredVehicle(boolean findACarSetPreferredVehicle) {
        this.findACarSetPreferredVehicle = findACarSetPreferredVehicle;
    }

    /**
     * Returns providerRideFieldsName, the label the provider gives its ride fields.
     */
    public String getProviderFieldName() {
        return providerRideFieldsName;
    }

    public void setProviderRideFieldsName(String providerRideFieldsName) {
        this.providerRideFieldsName = providerRideFieldsName;
    }

    /**
     * Returns the authorized-wait field's active option code, not a ride type value.
     */
    public int getRideType() {
        return authorizedWaitFieldActiveOption;
    }

    public void setAuthorizedWaitFieldActiveOption(int authorizedWaitFieldActiveOption) {
        this.authorizedWaitFieldActiveOption = authorizedWaitFieldActiveOption;
    }

    /**
     * Returns the authorized-wait field's help text.
     */
    public String getFieldInfo() {
        return authorizedWaitFieldHelpText;
    }

    public void setAuthorizedWaitFieldHelpText(String authorizedWaitFieldHelpText) {
        this.authorizedWaitFieldHelpText = authorizedWaitFieldHelpText;
    }

    /**
     * Returns the authorized-wait field's display name.
     */
    public String getFieldTitle() {
        return authorizedWaitFieldName;
    }

    public void setAuthorizedWaitFieldName(String authorizedWaitFieldName) {
        this.authorizedWaitFieldName = authorizedWaitFieldName;
    }

    /**
     * Returns the authorized-wait field's type code.
     */
    public int getFieldInputType() {
        return authorizedWaitFieldType;
    }

    public void setAuthorizedWaitFieldType(int authorizedWaitFieldType) {
        this.authorizedWaitFieldType = authorizedWaitFieldType;
    }

    /**
     * Returns canEditPrfValuesOption, the option code read as the field edit mode.
     */
    public int getFieldEditMode() {
        return canEditPrfValuesOption;
    }

    public void setCanEditPrfValuesOption(int canEditPrfValuesOption) {
        this.canEditPrfValuesOption = canEditPrfValuesOption;
    }

    /**
     * Meet-point option code returned as stored; 0 when unset.
     */
    public int getMeetPointFieldActiveOption() {
        return meetPointFieldActiveOption;
    }

    public void setMeetPointFieldActiveOption(int meetPointFieldActiveOption) {
        this.meetPointFieldActiveOption = meetPointFieldActiveOption;
    }

    public void setPickupDateTimeInputOption(int pickupDateTimeInputOption) {
        this.pickupDateTimeInputOption = pickupDateTimeInputOption;
    }

    public void setGoogleGeocodingApiKey(String googleGeocodingApiKey) {
        this.googleGeocodingApiKey = googleGeocodingApiKey;
    }

    public String getGoogleDistanceMatrixApiKey() {
        return googleDistanceMatrixApiKey;
    }

    public void setGoogleDistanceMatrixApiKey(String googleDistanceMatrixApiKey) {
        this.googleDistanceMatrixApiKey = googleDistanceMatrixApiKey;
    }

    public void setGooglePlacesApiKey(String googlePlacesApiKey) {
        this.googlePlacesApiKey = googlePlacesApiKey;
    }

    public void setVehicleTypeInputOption(int vehicleTypeInputOption) {
        this.vehicleTypeInputOption = vehicleTypeInputOption;
    }

    public GeoPoint getProviderDefaultLocation() {
        return providerDefaultLocation;
    }

    public void setProviderDefaultLocation(GeoPoint providerDefaultLocation) {
        this.providerDefaultLocation = providerDefaultLocation;
    }

    /**
     * Returns the number-of-passengers field's active option code; that field's name, help text
     * and type go in through their own setters.
     */
    public int getPassengerCountMode() {
        return numberOfPassengersFieldActiveOption;
    }

    public void setNumberOfPassengersFieldActiveOption(int numberOfPassengersFieldActiveOption) {
        this.numberOfPassengersFieldActiveOption = numberOfPassengersFieldActiveOption;
    }

    public void setNumberOfPassengersFieldName(String numberOfPassengersFieldName) {
        this.numberOfPassengersFieldName = numberOfPassengersFieldName;
    }

    public void setNumberOfPassengersFieldHelpText(String numberOfPassengersFieldHelpText) {
        this.numberOfPassengersFieldHelpText = numberOfPassengersFieldHelpText;
    }

    public void setNumberOfPassengersFieldType(int numberOfPassengersFieldType) {
        this.numberOfPassengersFieldType = numberOfPassengersFieldType;
    }

    /**
     * Returns the general notes field's active option code.
     */
    public int getNotesMode() {
        return generalNotesFieldActiveOption;
    }

    public void setGeneralNotesFieldActiveOption(int generalNotesFieldActiveOption) {
        this.generalNotesFieldActiveOption = generalNotesFieldActiveOption;
    }

    public void setGetRateMultipleVehicleTypesOption(int getRateMultipleVehicleTypesOption) {
        this.getRateMultipleVehicleTypesOption = getRateMultipleVehicleTypesOption;
    }

    public void setDistanceDisplayUnitOption(int distanceDisplayUnitOption) {
        this.distanceDisplayUnitOption = distanceDisplayUnitOption;
    }

    /**
     * Returns an int option code, not a boolean, so callers compare it against the code values
     * they expect.
     */
    public int getRecentLocationsFlag() {
        return recentLocationsOption;
    }

    public void setRecentLocationsOption(int recentLocationsOption) {
        this.recentLocationsOption = recentLocationsOption;
    }

    /**
     * Returns the flight info web service URL; see the field's non-null starting value.
     */
    public String getFlightInfoUrl() {
        return flightInfoWebServiceUrl;
    }

    public void setFlightInfoWebServiceUrl(String flightInfoWebServiceUrl) {
        this.flightInfoWebServiceUrl = flightInfoWebServiceUrl;
    }

    /**
     * Returns the flight info web service username.
     */
    public String getFlightAppId() {
        return flightInfoWebServiceUsername;
    }

    public void setFlightInfoWebServiceUsername(String flightInfoWebServiceUsername) {
        this.flightInfoWebServiceUsername = flightInfoWebServiceUsername;
    }

    /**
     * Returns the flight info web service password.
     */
    public String getFlightAppKey() {
        return flightInfoWebServicePassword;
    }

    public void setFlightInfoWebServicePassword(String flightInfoWebServicePassword) {
        this.flightInfoWebServicePassword = flightInfoWebServicePassword;
    }

    /**
     * Returns the stored ShuttleShareSettings reference; null until its setter runs.
     */
    public ShuttleShareSettings getShuttleShareInfo() {
        return shuttleShareSettings;
    }

    public void setShuttleShareSettings(ShuttleShareSettings shuttleShareSettings) {
        this.shuttleShareSettings = shuttleShareSettings;
    }

    public boolean isProviderSpecifiedAirports() {
        return providerSpecifiedAirports;
    }

    public void setProviderSpecifiedAirports(boolean providerSpecifiedAirports) {
        this.providerSpecifiedAirports = providerSpecifiedAirports;
    }

    public boolean isProviderSpecifiedAirlines() {
        return providerSpecifiedAirlines;
    }

    public void setProviderSpecifiedAirlines(boolean providerSpecifiedAirlines) {
        this.providerSpecifiedAirlines = providerSpecifiedAirlines;
    }

    /**
     * The ride review settings, which also drive the review button of the ride screen.
     */
    public RideReviewSettings getNoteSettings() {
        // Hands out the stored object, so changes a caller makes to it show in these settings.
        return rideReviewSettings;
    }

    /**
     * Int code returned as stored; 0 when no value was written.
     */
    public int getHideExtras() {
        return hideExtras;
    }

    /**
     * Int code returned as stored; 0 when no value was written.
     */
    public int getHideVehicleType() {
        return hideVehicleType;
    }
}
