// Plain stand-in for Google Play services' ConnectionResult (Play services is absent on this
// host): handed to OnConnectionFailedListener when no LocationManager is there.
package com.google.android.gms.common;

public class ConnectionResult {
}
