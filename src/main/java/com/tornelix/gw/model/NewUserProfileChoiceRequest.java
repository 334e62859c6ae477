package com.tornelix.gw.model;

/**
 * Request of UserLoginAsNewUserProfileChoice: the sign-in request with the user's profile choice.
 */
public class NewUserProfileChoiceRequest extends NewUserLoginRequest {
    private int profileChoice;

    public int getProfileChoice() {
        return profileChoice;
    }

    public void setProfileChoice(int profileChoice) {
        this.profileChoice = profileChoice;
    }
}
