/*
 * Checks that LocationManager holds requests made before start and answers them once it has
 * started. It answers with onLocationUnavailable when there is no permission, and with the last
 * known GPS location once the permission is granted. The listener records the answers in order,
 * with null standing for unavailable.
 */
package es.elralor.android.clicblue.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final List<LocationManager.LocationData> mAnswers = new ArrayList<>();

    private final LocationManager.LocationListener mListener = new LocationManager.LocationListener() {
        @Override
        public void onLocationAvailable(LocationManager.LocationData loc, LocationManager locMan) {
            mAnswers.add(loc);
        }

        @Override
        public void onLocationUnavailable(LocationManager locMan) {
            mAnswers.add(null);
        }
    };

    @Test
    public void answersRequestsOnStartWithOrWithoutALocation() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locMan = new LocationManager(app);
        locMan.getLocation(mListener);
        shadowOf(Looper.getMainLooper()).idle();
        // Before start, nothing is answered, even after the main looper has run.
        assertTrue(mAnswers.isEmpty());

        locMan.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mAnswers.size());
        // No location permission has been granted yet, so the pending request is answered as
        // unavailable.
        assertEquals(null, mAnswers.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        // An accuracy of 1500 m comes back below as a radiusKm of 2.
        fix.setAccuracy(1500);
        shadowOf((android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        // After start, a request is answered as soon as the main looper runs.
        locMan.getLocation(mListener);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager.LocationData loc = mAnswers.get(1);
        assertEquals(40.4, loc.latitude, 0);
        assertEquals(-3.7, loc.longitude, 0);
        assertEquals(Integer.valueOf(2), loc.radiusKm);
    }
}
