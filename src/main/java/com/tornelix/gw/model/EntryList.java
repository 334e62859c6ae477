/*
 * Extends ApiResponse with a list of Ride entries, stored and returned as the same reference.
 */
package com.tornelix.gw.model;

import java.util.List;

public class EntryList extends ApiResponse {
    private List<Ride> entries;

    public List<Ride> getEntries() {
        return entries;
    }

    public void setEntries(List<Ride> entries) {
        this.entries = entries;
    }
}
