/*
 * Robolectric tests of LocationHelper as a per-context singleton. Each test grants fine-location
 * permission and seeds or enables GPS on the shadow LocationManager. It then calls release on the
 * current instance, fetches the helper, and starts a background search. Idling the main looper
 * lets the search's posted work run before getCurrentLocation is read. The cases are an answer
 * from a last-known fix, a second search that works after a first connection got no location
 * service, and a live GPS fix that also ends the update requests.
 */
package com.zentetor.monarch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zentetor.monarch.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    /** A GPS fix taken now. */
    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates are what every test asserts, with a 1e-9 tolerance.
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void knownLocationIsAnsweredAfterBackgroundSearch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only this test turns the save-location setting on; the other two leave it as the
        // settings already hold it.
        SettingsManager.getInstance(app).setShouldSaveLocation(true);
        Location fix = fix();
        // The fix is the GPS provider's last-known location, so the search can answer without
        // waiting for a new fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Release comes first so the next getInstance builds the helper from the context passed
        // here; the second test relies on this to hand in its wrapped context.
        LocationHelper.getInstance(app).release();
        LocationHelper helper = LocationHelper.getInstance(app);
        helper.findLocationInBackground();
        // Idling runs every task queued on the main looper, so whatever the search posted back has
        // finished before the location is read.
        shadowOf(Looper.getMainLooper()).idle();

        Location location = helper.getCurrentLocation();
        // Release comes before the asserts, so a failing assert still leaves the helper released
        // for the next test.
        helper.release();
        assertEquals(59.33, location.getLatitude(), 1e-9);
        assertEquals(18.07, location.getLongitude(), 1e-9);
    }

    @Test
    public void searchAfterAFailedConnectionFindsTheLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = fix();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The location service is not there for the first connection, and is back for the next.
        final boolean[] serviceDown = {true};
        // The wrapper returns null for the location service only while the flag is true and passes
        // every other lookup to the application. The flag sits in a one-element array so the
        // anonymous class can read a value the test changes later.
        Context phone = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return serviceDown[0] && Context.LOCATION_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };

        LocationHelper.getInstance(app).release();
        LocationHelper helper = LocationHelper.getInstance(phone);
        helper.findLocationInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // The second search on the same helper now reaches the shadow manager with the seeded fix.
        serviceDown[0] = false;
        helper.findLocationInBackground();
        shadowOf(Looper.getMainLooper()).idle();

        Location location = helper.getCurrentLocation();
        helper.release();
        assertEquals(59.33, location.getLatitude(), 1e-9);
    }

    @Test
    public void gpsFixEndsTheLocationUpdatesOfTheSearch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but has no last-known location, so the search has to register for
        // updates.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LocationHelper.getInstance(app).release();
        LocationHelper helper = LocationHelper.getInstance(app);
        // Nothing is known yet: the search listens for fixes.
        helper.findLocationInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one GPS update request is open while the search waits.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        Location fix = fix();
        // simulateLocation hands the fix to the registered listeners. After idling, the helper
        // holds it and the GPS request list is empty.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(59.33, helper.getCurrentLocation().getLatitude(), 1e-9);
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        helper.release();
    }
}
