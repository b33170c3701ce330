package com.seltavia.android.app;

import android.content.SharedPreferences;
import android.location.Location;

/**
 * The state of the running app: the current location, the open chat and the session of the client
 */
public class AppState {

    private static Double latitude;
    private static Double longitude;
    private static Location location;

    // the user whose chat is open right now
    private static String openChatUser;
    private static String node;

    private static String sessionId;
    private static String authToken;

    public static Double getLatitude() {
        return latitude;
    }

    public static void setLatitude(Double latitude) {
        AppState.latitude = latitude;
    }

    public static Double getLongitude() {
        return longitude;
    }

    public static void setLongitude(Double longitude) {
        AppState.longitude = longitude;
    }

    public static void setLocation(Location location) {
        AppState.location = location;
    }

    // The current location: the service's fix, else the one last saved (location.LocationTracker), else none
    public static Location getLastLocation() {
        SharedPreferences prefs = ServiceApplication.getPreferences();
        if ((latitude == null || longitude == null) && !prefs.contains("latitude_long")) {
            return null;
        }
        Location last = new Location("last_known");
        last.setLatitude(latitude != null && longitude != null ? latitude : Double.longBitsToDouble(prefs.getLong("latitude_long", 0)));
        last.setLongitude(latitude != null && longitude != null ? longitude : Double.longBitsToDouble(prefs.getLong("longitude_long", 0)));
        return last;
    }

    public static String getOpenChatUser() {
        return openChatUser;
    }

    public static void setOpenChatUser(String openChatUser) {
        AppState.openChatUser = openChatUser;
    }

    public static String getNode() {
        return node;
    }

    public static String getToken() {
        return authToken;
    }

    public static void setAuthToken(String authToken) {
        AppState.authToken = authToken;
    }

    public static void setSessionId(String sessionId) {
        AppState.sessionId = sessionId;
    }
}
