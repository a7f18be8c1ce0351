/*
 * A transit line with an int id, a title, an HTML colour string and groups of points for drawing.
 */
package com.branero.metro.interfaces;

import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

public interface Line {
    List<List<GeoPoint>> getDrawingPaths();

    String getHtmlColor();

    int getId();

    String getTitle();
}
