/*
 * Represents a drawable path, giving its geographic points and the lines that belong to it, both
 * from native code; Net.getDrawingPaths returns a list of these.
 */
package com.branero.metro.corecpp.core.drawing;

import com.branero.metro.interfaces.Line;
import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

public class MultilinePath implements com.branero.metro.interfaces.draw.MultilinePath {


    private MultilinePath(){}

    @Override
    public native List<GeoPoint> getPath();

    @Override
    public native List<Line> getLines();
}
