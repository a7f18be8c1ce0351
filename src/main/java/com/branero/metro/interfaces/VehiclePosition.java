package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;

public interface VehiclePosition {

    /**
     * @return Angle to see in which direction the train is going.
     */
    int getAngle();

    /**
     * The geo point where the vehicle is when asked
     * @return The current position of the vehicle
     */
    GeoPoint getGeoPoint();

}
