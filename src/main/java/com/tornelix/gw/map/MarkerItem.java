/*
 * The constructor fixes the position, style, title and snippet, and no method changes them
 * afterwards.
 */
package com.tornelix.gw.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * A marker to place on the map: its position, pin style, title and snippet.
 */
public class MarkerItem {
    private LatLng position;
    private int markerStyle;
    private String title;
    private String snippet;

    public MarkerItem(double latitude, double longitude, int markerStyle, String title, String snippet) {
        // LatLng clamps latitude to -90..90 and wraps longitude, so 190 is stored as -170.
        this.position = new LatLng(latitude, longitude);
        this.markerStyle = markerStyle;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getMarkerStyle() {
        return markerStyle;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
