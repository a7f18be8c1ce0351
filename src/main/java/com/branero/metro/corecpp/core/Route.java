/*
 * Holds a computed route as an ordered list of steps plus a tariff. Start and end stops and times
 * come from the first and last step. getCurrentProgress finds the step that holds the current
 * clock time and bundles it with every step's own progress into a RouteProgress. Each derived
 * getter reads index 0 or the last index, so an empty step list throws IndexOutOfBoundsException.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.util.TimeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Route implements com.branero.metro.interfaces.Route {

    private List<com.branero.metro.interfaces.RouteStep> steps;
    private com.branero.metro.interfaces.Tariff tariff;

    private Route(List<com.branero.metro.interfaces.RouteStep> steps, com.branero.metro.interfaces.Tariff tariff){
        this.steps = steps;
        this.tariff = tariff;
    }

    @Override
    public List<com.branero.metro.interfaces.RouteStep> getSteps() {
        return steps;
    }

    @Override
    public int getStartTIme() {
        return getSteps().get(0).getStartTime();
    }

    @Override
    public int getEndTime() {
        return getSteps().get(getSteps().size()-1).getEndTIme();
    }

    @Override
    public int getTotalDuration() {
        // Subtracts the first step's start from the last step's end; a start of 600 and an end of
        // 645 give 45.
        return getEndTime()-getStartTIme();
    }

    @Override
    public com.branero.metro.interfaces.Stop getStart() {
        return steps.get(0).getStart();
    }

    @Override
    public com.branero.metro.interfaces.Stop getEnd() {
        return steps.get(steps.size()-1).getEnd();
    }



    @Override
    public RouteProgress getCurrentProgress() {
        int now = TimeFormat.dateToTimeInt(new Date());
        // i is declared outside the loop, so the index where the loop breaks is still available
        // when the RouteProgress is built.
        int i=0;
        RouteStep currentStep = null;
        for (; i<steps.size();i++){
            currentStep = (RouteStep) steps.get(i);
            // Matches the first step that has not started yet, or whose start and end strictly
            // bracket now. With steps 600-620 and 625-650 and now 622, the first step fails and
            // the second matches because 622 < 625. A now equal to a start or end time matches
            // neither test.
            if (        now < currentStep.getStartTime()
                    ||  (   now > currentStep.getStartTime() &&
                            now < currentStep.getEndTIme())) {
                break;
            }
        }
        // no matching step found: fall back to the last index, the step currentStep holds
        if (i >= steps.size()) {
            i = steps.size()-1;
        }

        // Progress is computed for every step from the same now value, not only for the current
        // step.
        List<com.branero.metro.interfaces.StepProgress> stepsProgress = new ArrayList<>();
        for (com.branero.metro.interfaces.RouteStep step : steps){
            stepsProgress.add(step.getStepProgress(now));
        }

        // This branch is reached only when no step matched and now is past the last step's end, so
        // the trip is over and the last index is reported.
        if (now > currentStep.getEndTIme()){
            //final
            return new RouteProgress(
                    steps.size()-1,
                    currentStep,
                    TimeFormat.timePercent(
                            currentStep.getStartTime(),
                            currentStep.getEndTIme(),
                            now
                    ),
                    stepsProgress
            );
        }else {
            return new RouteProgress(
                    i,
                    currentStep,
                    TimeFormat.timePercent(
                            currentStep.getStartTime(),
                            currentStep.getEndTIme(),
                            now
                    ),
                    stepsProgress
            );
        }

    }

    @Override
    public com.branero.metro.interfaces.Tariff getTariff() {
        return tariff;
    }

}
