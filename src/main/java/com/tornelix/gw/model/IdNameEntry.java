/*
 * Pairs an int code with a description; getId returns the code and getName the description.
 */
package com.tornelix.gw.model;

/**
 * A meet point (GetMeetPointsList).
 */
public class IdNameEntry {
    private int code;
    private String description;

    public int getId() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
