package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;

public interface StepProgress {
    Link getCurrentLink();

    int getCurrentLinkIndex();

    double getCurrentLinkProgress();

    /**
     * @return angle that represents vehicle movement
     */
    int getVehicleAngle();

    /**
     * This point can be used to indicate the current position of the vehicle along the route
     * @return position of the vehicle
     */
    GeoPoint getVehiclePosition();

}
