package com.tornelix.gw.payment;

import android.Manifest;

/**
 * Values shared across screens. PREFS_MODE is the number of the stop being edited; USER_NAME,
 * USER_TOKEN and USER_EMAIL are the provider's Google geocoding, distance matrix and places keys,
 * set from the provider settings.
 */
public class AppConstants {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static int PREFS_MODE = 0;
    public static String USER_NAME = "";
    public static String USER_TOKEN = "";
    public static String USER_EMAIL = "";
}
