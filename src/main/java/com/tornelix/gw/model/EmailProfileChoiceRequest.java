package com.tornelix.gw.model;

/**
 * Request of UserLoginWithEmailAddressProfileChoice: the sign-in request with the user's profile choice.
 */
public class EmailProfileChoiceRequest extends EmailLoginRequest {
    private int profileChoice;

    public int getProfileChoice() {
        return profileChoice;
    }

    public void setProfileChoice(int profileChoice) {
        this.profileChoice = profileChoice;
    }
}
