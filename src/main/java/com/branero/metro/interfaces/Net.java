/*
 * Entry point to the network model. It lists lines and stops, finds a stop by id, gives drawing
 * paths shared by several lines, lists vehicles running now, and returns candidate routes between
 * two stops for a date, type and mode.
 */
package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.MultilinePath;

import java.util.Date;
import java.util.List;

public interface Net {

    enum CalculationMode {SHORTEST, LESS_TRANSFERS, BEFORE_ARRIVE}

    enum CalculationType {NORMAL, REVERSE}

    List<Route> calculateRoute(Stop from, Stop to, Date when, CalculationType type, CalculationMode mode);

    List<MultilinePath> getDrawingPaths();

    List<Line> getLines();

    Stop getStopById(int id);

    List<Stop> getStops();

    List<Vehicle> getVehiclesRunningNow();
}
