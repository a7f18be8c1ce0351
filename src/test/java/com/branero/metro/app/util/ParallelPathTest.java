/*
 * Checks ParallelPath's offset geometry: the first parallel point of an east-west and of a
 * north-south segment must sit square to the segment, about 30 m away, and midelAngle must land
 * between two nearby angles.
 */
package com.branero.metro.app.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParallelPathTest {

    /** The parallel point of the path's first point at zoom 15, distance 10 (30 m). */
    private static LatLng firstParallel(LatLng a, LatLng b) {
        return new ParallelPath(List.of(a, b)).getParallel(15, 10).get(0);
    }

    @Test
    public void aParallelIsOffsetSquarelyToThePath() {
        // One metre in degrees of latitude; the 30 m offset is compared in this unit with a
        // tolerance of two metres.
        double metre = 1 / 111320.0;
        LatLng west = new LatLng(39.47, -0.38), east = new LatLng(39.47, -0.36);
        LatLng p = firstParallel(west, east);
        assertEquals(west.longitude, p.longitude, 1e-6);
        assertEquals(30 * metre, Math.abs(p.latitude - west.latitude), 2 * metre);

        LatLng south = new LatLng(39.46, -0.37), north = new LatLng(39.48, -0.37);
        p = firstParallel(south, north);
        assertEquals(south.latitude, p.latitude, 1e-6);
        // A longitude gap shrinks with cos(latitude), so it is scaled back to latitude degrees
        // before being compared with metres.
        double dLon = Math.abs(p.longitude - south.longitude) * Math.cos(Math.toRadians(39.46));
        assertEquals(30 * metre, dLon, 2 * metre);
    }

    @Test
    public void theMiddleOfTwoNormalsLiesOnTheShortSide() {
        // 182.78 and 177.22 lie 5.56° apart around 180, so the middle is 180 and not the opposite
        // direction, 0.
        assertEquals(180, ParallelPath.midelAngle(182.78, 177.22), 1e-9);
    }
}
