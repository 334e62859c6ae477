package com.tornelix.gw.payment;

import android.Manifest;

/**
 * Values shared across screens. PREFS_MODE is the number of the stop being edited, and
 * USER_TOKEN the provider's Google Distance Matrix key; both are set at run time.
 */
public class AppConstants {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static int PREFS_MODE = 0;
    public static String USER_TOKEN = "";
}
