// Stand-in for Google Play services maps' MarkerOptions: the position and draggable flag a new
// marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }
}
