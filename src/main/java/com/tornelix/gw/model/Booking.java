package com.tornelix.gw.model;

/**
 * code, status and route are null until set. Values are stored without checks.
 */
public class Booking {
    private String code;
    private String status;
    private PaymentMethod route;

    public String getCode() {
        return code;
    }

    public void setRoute(PaymentMethod route) {
        this.route = route;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public PaymentMethod getRoute() {
        return route;
    }
}
