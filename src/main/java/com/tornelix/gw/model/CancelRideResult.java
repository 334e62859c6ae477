/*
 * Adds a cancellation policy, a cancellation number and the reservation to ApiResponse; only the
 * number has a getter.
 */
package com.tornelix.gw.model;

/**
 * Reply of CancelRide.
 */
public class CancelRideResult extends ApiResponse {
    private String cancellationPolicy;
    private String cancellationNo;
    private Ride reservation;

    public void setCancellationPolicy(String cancellationPolicy) {
        this.cancellationPolicy = cancellationPolicy;
    }

    /**
     * Null until set.
     */
    public String getCancellationNo() {
        return cancellationNo;
    }

    public void setCancellationNo(String cancellationNo) {
        this.cancellationNo = cancellationNo;
    }

    public void setReservation(Ride reservation) {
        this.reservation = reservation;
    }
}
