package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

/**
 * Represents the progress of travelling the route at a point of time
 */
public interface RouteProgress {

    /**
     * Index into getSteps() of the route being travelled.
     */
    int getCurentStepIndex();

    Link getCurrentLink();

    int getCurrentLinkindex();

    GeoPoint getCurrentLinkGeoPoint();

    /**
     * Fraction from 0 to 1 of the current link covered at this time.
     */
    double getCurrentLinkProgress();

    RouteStep getCurrentStep();

    double getCurrentStepProgress();

    List<StepProgress> getStepsProgress();
}
