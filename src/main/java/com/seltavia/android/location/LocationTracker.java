package com.seltavia.android.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.data.ChatDatabase;

public class LocationTracker {

    private final String tag = "TrackLocation";
    private static LocationTracker instance;
    private static SharedPreferences prefs;
    private static ChatDatabase store;

    private LocationTracker(Context context) {
        store = ChatDatabase.getInstance(context.getApplicationContext());
        prefs = ServiceApplication.getAppContext().getSharedPreferences("Creds", Context.MODE_PRIVATE);
    }

    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    public void saveLocation(Location location) {

        // Get an editor
        SharedPreferences.Editor editor = prefs.edit();

        // Save the latitude and then longitude
        editor.putLong("latitude_long", Double.doubleToLongBits(location.getLatitude()));
        editor.putLong("longitude_long", Double.doubleToLongBits(location.getLongitude()));
        editor.putLong("location_timstamp_long", location.getTime() / 1000);
        editor.commit();
    }

    public boolean isMovedSignificantly(Location newLocation) {

        // Get the last location
        Location lastLocation = new Location("last_known");

        // Set the last location's attributes
        lastLocation.setLatitude(Double.longBitsToDouble(prefs.getLong("latitude_long", 0)));
        lastLocation.setLongitude(Double.longBitsToDouble(prefs.getLong("longitude_long", 0)));

        final int MINUMUM_SIGNIGICANT_DISTANCE = 100; // 100 meters

        // If it's the first location or the distance is greater than the MINUMUM_SIGNIGICANT DISTANCE
        return (lastLocation == null) || (lastLocation != null && newLocation.distanceTo(lastLocation) > MINUMUM_SIGNIGICANT_DISTANCE);
    }
}
