// Stand-in for Google Play services maps' Polyline: keeps its points and colour; remove() takes it
// off the map that created it. Draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mOwner;
    private final List<LatLng> mPoints;
    private final int mColor;

    /** Created by the map, which passes the list of polylines it keeps. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mColor = options.mColor;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public int getColor() {
        return mColor;
    }
}
