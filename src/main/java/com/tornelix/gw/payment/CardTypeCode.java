package com.tornelix.gw.payment;

/**
 * Card types: the name the service uses for each, and the number the app keeps (1 American
 * Express, 2 MasterCard, 3 Visa, 4 Diners Club, 5 Discover, as the card type buttons; 0 none).
 */
public class CardTypeCode {
    private static final String[] NAMES = {"", "AmericanExpress", "MasterCard", "Visa", "DinersClub", "Discover"};

    /**
     * The number of a card type name, ignoring case; 0 for an unknown or null name.
     */
    public static int getCardTypeCode(String name) {
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The name of a card type number; an empty string for 0 or an unknown number.
     */
    public static String getCardTypeName(int code) {
        if (code < 0 || code >= NAMES.length) {
            return "";
        }
        return NAMES[code];
    }
}
