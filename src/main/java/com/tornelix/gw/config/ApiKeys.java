package com.tornelix.gw.config;

/**
 * The provider's Google web service keys, read from the provider settings.
 */
public class ApiKeys {
    public static String GEOCODING_API_KEY = "";
    public static String PLACES_API_KEY = "";
}
