package com.branero.metro.corecpp.core.drawing;

/**
 * Latitude and longitude in degrees, built by native code.
 */
public class GeoPoint implements com.branero.metro.interfaces.draw.GeoPoint {

    /**
     * In degrees, set only by the constructor.
     */
    private double lat;
    private double lon;

    /**
     * Private: only native code builds these.
     */
    private GeoPoint(double lat, double lon){
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLon() {
        return lon;
    }
}
