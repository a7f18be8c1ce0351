/*
 * One leg of a route, with its times, line, links, vehicle header and live progress coming from
 * native code. The start and end stops are worked out in Java from the first link's origin and the
 * last link's destination, so an empty link list throws.
 */
package com.branero.metro.corecpp.core;

import java.util.List;

public class RouteStep implements com.branero.metro.interfaces.RouteStep {

    private RouteStep(){};

    @Override
    public com.branero.metro.interfaces.Stop getStart() {
        return getLinks().get(0).getOrigin();
    }

    @Override
    public com.branero.metro.interfaces.Stop getEnd() {
        List<com.branero.metro.interfaces.Link> links = getLinks();
        return links.get(links.size()-1).getDestination();
    }

    @Override
    public native int getStartTime();

    @Override
    public native int getEndTIme();

    @Override
    public native com.branero.metro.interfaces.Line getLine();

    @Override
    public native List<com.branero.metro.interfaces.Link> getLinks();

    @Override
    public native String getVehicleHeader();

    /**
     * Receives the same integer clock value that Route builds with TimeFormat.dateToTimeInt.
     */
    @Override
    public native StepProgress getStepProgress(int currentDateInt);


}
