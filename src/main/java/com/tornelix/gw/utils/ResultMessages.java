/*
 * Maps a service result code to the text shown to the user through one switch. Codes not listed
 * fall to a generic message that carries the number, so every int yields a non-null string.
 */
package com.tornelix.gw.utils;

/**
 * The texts shown for the service's result codes when a reply gives no description of its own,
 * and for the two codes the client makes itself (-999 no result code, -1000 no reply).
 */
public class ResultMessages {

    public static String getMessage(int resultCode) {
        switch (resultCode) {
            // Both 999 and 998 count as success; every other listed code has its own error text.
            case 999:
            case 998:
                return "Success.";
            case -1:
                return "No data found.";
            case -100:
                return "A rate is not available for this trip.";
            case -300:
                return "The requested pickup time is not available.";
            case -400:
                return "Your session has expired. Please sign in again.";
            case -500:
                return "Server internal error.";
            case -600:
                return "Email Address and/or Passcode are invalid.";
            case -602:
                return "Email Address is not in the right format.";
            case -603:
                return "One or more required fields are blank.";
            case -604:
                return "Passcode is not strong enough.";
            case -700:
                return "Device not registered. Use 'With Email' instead.";
            case -801:
                return "This version of the app is not supported. Please update it.";
            case -1100:
                return "You do not currently have a profile with our company.";
            case -1102:
                return "Sorry, login could not be done. Please contact the provider.";
            case -1200:
            // -1200 and -1210 share one text.
            case -1210:
                return "Your identity has not been verified with this device.";
            case -999:
                return "The server sent a reply without a result.";
            case -1000:
                return "The server could not be reached. Please check your connection and try again.";
            // Any unlisted code, for example 42, gives "An error occured (42)." with the code in
            // brackets.
            default:
                return "An error occured (" + resultCode + ").";
        }
    }
}
