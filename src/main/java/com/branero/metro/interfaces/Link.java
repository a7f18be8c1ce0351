/*
 * Joins an origin stop to a destination stop and carries the geographic points drawn along the
 * way.
 */
package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

public interface Link {

    Stop getDestination();

    Stop getOrigin();

    List<GeoPoint> getPath(); // between origin and destination

}
