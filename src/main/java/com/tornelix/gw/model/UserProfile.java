/*
 * Extends ApiResponse with count, name, total, email, active and score, and adds
 * registration-requirement accessors that reuse five of those fields. A write through either set
 * changes what the other reads: setPasswordType(2) makes getScore return 2, and
 * setMustAcceptTermsAndConditions(true) makes isActive true. total has a getter but no setter, so
 * nothing in this class moves it from zero.
 */
package com.tornelix.gw.model;

public class UserProfile extends ApiResponse {
    /**
     * count also holds the user verification option, so setCount and setUserVerificationOption
     * overwrite each other.
     */
    private int count;
    private String name;
    private int total;
    private String email;
    /**
     * active starts false, so isTermsRequired is false until a setter runs.
     */
    private boolean active = false;

     private int score;

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public int getScore() {
        return score;
    }

    /*
     * Used as the registration requirements, active holds mustAcceptTermsAndConditions, name the
     * terms URL, email the login message, score the password type and count the user
     * verification option.
     */
    public boolean isTermsRequired() {
        return active;
    }

    public void setMustAcceptTermsAndConditions(boolean mustAcceptTermsAndConditions) {
        this.active = mustAcceptTermsAndConditions;
    }

    public String getTermsUrl() {
        return name;
    }

    public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
        this.name = termsAndConditionsUrl;
    }

    public void setLoginInformationalMessage(String loginInformationalMessage) {
        this.email = loginInformationalMessage;
    }

    public void setPasswordType(int passwordType) {
        this.score = passwordType;
    }

    public void setUserVerificationOption(int userVerificationOption) {
        this.count = userVerificationOption;
    }
}
