/*
 * Represents a network stop whose id, coordinates, names, entrances and lines are read from native
 * code. getLinks is the one conversion done in Java: the native side returns a Link array, which
 * is copied into a new ArrayList so callers receive the interface-typed List.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metro.interfaces.draw.Point2d;

import java.util.ArrayList;
import java.util.List;

public class Stop implements com.branero.metro.interfaces.Stop {

    private Stop(){}

    @Override
    public native int getId();

    @Override
    public native Point2d getPoint2d();

    @Override
    public native GeoPoint getGeoPoint();

    @Override
    public native String getName();

    @Override
    public native String getShortName();

    @Override
    public native List<com.branero.metro.interfaces.Entrance> getEntrances();

    @Override
    public List<com.branero.metro.interfaces.Link> getLinks(){
        List<com.branero.metro.interfaces.Link> list = new ArrayList<>();
        // The array is fetched once per getLinks call; a zero-length array gives an empty list.
        Link[] array = getLinksArray();
        for (int i=0;i<array.length; i++){
            list.add(array[i]);
        }
        return list;
    };
    private native Link[] getLinksArray();

    @Override
    public native List<com.branero.metro.interfaces.Line> getLines();

    /**
     * Prints the id and the name, which Link.toString reuses for its endpoints.
     */
    @Override
    public String toString() {
        return getId()
                + " "
                + getName();
    }
}
