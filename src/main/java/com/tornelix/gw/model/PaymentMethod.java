/*
 * Holds a payment method as plain fields: an id, a default flag, a type, the card number, holder,
 * expiry month and year, card type, postal code and security code, plus a card type name, a credit
 * card flag and an expiry string. Each field is set on its own and nothing keeps related fields in
 * step, so the int expiry month and year and the expiry string are separate values.
 */
package com.tornelix.gw.model;

/**
 * A payment method: a saved one of the user (UserPaymentMethod on the wire) or the one chosen
 * for a ride. paymentMethodType is the id of the provider's payment method configuration.
 */
public class PaymentMethod {
    /**
     * An int, 0 until setPaymentMethodId runs.
     */
    private int paymentMethodId;
    /**
     * False until setDefault(true).
     */
    private boolean isDefault;
    private int paymentMethodType;
    /**
     * A String, so the number keeps any spaces or leading zeros exactly as set.
     */
    private String creditCardNumber;
    private String creditCardHolderName;
    /**
     * Month and year are ints, so an unset card reads 0 for both; no range is checked, so a month
     * of 13 or a two-digit year is kept as given.
     */
    private int creditCardExpMonth;
    private int creditCardExpYear;
    /**
     * An int code, separate from cardTypeName; the class does not relate the two.
     */
    private int creditCardType;
    private String creditCardPostalCode;
    /**
     * Kept as a String, so leading zeros in the code survive.
     */
    private String securityCode;
    /**
     * cardTypeName, creditCard and expiry have setters only; the class never reads them back.
     */
    private String cardTypeName;
    private boolean creditCard;
    private String expiry;

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(int paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public String getCreditCardHolderName() {
        return creditCardHolderName;
    }

    public void setCreditCardHolderName(String creditCardHolderName) {
        this.creditCardHolderName = creditCardHolderName;
    }

    public int getCreditCardExpMonth() {
        return creditCardExpMonth;
    }

    public void setCreditCardExpMonth(int creditCardExpMonth) {
        this.creditCardExpMonth = creditCardExpMonth;
    }

    public int getCreditCardExpYear() {
        return creditCardExpYear;
    }

    public void setCreditCardExpYear(int creditCardExpYear) {
        this.creditCardExpYear = creditCardExpYear;
    }

    public int getCreditCardType() {
        return creditCardType;
    }

    public void setCreditCardType(int creditCardType) {
        this.creditCardType = creditCardType;
    }

    public String getCreditCardPostalCode() {
        return creditCardPostalCode;
    }

    public void setCreditCardPostalCode(String creditCardPostalCode) {
        this.creditCardPostalCode = creditCardPostalCode;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public void setCreditCard(boolean creditCard) {
        this.creditCard = creditCard;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
}
