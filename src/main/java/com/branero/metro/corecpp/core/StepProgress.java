/*
 * Holds a vehicle's progress within one route step: the link it is on, that link's index, how far
 * along it is, its map position and its angle. It has no setters. It reaches Java through the
 * native RouteStep.getStepProgress, and RouteProgress reads these values for the current step.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;

public class StepProgress implements com.branero.metro.interfaces.StepProgress {

    private GeoPoint vehiclePosition;
    private int vehicleAngle;
    private double progress;
    private int linkIndex;
    private com.branero.metro.interfaces.Link link;

    private StepProgress(com.branero.metro.interfaces.Link link, int linkIndex, double progress, GeoPoint vehiclePosition, int vehicleAngle){
        this.link = link;
        this.linkIndex = linkIndex;
        this.progress = progress;
        this.vehiclePosition = vehiclePosition;
        this.vehicleAngle = vehicleAngle;
    }

    @Override
    public com.branero.metro.interfaces.Link getCurrentLink() {
        return link;
    }

    @Override
    public int getCurrentLinkIndex() {
        return linkIndex;
    }

    @Override
    public double getCurrentLinkProgress() {
        return progress;
    }

    @Override
    public GeoPoint getVehiclePosition() {
        return vehiclePosition;
    }

    @Override
    public int getVehicleAngle() {
        return vehicleAngle;
    }
}
