/*
 * One leg of a route on a single line, spanning a list of links, with int times and progress at a
 * given time.
 */
package com.branero.metro.interfaces;

import java.util.List;

public interface RouteStep {

    Stop getEnd();

    int getEndTIme();

    Line getLine();

    List<Link> getLinks();

    Stop getStart();

    int getStartTime();

    StepProgress getStepProgress(int time);

    String getVehicleHeader();
}
