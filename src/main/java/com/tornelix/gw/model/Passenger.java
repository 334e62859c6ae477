/*
 * Holds a passenger's email, first name, last name and a GeoPoint named seat; all four start null
 * and each setter stores its argument unchanged, with no format checks on the email.
 */
package com.tornelix.gw.model;

public class Passenger {
    private String email;
    private String firstName;
    private GeoPoint seat;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public void setSeat(GeoPoint seat) {
        this.seat = seat;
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

    public GeoPoint getSeat() {
        return seat;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
