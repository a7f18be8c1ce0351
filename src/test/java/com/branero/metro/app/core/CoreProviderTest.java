/*
 * Plans routes through the shared Net from CoreProvider over the bundled schedule and checks the
 * results: direct and transfer routes, tariffs, each calculation mode, reverse planning and an
 * evening with no route. It also checks which vehicles run at a given day and time, and where they
 * are. It checks how far along a step or a route is at a given moment, and that each stop is a
 * single object wherever it is reached. Times are seconds since midnight throughout. For example,
 * 36000 is 10:00.
 */
package com.branero.metro.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branero.metro.app.util.ScheduleManager;
import com.branero.metro.interfaces.Net;
import com.branero.metro.interfaces.Net.CalculationMode;
import com.branero.metro.interfaces.Net.CalculationType;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.interfaces.StepProgress;
import com.branero.metro.interfaces.Vehicle;
import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metro.util.TimeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CoreProviderTest {

    private static final int WEEKDAY = 15, WEEKEND = 18; // January 2025: a Wednesday and a Saturday

    /**
     * Every test here reads this one instance, so state that a test changes in CoreProvider or
     * ScheduleManager stays for later tests.
     */
    private final Net net = CoreProvider.getInstance();

    /**
     * GregorianCalendar months count from zero, so 0 is January; the date is built in the default
     * time zone.
     */
    private static Date at(int day, int h, int m) {
        return new GregorianCalendar(2025, 0, day, h, m).getTime();
    }

    private List<Route> routes(int from, int to, Date when, CalculationType type, CalculationMode mode) {
        return net.calculateRoute(net.getStopById(from), net.getStopById(to), when, type, mode);
    }

    private static String describe(Route route) {
        List<String> steps = new ArrayList<>();
        for (RouteStep s : route.getSteps())
            steps.add("L" + s.getLine().getId() + " " + s.getStart().getId() + "-" + s.getEnd().getId() + " "
                    + TimeFormat.timeIntToString(s.getStartTime()) + "-" + TimeFormat.timeIntToString(s.getEndTIme()));
        return String.join(", ", steps);
    }

    /**
     * Positions are compared as text cut to five decimals, so tiny float differences do not fail
     * the test.
     */
    private static String place(GeoPoint p) {
        return String.format("%.5f %.5f", p.getLat(), p.getLon());
    }

    /** Route.getCurrentProgress reads the clock; a default time zone puts the local time of now at the given time. */
    private static RouteProgress progressAt(Route route, int time) {
        // Now in milliseconds, taken modulo one day, gives the UTC time of day. The offset is the
        // gap from that to the wanted time, so local now equals the wanted time. At 02:00 UTC with
        // a wanted 10:30, the offset is +8.5 h.
        TimeZone saved = TimeZone.getDefault();
        long day = 86_400_000L, offset = Math.floorMod(time * 1000L - new Date().getTime(), day);
        // Offsets past half a day are folded back by one day. At 20:00 UTC with a wanted 10:30,
        // floorMod gives 14.5 h, which becomes -9.5 h. This keeps the zone between -12 h and +12
        // h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
        try {
            return route.getCurrentProgress();
        } finally {
            // The default zone is restored even if the call throws, because the at() dates and the
            // other tests read it.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void routesFollowTheScheduleByTypeAndMode() {
        Route direct = routes(1, 5, at(WEEKDAY, 10, 0), CalculationType.NORMAL, CalculationMode.SHORTEST).get(0);
        assertEquals("L1 1-5 10:00:00-10:13:00", describe(direct));
        // The single step of stop 1 to stop 5 is made of four links.
        assertEquals(4, direct.getSteps().get(0).getLinks().size());
        assertEquals("Playa Brava", direct.getSteps().get(0).getVehicleHeader());
        assertEquals("A", direct.getTariff().getName());
        assertEquals(1.5f, direct.getTariff().getPrice(), 0);

        assertEquals("L2 10-3 10:40:30-10:45:00, L1 3-5 10:46:00-10:53:00",
                describe(routes(10, 5, at(WEEKDAY, 10, 0), CalculationType.NORMAL, CalculationMode.SHORTEST).get(0)));

        // The array is indexed by mode ordinal, so its order must follow the declaration order of
        // CalculationMode. Ordinal 0 is SHORTEST, as the REVERSE check below relies on.
        String[] firstByMode = {"L1 1-3 10:30:00-10:36:00, L3 3-8 10:38:00-10:44:00", "L1 1-8 10:10:00-10:31:00",
                "L1 1-3 10:10:00-10:16:00, L3 3-8 10:23:00-10:29:00"};
        for (CalculationMode mode : CalculationMode.values()) {
            List<Route> found = routes(1, 8, at(WEEKDAY, 10, 5), CalculationType.NORMAL, mode);
            assertEquals(mode.name(), firstByMode[mode.ordinal()], describe(found.get(0)));
            for (Route r : found) {
                // 10 * 3600 + 300 is 36300, that is 10:05, the asked departure. No route found may
                // leave earlier.
                assertTrue(r.getStartTIme() >= 10 * 3600 + 300);
                assertEquals("AB", r.getTariff().getName());
                assertEquals(2.2f, r.getTariff().getPrice(), 0);
            }
        }

        // REVERSE treats the time as the latest arrival: every route must end by 39600, that is
        // 11:00. Its best one is the same 10:30 trip that SHORTEST gives from 10:05.
        List<Route> byEleven = routes(1, 8, at(WEEKDAY, 11, 0), CalculationType.REVERSE, CalculationMode.SHORTEST);
        assertEquals(firstByMode[0], describe(byEleven.get(0)));
        for (Route r : byEleven) assertTrue(describe(r), r.getEndTime() <= 11 * 3600);

        // With no trip left that evening, the list is empty and not null, so isEmpty is checked
        // rather than get(0).
        assertTrue(routes(1, 8, at(WEEKDAY, 23, 30), CalculationType.NORMAL, CalculationMode.SHORTEST).isEmpty());
    }

    @Test
    public void vehiclesAndProgressFollowTheClock() {
        // Each row is day, hour and the number of vehicles running at that hour. At 3:00 on a
        // weekday, none are running.
        int[][] expected = {{WEEKDAY, 10, 10}, {WEEKEND, 10, 7}, {WEEKDAY, 3, 0}};
        for (int[] e : expected) {
            Date when = at(e[0], e[1], 0);
            // The method is reached by reflection, so renaming it or changing its parameters fails
            // only when the test runs.
            List<Vehicle> running = ReflectionHelpers.callInstanceMethod(net, "getVehiclesInDayAndTime",
                    ClassParameter.from(String.class, TimeFormat.dateToString(when)),
                    ClassParameter.from(int.class, TimeFormat.dateToTimeInt(when)));
            assertEquals(TimeFormat.dateToString(when) + " " + e[1] + "h", e[2], running.size());
            if (e[1] != 10 || e[0] != WEEKDAY) continue;
            Set<String> leaving = new HashSet<>();
            for (Vehicle v : running)
                if (v.getStartTime() == 36000) leaving.add(place(v.getPositionInTime(36000).getGeoPoint()));
            assertEquals(new HashSet<>(Arrays.asList(place(net.getStopById(1).getGeoPoint()),
                    place(net.getStopById(5).getGeoPoint()))), leaving);
        }

        RouteStep step = routes(1, 5, at(WEEKDAY, 10, 0), CalculationType.NORMAL, CalculationMode.SHORTEST).get(0).getSteps().get(0);
        // The step runs from 36000 to 36780. 35900 is before the start, so link 0 at 0%. 36090 is
        // half of link 0, so link 0 lasts 180 s. 36880 is after the end, so the last link, index
        // 3, at 100%.
        int[][] stepCases = {{35900, 0, 0}, {36090, 0, 50}, {36880, 3, 100}}; // time, link, percent
        for (int[] c : stepCases) {
            StepProgress p = step.getStepProgress(c[0]);
            assertEquals(c[1], p.getCurrentLinkIndex());
            assertSame(step.getLinks().get(c[1]), p.getCurrentLink());
            assertEquals(c[2] / 100.0, p.getCurrentLinkProgress(), 1e-9);
        }
        // The vehicle position at 36090 is the point halfway along the first link.
        assertEquals("39.47010 -0.37600", place(step.getStepProgress(36090).getVehiclePosition()));

        Route transfer = routes(10, 5, at(WEEKDAY, 10, 0), CalculationType.NORMAL, CalculationMode.SHORTEST).get(0);
        // 10:30 is before the first step leaves at 10:40:30, so progress stays on step 0 at zero.
        RouteProgress before = progressAt(transfer, 10 * 3600 + 30 * 60);
        assertEquals(0, before.getCurentStepIndex());
        assertEquals(0, before.getCurrentStepProgress(), 0);
        // 10:49:30 is 210 s into step 1, which runs 10:46:00 to 10:53:00 (420 s), giving 0.5. Its
        // first link at 0.875 means that link lasts 240 s.
        RouteProgress riding = progressAt(transfer, 10 * 3600 + 49 * 60 + 30);
        assertEquals(1, riding.getCurentStepIndex());
        assertSame(transfer.getSteps().get(1), riding.getCurrentStep());
        assertEquals(0.5, riding.getCurrentStepProgress(), 0.01);
        assertEquals(0, riding.getCurrentLinkindex());
        assertEquals(0.875, riding.getCurrentLinkProgress(), 0.01);
        // After arrival, progress holds on the last step at full rather than going past it.
        RouteProgress after = progressAt(transfer, 11 * 3600);
        assertEquals(1, after.getCurentStepIndex());
        assertEquals(1, after.getCurrentStepProgress(), 0);
        assertEquals(1, after.getCurrentLinkProgress(), 0);
    }

    @Test
    public void aStopIsOneObjectWhereverItIsReached() {
        com.branero.metro.interfaces.Stop plaza = net.getStopById(3);
        assertEquals("Plaza Faro", plaza.getName());
        // Stop 3 sits at index 2 of the stop list, and the net hands out the same object both
        // ways.
        assertSame(plaza, net.getStops().get(2));
        Route route = routes(3, 5, at(WEEKDAY, 10, 0), CalculationType.NORMAL, CalculationMode.SHORTEST).get(0);
        assertSame(plaza, route.getSteps().get(0).getLinks().get(0).getOrigin());
        assertSame(plaza, route.getStart());
        // The first link of stop 4 starts at stop 3, and it is the identical stop object.
        assertSame(plaza, net.getStopById(4).getLinks().get(0).getOrigin());
        // An unknown id gives null rather than an exception.
        assertNull(net.getStopById(99));
    }

    @Test
    public void aPendingScheduleCopyWhoseDownloadIsGoneKeepsTheInstalledSchedules() {
        // Records version 3 as a downloaded schedule whose file no longer exists. Init must then
        // keep installed version 2 and its stops.
        ScheduleManager.getInstance().setDownloadedModelAndVersion(1, 3); // the cache was cleared since
        CoreProvider.init(RuntimeEnvironment.getApplication());
        assertEquals("Plaza Faro", CoreProvider.getInstance().getStopById(3).getName());
        assertEquals(2, ScheduleManager.getInstance().getCurrentVersion());
    }
}
