package com.tornelix.gw.model;

import java.io.Serializable;

/**
 * A latitude and longitude in degrees. Both are 0 until set.
 */
public class GeoPoint implements Serializable {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
