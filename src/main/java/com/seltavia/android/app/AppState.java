package com.seltavia.android.app;

import android.location.Location;

/**
 * The state of the running app: the current location, the open chat and the session of the client
 */
public class AppState {

    private static Double latitude;
    private static Double longitude;
    private static Location location;

    // the user whose chat is open right now
    private static String region;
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

    public static String getRegion() {
        return region;
    }

    public static void setRegion(String region) {
        AppState.region = region;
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
