/* Stand-in for the Fabric/Crashlytics crash-reporting service, which cannot be reached from here:
 * only the members this app calls; it keeps the values it is given and sends nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final Map<String, String> keys = new HashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
