/*
 * Holds a street, city and postal code as plain strings, each null until set; the accessors store
 * and return values without any checks.
 */
package com.tornelix.gw.model;

public class Address2 {
    private String street;
    private String city;
    private String postalCode;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
