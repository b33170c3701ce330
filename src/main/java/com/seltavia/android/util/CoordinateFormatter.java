package com.seltavia.android.util;

/**
 * Formats GPS coordinates the way EXIF stores them
 */
public class CoordinateFormatter {

    /**
     * Converts a coordinate in degrees to the EXIF rational form "degrees/1,minutes/1,seconds*1000/1000"
     *
     * @param coordinate - The latitude or longitude in decimal degrees
     * @return - The unsigned coordinate as EXIF rationals (the sign goes to the reference)
     */
    public static String toRational(double coordinate) {
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        coordinate = (coordinate - minutes) * 60;
        int seconds = (int) Math.round(coordinate * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0 ? "W" : "E";
    }
}
