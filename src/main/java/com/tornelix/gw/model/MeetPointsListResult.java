/*
 * Adds a list of IdNameEntry meet points to the ApiResponse fields.
 */
package com.tornelix.gw.model;

import java.util.List;

/**
 * Reply of GetMeetPointsList.
 */
public class MeetPointsListResult extends ApiResponse {
    /**
     * Kept as passed, not copied; null until set.
     */
    private List<IdNameEntry> meetPoints;

    public List<IdNameEntry> getMeetPoints() {
        return meetPoints;
    }

    public void setMeetPoints(List<IdNameEntry> meetPoints) {
        this.meetPoints = meetPoints;
    }
}
