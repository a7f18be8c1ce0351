/*
 * A named entrance with a geographic position; each stop lists its entrances.
 */
package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;

public interface Entrance {
    GeoPoint getGeoPoint();

    String getName();
}
