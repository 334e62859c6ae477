/*
 * Keeps a phone number split into country code, area code and number, each as a string so that
 * leading zeros or plus signs survive; nothing checks or joins the parts.
 */
package com.tornelix.gw.model;

public class PhoneNumber {
    private String countryCode;
    private String areaCode;
    private String number;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
