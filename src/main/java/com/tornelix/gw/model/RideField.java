/*
 * Holds one provider ride field as three strings (its tag name, its value and its key), each set
 * and read through plain accessors. It implements Serializable, so the object and its strings can
 * be written with Java serialization.
 */
package com.tornelix.gw.model;

import java.io.Serializable;

/**
 * The value of one provider ride field of a ride (sent as providerRideFields/PRFValue).
 */
public class RideField implements Serializable {
    private String tagName;
    private String fieldValue;
    private String fieldKey;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Stores the field's key, which getFieldKey returns.
     */
    public void setId(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
