package com.tornelix.gw.utils;

/**
 * Listener types shared by the adapters.
 */
public class Callbacks {

    /**
     * Marks an object handed to an adapter as its listener; it declares no methods.
     */
    public interface Marker {
    }
}
