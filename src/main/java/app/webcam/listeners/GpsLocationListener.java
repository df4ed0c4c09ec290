/*
 * Keeps the activity's on-screen GPS text and the last known fix in step with location updates,
 * and ImageSaver reads lastLocation to tag snapshots. Losing or regaining the provider clears the
 * fix and sets a status text. An update that arrives while the overlay is off unregisters this
 * listener.
 */
package app.webcam.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCamPro.R;

public final class GpsLocationListener implements LocationListener {
    public final BaseServerActivity activity;
    public Location lastLocation;

    public GpsLocationListener(BaseServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocationChanged(Location loc) {
        // Stored before the display check, so even the final update that unregisters still leaves
        // a fix for snapshots.
        lastLocation = loc;
        final BaseServerActivity act = activity;
        if (!act.displayGpsLocation) {
            act.locationManager.removeUpdates(this);
            return;
        }
        if (act.speedInKmh) {
            // Speed arrives in m/s: 10 m/s shows as 36 km/h here, or as 22.37 mph with the factor
            // below.
            act.gpsText = act.getString(R.string.osd_location_kmh, loc.getLatitude(), loc.getLongitude(), loc.getSpeed() * 3.6f);
        } else {
            act.gpsText = act.getString(R.string.osd_location_mph, loc.getLatitude(), loc.getLongitude(), loc.getSpeed() * 2.23693629f);
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        BaseServerActivity act = activity;
        act.gpsText = act.getString(R.string.osd_no_gps);
        lastLocation = null;
    }

    @Override
    public final void onProviderEnabled(String provider) {
        BaseServerActivity act = activity;
        act.gpsText = act.getString(R.string.osd_gps_waiting);
        lastLocation = null;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        if (status != LocationProvider.AVAILABLE) {
            BaseServerActivity act = activity;
            // Only the text changes here, and lastLocation keeps the previous fix.
            act.gpsText = act.getString(R.string.osd_gps_waiting);
        }
    }
}
