package com.seltavia.android.background;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.AppUtils;

/**
 * Wraps LocationManager for a single caller. Every fix is saved to
 * com.seltavia.android.location.LocationTracker and passed to the callback. That class has the
 * same simple name, so it is written out in full below.
 */
public class LocationTracker extends Service implements LocationListener {

    public final String TAG = "GPSTracker";

    private final Context context;

    UserCallback callback;
    boolean gpsEnabled = false; // flag for GPS status
    boolean networkEnabled = false; // flag for network status
    boolean locationAvailable = false; // flag for location availability

    Location lastLocation; // location
    double latitude; // latitude
    double longitude; // longitude

    protected LocationManager locationManager;

    /**
     * The provider flags are read here and read again by requestLocation and isLocationAvailable,
     * because providers can be switched on or off between calls.
     */
    public LocationTracker(Context context, UserCallback cb) {
        this.context = context;
        this.callback = cb;
        locationManager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
        updateProviderStatus();
    }

    private void updateProviderStatus() {

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }

    public void requestLocation() {

        updateProviderStatus();

        // With neither permission granted this returns silently and the callback is never called.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (gpsEnabled && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Asks for updates no more often than every 60 000 ms (one minute) or 1 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000 * 60, 1, this);

            if (locationManager != null) {

                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastLocation != null) {
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }
            }
        }

        // The network provider is used only when GPS gave no last known fix. An earlier GPS
        // registration stays active alongside it.
        if (networkEnabled && lastLocation == null) {

            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000 * 60, 1, this);

                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }
            }

        }

        // The seconds value is scaled to milliseconds to match Location.getTime. Only a fix
        // younger than 60 000 ms is reported at once; older fixes wait for onLocationChanged.
        // Example: now = 1 000 s is 1 000 000 ms, so a fix at 950 000 ms is 50 000 ms old and is
        // reported.
        if (lastLocation!=null && AppUtils.nowInSeconds()*1000 - lastLocation.getTime()< 1000 * 60 ) {

            com.seltavia.android.location.LocationTracker.getInstance(context).saveLocation(lastLocation);
            callback.onResult("recent location", lastLocation);
        }
    }

    /**
     * Both providers were registered with this same listener, so one removeUpdates call stops
     * both.
     */
    public void stopUpdates() {

        if (locationManager != null) {

            locationManager.removeUpdates(this);
        }
    }

    public boolean isLocationAvailable() {

        updateProviderStatus();

        if (gpsEnabled || networkEnabled) {

            locationAvailable = true;
        } else {

            locationAvailable = false;

        }
        return this.locationAvailable;
    }

    @Override
    public void onLocationChanged(Location location) {

        com.seltavia.android.location.LocationTracker.getInstance(context).saveLocation(location);
        callback.onResult("location changed", location);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

}
