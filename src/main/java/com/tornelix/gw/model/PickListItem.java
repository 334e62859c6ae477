package com.tornelix.gw.model;

/**
 * One value of a ride field's pick list (GetUserRideFieldPickList2).
 */
public class PickListItem {
    private String key;
    private String value;

    public String getId() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
