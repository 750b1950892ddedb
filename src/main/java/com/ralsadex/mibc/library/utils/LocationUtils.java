/*
 * Picks the device's newest cached location without asking for a new fix.
 */
package com.ralsadex.mibc.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class LocationUtils {

    /**
     * The most recent last-known location of the network or GPS provider, or null without a
     * location permission or a known location.
     */
    public static Location getLocation(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough to go on.
        if (!fine && !coarse) {
            return null;
        }
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                // GPS requires the fine permission, so with coarse only, just the network provider
                // is read.
                if (LocationManager.GPS_PROVIDER.equals(provider) && !fine) {
                    continue;
                }
                Location l = lm.getLastKnownLocation(provider);
                // The newer fix wins by getTime; for example, network at time 1000 and GPS at time
                // 2000 gives the GPS fix.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (Exception e) {
            // Errors such as a disabled provider or a SecurityException are logged, and whatever
            // was found before them is returned.
            PLog.printStackTrace(e);
        }
        return best;
    }
}
