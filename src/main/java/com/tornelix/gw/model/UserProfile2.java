/*
 * Holds the user's details and settings: contact data (email, names, two phone numbers), the
 * default provider id, two boolean switches, the user's provider ride fields, a user id and an
 * integer options value. Most fields have a getter and a setter. The can-login-without-PIN switch
 * is also written from UpdateUserInfoRequest when that request's flag is set after the profile is
 * attached. Values not set stay null, false or 0.
 */
package com.tornelix.gw.model;

import java.util.List;

/**
 * The user's details and settings (GetUserInfo2, sent back with UpdateUserInfo2 as userCoreInfo).
 */
public class UserProfile2 {
    private String emailAddress;
    private String firstName;
    private String lastName;
    /**
     * The user's own number; the device's number is kept apart in devicePhoneNumber.
     */
    private String userPhoneNumber;
    private String devicePhoneNumber;
    private String defaultProviderId;
    private boolean canLoginWithoutPin;
    private boolean showRecentLocations;
    /**
     * Ride fields the provider requires, as RequiredField entries, stored and returned as the same
     * list reference.
     */
    private List<RequiredField> providerRideFields;
    private String userId;
    private int options;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public String getDevicePhoneNumber() {
        return devicePhoneNumber;
    }

    public void setDevicePhoneNumber(String devicePhoneNumber) {
        this.devicePhoneNumber = devicePhoneNumber;
    }

    public String getDefaultProviderId() {
        return defaultProviderId;
    }

    /**
     * Read through this boolean-style accessor rather than a get-prefixed one.
     */
    public boolean canLoginWithoutPin() {
        return canLoginWithoutPin;
    }

    public void setCanLoginWithoutPin(boolean canLoginWithoutPin) {
        this.canLoginWithoutPin = canLoginWithoutPin;
    }

    /**
     * Read with a get-prefixed accessor, unlike the PIN switch above.
     */
    public boolean getShowRecentLocations() {
        return showRecentLocations;
    }

    public void setShowRecentLocations(boolean showRecentLocations) {
        this.showRecentLocations = showRecentLocations;
    }

    public List<RequiredField> getProviderRideFields() {
        return providerRideFields;
    }

    public void setProviderRideFields(List<RequiredField> providerRideFields) {
        this.providerRideFields = providerRideFields;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * An integer options value, 0 when unset.
     */
    public int getOptions() {
        return options;
    }
}
