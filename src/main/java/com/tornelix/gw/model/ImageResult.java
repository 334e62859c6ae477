package com.tornelix.gw.model;

/**
 * A reply that carries an image and the vehicle type it shows.
 */
public class ImageResult extends ApiResponse {
    private VehicleType imageInfo;
    private byte[] data;

    public VehicleType getImageInfo() {
        return imageInfo;
    }

    public byte[] getData() {
        return data;
    }
}
