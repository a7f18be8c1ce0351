/*
 * Read-only value pairing an entrance name with its map position, handed out through the shared
 * Entrance interface.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;

/**
 * Entrance of a stop, built by native code.
 */
public class Entrance implements com.branero.metro.interfaces.Entrance {

    private String name;
    private GeoPoint geoPoint;

    /**
     * Private, so no other Java class can construct one directly.
     */
    private Entrance(String name, GeoPoint geoPoint){
        this.name = name;
        this.geoPoint = geoPoint;
    }

    @Override
    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    @Override
    public String getName() {
        return name;
    }
}
