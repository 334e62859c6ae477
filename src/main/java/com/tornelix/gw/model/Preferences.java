/*
 * Holds four strings and three ints, with two sets of accessors over the first six fields:
 * preference names and linked-profile names. Both sets read and write the same fields, so one
 * object can serve only one role at a time; for example, setProfileId replaces what getLanguage
 * returns, and setBillingAccessLevel replaces getRetryCount.
 */
package com.tornelix.gw.model;

public class Preferences {
    /**
     * The strings start empty rather than null, so getLanguage and getProfileId return an empty
     * string until something is set.
     */
    private String language = "";
    private String currency = "";
    private String timezone = "";
    private String theme = "";
    /**
     * pageSize and retryCount start at zero, which is also the starting locations and billing
     * access level.
     */
    private int pageSize = 0;
    private int retryCount = 0;
    /**
     * passengerMode has only a getter here and no alias, so nothing in this class changes its zero
     * default.
     */
    private int passengerMode;

    public String getLanguage() {
        return language;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCurrency() {
        return currency;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /*
     * Used as a linked profile, the fields above hold profileId, firstName, lastName,
     * emailAddress, locationsAccessLevel and billingAccessLevel, in that order.
     */
    public String getProfileId() {
        return language;
    }

    public void setProfileId(String profileId) {
        this.language = profileId;
    }

    public String getFirstName() {
        return currency;
    }

    public void setFirstName(String firstName) {
        this.currency = firstName;
    }

    public String getLastName() {
        return timezone;
    }

    public void setLastName(String lastName) {
        this.timezone = lastName;
    }

    public String getEmailAddress() {
        return theme;
    }

    public void setEmailAddress(String emailAddress) {
        this.theme = emailAddress;
    }

    public int getLocationsAccessLevel() {
        return pageSize;
    }

    public void setLocationsAccessLevel(int locationsAccessLevel) {
        this.pageSize = locationsAccessLevel;
    }

    public int getBillingAccessLevel() {
        return retryCount;
    }

    public void setBillingAccessLevel(int billingAccessLevel) {
        this.retryCount = billingAccessLevel;
    }

    public int getPassengerMode() {
        return passengerMode;
    }
}
