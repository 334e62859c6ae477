/*
 * Describes one ride field to collect: tag, caption, input type, position, default value, whether
 * it is required, pick list options, a format pattern with its error text, and the payment method
 * types it is for. Screens read it through renamed getters. getInputType gives the field type,
 * getId the display order, getDisplayType the pick list display type and getAllowedValues the
 * payment method type list.
 */
package com.tornelix.gw.model;

/**
 * A provider ride field definition: its caption, type, default value and validation.
 */
public class RequiredField {
    private String tagName;
    private String caption;
    private int fieldType;
    private int displayOrder;
    private String defaultValue;
    private boolean required;
    private int pickListOption;
    private String formatRegularExpression;
    private String formatErrorMessage;
    private int pickListDisplayType;
    private int pickListRestrictionType;
    private String forPaymentMethodTypes;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getInputType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * The id is the display order, so two fields with the same order share an id, and an unset
     * order reads as 0.
     */
    public int getId() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Defaults to false, so a field stays optional unless setRequired(true) runs.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setPickListOption(int pickListOption) {
        this.pickListOption = pickListOption;
    }

    /**
     * Returns the format regular expression as a raw string, null when it was never set; no
     * compiling or matching happens here.
     */
    public String getValidationPattern() {
        return formatRegularExpression;
    }

    public void setFormatRegularExpression(String formatRegularExpression) {
        this.formatRegularExpression = formatRegularExpression;
    }

    /**
     * Returns the format error text to show when a value fails the pattern.
     */
    public String getValidationMessage() {
        return formatErrorMessage;
    }

    public void setFormatErrorMessage(String formatErrorMessage) {
        this.formatErrorMessage = formatErrorMessage;
    }

    public int getDisplayType() {
        return pickListDisplayType;
    }

    public void setPickListDisplayType(int pickListDisplayType) {
        this.pickListDisplayType = pickListDisplayType;
    }

    public void setPickListRestrictionType(int pickListRestrictionType) {
        this.pickListRestrictionType = pickListRestrictionType;
    }

    /**
     * Returns the payment method types string unparsed; its separator format is not defined here.
     */
    public String getAllowedValues() {
        return forPaymentMethodTypes;
    }

    public void setForPaymentMethodTypes(String forPaymentMethodTypes) {
        this.forPaymentMethodTypes = forPaymentMethodTypes;
    }
}
