// Plain stand-in for Google Play services' LocationServices (Play services is absent on this
// host): the fused last location is the newest last-known fix of the GPS and network providers
// of android.location.LocationManager that the app's permissions allow.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        public Location getLastLocation(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                return null;
            }
            Context context = client.getContext();
            boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = fine || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location gps = fine ? lastKnown(manager, LocationManager.GPS_PROVIDER) : null;
            Location network = coarse ? lastKnown(manager, LocationManager.NETWORK_PROVIDER) : null;
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return network;
            }
            return gps;
        }

        private static Location lastKnown(LocationManager manager, String provider) {
            try {
                return manager.getLastKnownLocation(provider);
            } catch (IllegalArgumentException | SecurityException e) {
                // A missing provider gives no fix.
                return null;
            }
        }
    }
}
