/*
 * A geographic coordinate held as latitude and longitude doubles.
 */
package com.branero.metro.interfaces.draw;

public interface GeoPoint {
    double getLat();

    double getLon();
}
