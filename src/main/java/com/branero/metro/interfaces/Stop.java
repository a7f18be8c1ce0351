/*
 * A stop with an int id, full and short names, a geographic position, an integer 2D position, the
 * lines serving it, its links and its entrances.
 */
package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metro.interfaces.draw.Point2d;

import java.util.List;

public interface Stop {
    List<Entrance> getEntrances();

    GeoPoint getGeoPoint();

    int getId();

    List<Line> getLines();

    List<Link> getLinks();
    
    String getName();

    Point2d getPoint2d();

    String getShortName();
}
