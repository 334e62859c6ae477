/*
 * Holds the registration fields of a new user, including an initial PaymentMethod, as plain fields
 * with no checks. NewUserProfileChoiceRequest extends it and adds a profile choice, so both
 * requests share these setters. Several setters are named differently from the fields they fill,
 * so go by the getter when you look for a field.
 */
package com.tornelix.gw.model;

/**
 * Request of UserLoginAsNewUserCheckProfile2: registration of a new user.
 */
public class NewUserLoginRequest {
    private String apiKey;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String userPassword;
    /**
     * Filled by setPhone and read by getDevicePhoneNumber.
     */
    private String devicePhoneNumber;
    /**
     * Has a getter but no setter in this class.
     */
    private String otherPhoneNumber;
    /**
     * Filled by setClientType and read by getDeviceType.
     */
    private int deviceType;
    private String deviceId;
    private String clientAppVersion;
    /**
     * Filled by setProviderId and read by getDefaultProviderId.
     */
    private String defaultProviderId;
    /**
     * Filled by setVerificationCode and read by getDeviceActivationCode.
     */
    private String deviceActivationCode;
    /**
     * Filled by setRetryCount and read by getPasswordType; as an int it is 0 until set.
     */
    private int passwordType;
    /**
     * No setter in this class assigns it; as an int it starts at 0.
     */
    private int supportsPasswordType;
    /**
     * Filled by setPaymentMethod and read by getInitialPaymentMethod; the PaymentMethod is held by
     * reference, so later edits to it show here.
     */
    private PaymentMethod initialPaymentMethod;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getFirstName() {
        return firstName;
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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmail(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getDevicePhoneNumber() {
        return devicePhoneNumber;
    }

    public void setPhone(String devicePhoneNumber) {
        this.devicePhoneNumber = devicePhoneNumber;
    }

    public String getOtherPhoneNumber() {
        return otherPhoneNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setClientType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getClientAppVersion() {
        return clientAppVersion;
    }

    public void setClientVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    public String getDefaultProviderId() {
        return defaultProviderId;
    }

    public void setProviderId(String defaultProviderId) {
        this.defaultProviderId = defaultProviderId;
    }

    public String getDeviceActivationCode() {
        return deviceActivationCode;
    }

    public void setVerificationCode(String deviceActivationCode) {
        this.deviceActivationCode = deviceActivationCode;
    }

    public int getPasswordType() {
        return passwordType;
    }

    public void setRetryCount(int passwordType) {
        this.passwordType = passwordType;
    }

    public int getSupportsPasswordType() {
        return supportsPasswordType;
    }

    public PaymentMethod getInitialPaymentMethod() {
        return initialPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod initialPaymentMethod) {
        this.initialPaymentMethod = initialPaymentMethod;
    }
}
