/* Stand-in for the Fabric/Crashlytics crash-reporting service, which cannot be reached from here:
 * only the members this app calls; it keeps the values it is given and sends nothing. */
package io.fabric.sdk.android;

public abstract class Kit {
}
