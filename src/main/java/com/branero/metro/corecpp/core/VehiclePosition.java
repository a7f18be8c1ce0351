/*
 * Holds a vehicle's geographic point and integer angle, with no setters; the native
 * Vehicle.getPositionInTime returns it.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;

public class VehiclePosition implements com.branero.metro.interfaces.VehiclePosition {

    private GeoPoint position;
    private int angle;

    private VehiclePosition(GeoPoint position, int angle){
        this.position = position;
        this.angle = angle;
    }

    @Override
    public GeoPoint getGeoPoint() {
        return position;
    }

    @Override
    public int getAngle() {
        return angle;
    }
}
