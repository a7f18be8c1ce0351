/*
 * Represents a connection from an origin stop to a destination stop along a drawn path, all read
 * through native methods; only toString is computed in Java.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

public class Link implements com.branero.metro.interfaces.Link {

    private Link(){};

    @Override
    public native Stop getOrigin();

    @Override
    public native Stop getDestination();

    @Override
    public native List<GeoPoint> getPath();

    /**
     * Renders as "( origin --> destination )", where each endpoint prints as its stop id and name.
     */
    @Override
    public String toString() {
        return "( "
                + getOrigin()
                + " --> "
                + getDestination()
                + " )";
    }
}
