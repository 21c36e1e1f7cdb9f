/*
 * Reverse-geocodes the first Location passed to execute() into one Address on a background thread.
 * It returns null when no Geocoder is present, when there are no results, or on an I/O failure.
 */
package com.zentetor.monarch.io;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

public class AsyncGeoTask extends AsyncTask<Location, Void, Address> {

    private Context mContext;

    public AsyncGeoTask(Context context) {
        // Keeps only the application context, so a running task does not hold an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected final Address doInBackground(Location... loc) {
        if (Geocoder.isPresent()) {
            Location location = loc[0];
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            try {
                Geocoder coder = new Geocoder(mContext);
                // Asks for at most one result and uses only the first.
                List<Address> addresses = coder.getFromLocation(lat, lng, 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }
}
