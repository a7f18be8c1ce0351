/*
 * Represents a vehicle whose id, start time and position at a given integer time all come from
 * native code; Net.getVehiclesRunningNow returns a list of these.
 */
package com.branero.metro.corecpp.core;

public class Vehicle implements com.branero.metro.interfaces.Vehicle {

    private Vehicle(){}

    @Override
    public native com.branero.metro.interfaces.VehiclePosition getPositionInTime(int time);

    @Override
    public native int getStartTime();

    @Override
    public native int getId();
}
