package com.branero.metro.interfaces;

/**
 * Represents the movement that a train takes in a day 
 */
public interface Vehicle {

    int getId();

    /**
     * Time is seconds since midnight; start from getStartTime.
     */
    VehiclePosition getPositionInTime(int time);

    int getStartTime();
}
