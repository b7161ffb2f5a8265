/*
 * Holds one saved place as six final values set once in the constructor and read back through
 * getters; MapsActivity builds it from the current fix and hands it to DatabaseHelper to insert or
 * update.
 */
package com.evvitro.francesco.dovemitrovo;

/**
 * One saved place, as DatabaseHelper stores it: the image is a PNG, the time epoch milliseconds.
 */
public class LocationData {

    private final String name;
    /**
     * Kept and returned as the same array, not a copy, so a change made by any holder shows here
     * too.
     */
    private final byte[] imageBytes;
    private final double latitude;
    private final double longitude;
    private final String address;
    private final long time;

    public LocationData(String name, byte[] imageBytes, double latitude, double longitude, String address, long time) {
        this.name = name;
        this.imageBytes = imageBytes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public long getTime() {
        return time;
    }
}
