/*
 * Holds one provider payment method setting as plain fields behind getters and setters. Several
 * getters are named differently from the fields they read: getName returns the description,
 * hasCardFields the credit card flag, isEnabled the user-can-select flag and getSortOrder the
 * default order.
 */
package com.tornelix.gw.model;

/**
 * A payment method configuration of the provider (cash, credit card, account, ...). Its
 * payment method type is also its id.
 */
public class PaymentMethodConfig {
    private int paymentMethodType;
    private String description;
    private boolean creditCard;
    private boolean userCanSelect;
    private int defaultOrder;
    private boolean isDefault;
    private boolean predefined;

    /**
     * Returns the payment method type number, so two configs of the same type report the same id.
     */
    public int getId() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(int paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public String getName() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean hasCardFields() {
        return creditCard;
    }

    public void setCreditCard(boolean creditCard) {
        this.creditCard = creditCard;
    }

    /**
     * True only when the user-can-select flag was set; a never-set flag reads false, so the method
     * counts as not selectable.
     */
    public boolean isEnabled() {
        return userCanSelect;
    }

    public void setUserCanSelect(boolean userCanSelect) {
        this.userCanSelect = userCanSelect;
    }

    public int getSortOrder() {
        return defaultOrder;
    }

    public void setDefaultOrder(int defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPredefined() {
        return predefined;
    }
}
