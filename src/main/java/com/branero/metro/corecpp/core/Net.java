/*
 * Entry point to the native network. Loading the class runs the static block, which loads the
 * metroCore library; the constructor then calls init with the data path. Route and vehicle queries
 * turn a Java Date into a day string and a time integer with TimeFormat, and pass enum ordinals,
 * so the native side depends on the declared order of CalculationType and CalculationMode.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.MultilinePath;
import com.branero.metro.util.TimeFormat;

import java.util.Date;
import java.util.List;

public class Net implements com.branero.metro.interfaces.Net {

    public Net(String dataPath) {
        init(dataPath);
    }

    public native void init(String dataPath);


    /**
     * Synchronized, so only one route calculation runs on a given Net at a time. Stops are reduced
     * to their ids before the native call.
     */
    @Override
    public synchronized List<com.branero.metro.interfaces.Route> calculateRoute(com.branero.metro.interfaces.Stop origin, com.branero.metro.interfaces.Stop destination, Date date, CalculationType type, CalculationMode mode) {
        return calculateRoute(origin.getId(), destination.getId(),
                TimeFormat.dateToString(date),
                TimeFormat.dateToTimeInt(date),
                type.ordinal(),
                mode.ordinal());
    }

    @Override
    public List<com.branero.metro.interfaces.Vehicle> getVehiclesRunningNow() {
        // The clock is read once, so the day string and the time integer both come from the same
        // instant.
        Date now = new Date();
        return getVehiclesInDayAndTime(TimeFormat.dateToString(now),TimeFormat.dateToTimeInt(now));
    }

    private native List<com.branero.metro.interfaces.Vehicle> getVehiclesInDayAndTime(String date,int timeInt);

    private native List<com.branero.metro.interfaces.Route> calculateRoute(int origin, int destination, String date,  int time, int type, int mode);

    @Override
    public native List<com.branero.metro.interfaces.Stop> getStops();

    @Override
    public native List<com.branero.metro.interfaces.Line> getLines();

    @Override
    public native List<MultilinePath> getDrawingPaths();

    @Override
    public native Stop getStopById(int stopId);

    public native void clean();

    static {
        // Runs before any constructor, so the native methods, init included, can be bound when
        // first called.
        System.loadLibrary("metroCore");
    }
}
