/*
 * Snapshot of a traveller's place on a route: the current step, its index, and its time progress,
 * plus the progress list for all steps. The link-level getters all delegate to the StepProgress at
 * stepIndex, which the constructor picks once.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

public class RouteProgress implements com.branero.metro.interfaces.RouteProgress {

    private RouteStep step;
    private com.branero.metro.interfaces.StepProgress stepProgressInfo;
    private List<com.branero.metro.interfaces.StepProgress> stepsProgress;
    /**
     * Value of TimeFormat.timePercent for the current step's start, end and the clock time.
     */
    private double stepProgress;
    private int stepIndex;

    public RouteProgress(int stepIndex, RouteStep step, double stepProgress, List<com.branero.metro.interfaces.StepProgress> stepsProgress){
        this.stepIndex = stepIndex;
        this.step = step;
        this.stepProgress = stepProgress;
        // stepIndex must be a valid index into stepsProgress, or this throws; Route passes an
        // index clamped to the last step.
        this.stepProgressInfo = stepsProgress.get(stepIndex);
        this.stepsProgress = stepsProgress;
    }

    @Override
    public RouteStep getCurrentStep() {
        return step;
    }
    @Override
    public int getCurentStepIndex() {
        return stepIndex;
    }

    @Override
    public double getCurrentStepProgress() {
        return stepProgress;
    }

    @Override
    public com.branero.metro.interfaces.Link getCurrentLink() {
        return stepProgressInfo.getCurrentLink();
    }

    @Override
    public int getCurrentLinkindex() {
        return stepProgressInfo.getCurrentLinkIndex();
    }

    @Override
    public double getCurrentLinkProgress() {
        return stepProgressInfo.getCurrentLinkProgress();
    }

    @Override
    public GeoPoint getCurrentLinkGeoPoint() {
        return stepProgressInfo.getVehiclePosition();
    }

    @Override
    public List<com.branero.metro.interfaces.StepProgress> getStepsProgress() {
        return stepsProgress;
    }
}
