/* Stand-in for Google Play services (its client libraries need the Play services app on a device, which this machine lacks):
 * only the members this app calls, keeping their state so that the app's own code runs. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/** Hands on to Android's LocationManager: the newest last known fix of its providers. */
public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        try {
            return new Task<>(lastKnown(context), null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }
}
