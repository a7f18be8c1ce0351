/*
 * A trip between two stops built from a list of steps, with int start and end times, a total
 * duration, a tariff and current progress.
 */
package com.branero.metro.interfaces;

import java.util.List;

public interface Route {

    public Stop getEnd();

    public int getEndTime();

    public RouteProgress getCurrentProgress();

    public Stop getStart();

    public int getStartTIme();

    public List<RouteStep> getSteps();

    public int getTotalDuration();

    public Tariff getTariff();
}
