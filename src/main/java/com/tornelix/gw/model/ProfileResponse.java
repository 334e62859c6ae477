/*
 * Holds the linked profile's preferences, ride field definitions, saved locations, payment method
 * configurations and payment methods, on top of what ApiResponse holds. Each setter stores the
 * list it is given, and each getter hands that same ArrayList back, so a change made through a
 * getter changes this reply.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * Reply of GetLinkedProfileDetail: the linked profile with its ride fields, locations,
 * payment method configurations and payment methods.
 */
public class ProfileResponse extends ApiResponse {
    private Preferences preferences;
    /**
     * Each entry's getId returns its display order, not a separate key; the list stays null until
     * setRequiredFields runs.
     */
    private ArrayList<RequiredField> requiredFields;
    private ArrayList<Location2> locations;
    private ArrayList<PaymentMethodConfig> paymentMethodConfigs;
    /**
     * Null until setPaymentMethods runs, so callers check before iterating.
     */
    private ArrayList<PaymentMethod> paymentMethods;

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public ArrayList<RequiredField> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(ArrayList<RequiredField> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public void setLocations(ArrayList<Location2> locations) {
        this.locations = locations;
    }

    public ArrayList<PaymentMethodConfig> getPaymentMethodConfigs() {
        return paymentMethodConfigs;
    }

    public void setPaymentMethodConfigs(ArrayList<PaymentMethodConfig> paymentMethodConfigs) {
        this.paymentMethodConfigs = paymentMethodConfigs;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }
}
