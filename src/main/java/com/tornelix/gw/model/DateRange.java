/*
 * Carries the filter values of a ride list request as plain fields with no checks; the dates are
 * kept as strings, so whatever format is set is passed on unchanged.
 */
package com.tornelix.gw.model;

/**
 * The filter of a ride list (GetRidesList ridesListFilter).
 */
public class DateRange {
    /**
     * Read back through getPassengerSearchType, so that getter reports the date type set here.
     */
    private int dateType;
    private String passengerProfileId;
    private String startDate;
    private String endDate;
    /**
     * Has a setter only; the class does not read it back.
     */
    private int page;

    public int getPassengerSearchType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    public String getPassengerProfileId() {
        return passengerProfileId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
