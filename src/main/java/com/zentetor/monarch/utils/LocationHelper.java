package com.zentetor.monarch.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.settings.SettingsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that caches the latest location. It asks the fused provider of Google Play services
 * first, then falls back to the platform LocationManager listening on the network and GPS
 * providers.
 */
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = LocationHelper.class.getSimpleName();
    private final Looper mLooper;

    private static LocationHelper mInstance;
    private Context mContext;

    private Location mLastKnownLocation;
    private LocationManager mLocationManager;

    private GoogleApiClient mGoogleApiClient;

    private LocationListener mLocationListener;

    // cancels the pending location requests after 15 seconds
    private Timer mRequestTimer;

    private boolean mIsConnected;
    private boolean mLocationSearchInProgress;

    private LocationHelper(Context context)
    {
        mContext = context;

        // Listener callbacks arrive on the main looper, so onLocationFound runs on the UI thread.
        // The timeout task runs on the Timer's own thread.
        mLooper = context.getMainLooper();
    }

    /**
     * The first caller's context is kept and later arguments are ignored. release() clears the
     * instance, so the next call builds a new helper and client.
     */
    public static LocationHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new LocationHelper(context);
        }
        return mInstance;
    }

    /**
     * Checks whether the location should be added to the photo / video captured Metadata
     * @return true if the location should be added to the photo / video
     */
    public boolean shouldSaveLocationWithPhoto()
    {
        return SettingsManager.getInstance(mContext).shouldSaveLocation();
    }

    /**
     * Gets the current location given by the GooglePlayServices manager
     * @return Location if found, null otherwise
     */
    public Location getCurrentLocation()
    {
        // Never waits for a fix. A null return starts a background search, whose result a later
        // call can return from the cache.
        Location location = null;

        if (mGoogleApiClient == null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // While the client is not connected, the search connects first and looks the location up
        // in onConnected.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected())
        {
            findLocationInBackground();
        }

        // An unconnected client must not be asked: the fused provider throws until onConnected.
        Location newLocation = mGoogleApiClient.isConnected()
                ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

        // Falls back to the cached location when the fused provider has none. A new search starts
        // only when nothing is cached at all.
        if (newLocation == null)
        {
            if (mLastKnownLocation == null)
            {
                findLocationInBackground();
            }
            else
            {
                location = mLastKnownLocation;
            }
        }
        else
        {
            mLastKnownLocation = newLocation;
            if(mLastKnownLocation == null)
            {
                findLocationInBackground();
            }
            else
            {
                location = mLastKnownLocation;
            }
        }

        return location;
    }

    /**
     * Together with mLocationSearchInProgress, only one search runs at a time. The flag is cleared
     * by a fused hit in findLocation, by a GPS fix, when the 15 second timer fires, or when the
     * connection fails.
     */
    public synchronized void findLocationInBackground()
    {
        if (!mLocationSearchInProgress)
        {
            mLocationSearchInProgress = true;

            if (mGoogleApiClient == null)
            {
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            // connect() completes asynchronously and onConnected then runs findLocation, so this
            // call returns before any location is known.
            if (!mIsConnected)
            {
                Logme.d(TAG, "findLocationInBackground(): connect to service");
                mGoogleApiClient.connect();
            }
            else
            {
                Logme.d(TAG, "findLocationInBackground(): findLocation");
                findLocation();
            }
        }
        else
        {
            Logme.w(TAG, "findLocationInBackground(): IGNORE as request already running");
        }
    }

    /**
     * Releases the locationHelper resources
     */
    public void release()
    {
        Logme.d(TAG, "release()");

        if (mRequestTimer != null)
        {
            mRequestTimer.cancel();
            mRequestTimer.purge();
        }

        // stop listening for location updates
        if (mLocationManager != null && mLocationListener != null)
        {
            // Updates are only requested under one of these two permissions, so removal is guarded
            // by the same check.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
        mIsConnected = false;
        mInstance = null;
    }

    /**
     * Finds the current location by requesting location updates from the network & GPS channels
     */
    private void findLocation()
    {
        // try the last location known to the fused provider first
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // Listens on both providers with a 0 ms and 0 m minimum, so every fix is delivered until a
        // GPS fix arrives or the timer fires.
        if (location == null)
        {
            // no good, so try using a custom listener
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new LocationListener()
            {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                }

                @Override
                public void onProviderEnabled(String provider)
                {
                }

                @Override
                public void onProviderDisabled(String provider)
                {
                }

                @Override
                public void onLocationChanged(Location location)
                {
                    onLocationFound(location);
                }
            };
            // Each provider is requested only when its own permission is granted. With neither
            // granted no fix arrives, and only the timer ends the search.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0,
                        mLocationListener,
                        mLooper);
            }

            // requestLocationUpdates throws IllegalArgumentException when the GPS provider does
            // not exist on the device. This is logged, and the network updates, if any, keep
            // running.
            try
            {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0,
                            mLocationListener,
                            mLooper);
                }
            }
            catch (IllegalArgumentException ex)
            {
                Logme.w(TAG, "Warning: " + ex.getMessage());
            }

            // Network fixes alone do not stop the search, so this timer ends it after 15000 ms
            // unless a GPS fix came first.
            mRequestTimer = new Timer();
            mRequestTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Logme.w(TAG, "findLocation(): location not found in defined time; cancelling requests");
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        mLocationManager.removeUpdates(mLocationListener);
                    }
                    mLocationSearchInProgress = false;
                }
            }, 15000); // give up after 15 seconds
        }
        else
        {
            Logme.d(TAG, "findLocation(): lat = " + location.getLatitude() + ", lng = " + location.getLongitude());

            mLastKnownLocation = location;
            mLocationSearchInProgress = false;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // With mIsConnected false, the next findLocationInBackground calls connect() again instead
        // of querying the provider. The failed search ends, so that the next one can start.
        mIsConnected = false;
        mLocationSearchInProgress = false;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Continues a search started by findLocationInBackground once the client is ready.
        mIsConnected = true;

        findLocation();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        mIsConnected = false;
    }

    /**
     * Stores a newly received location as the last known location
     * @param location Location object
     */
    private void onLocationFound(Location location)
    {
        Logme.d(TAG, "onLocationChanged(): provider = " + location.getProvider() + ", lat = " + location.getLatitude() + ", lng = " + location.getLongitude());

        // if we got a location with GPS quality -> abort request
        if (location.getProvider() != null && location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER))
        {
            mRequestTimer.cancel();
            mRequestTimer.purge();
            mLocationManager.removeUpdates(mLocationListener);
            mLocationSearchInProgress = false;
        }

        // Every fix replaces the cache whatever its provider, so a later network fix overwrites an
        // earlier GPS one.
        mLastKnownLocation = location;
    }
}
