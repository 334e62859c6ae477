/* Stand-in for the Fabric/Crashlytics crash-reporting service, which cannot be reached from here:
 * only the members this app calls; it keeps the values it is given and sends nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
