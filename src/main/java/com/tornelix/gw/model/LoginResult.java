/*
 * Holds what a login reply adds to ApiResponse: the session token, guest and password change
 * flags, an int profile type, a booker id, the linked profiles and a web auth URL.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * Reply of the login operations: the session token and the user's linked profiles.
 */
public class LoginResult extends ApiResponse {
    private String sessionToken;
    /**
     * Has a setter only; no getter in this class reads it back.
     */
    private boolean loggedInAsGuest;
    private boolean passwordChangeRequired;
    /**
     * Read back through getBookingStep, so that getter reports the profile type set here.
     */
    private int profileType;
    private String bookerId;
    /**
     * Kept as the list passed to setLinkedProfiles, not copied, so callers share it; it is null
     * until set.
     */
    private ArrayList<Preferences> linkedProfiles;
    /**
     * Has a getter but no setter in this class.
     */
    private String webAuthUrl;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setLoggedInAsGuest(boolean loggedInAsGuest) {
        this.loggedInAsGuest = loggedInAsGuest;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public int getBookingStep() {
        return profileType;
    }

    public void setProfileType(int profileType) {
        this.profileType = profileType;
    }

    public String getBookerId() {
        return bookerId;
    }

    public void setBookerId(String bookerId) {
        this.bookerId = bookerId;
    }

    public ArrayList<Preferences> getLinkedProfiles() {
        return linkedProfiles;
    }

    public void setLinkedProfiles(ArrayList<Preferences> linkedProfiles) {
        this.linkedProfiles = linkedProfiles;
    }

    public String getWebAuthUrl() {
        return webAuthUrl;
    }
}
