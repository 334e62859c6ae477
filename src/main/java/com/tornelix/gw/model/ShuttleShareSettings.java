package com.tornelix.gw.model;

import com.tornelix.gw.entity.AddressFormatter;

import java.util.List;

/**
 * The provider's shuttle/share rides: the feature option, the title of its vehicle list section
 * and the airports it serves.
 */
public class ShuttleShareSettings {
    private int featureOption;
    private String vehicleTypeListSectionTitle;
    private List<AddressFormatter> airports;

    public int getStatus() {
        return featureOption;
    }

    public void setFeatureOption(int featureOption) {
        this.featureOption = featureOption;
    }

    public String getDescription() {
        return vehicleTypeListSectionTitle;
    }

    public void setVehicleTypeListSectionTitle(String vehicleTypeListSectionTitle) {
        this.vehicleTypeListSectionTitle = vehicleTypeListSectionTitle;
    }

    public List<AddressFormatter> getAirports() {
        return airports;
    }

    public void setAirports(List<AddressFormatter> airports) {
        this.airports = airports;
    }
}
