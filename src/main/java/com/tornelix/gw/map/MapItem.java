/*
 * Holds a map marker's title, snippet, icon, style and coordinates next to the MarkerOptions it
 * was added with. The setters only store values, and none of them updates markerOptions. Its
 * position or icon can therefore differ from the values here unless the caller keeps them equal.
 */
package com.tornelix.gw.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A marker shown on the map, with the options it was added with.
 */
public class MapItem {
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private int markerStyle;
    private double latitude;
    private double longitude;
    /**
     * Null until setMarkerOptions is called.
     */
    private MarkerOptions markerOptions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setMarkerStyle(int markerStyle) {
        this.markerStyle = markerStyle;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }
}
