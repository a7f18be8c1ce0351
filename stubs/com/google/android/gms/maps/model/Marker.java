// Stand-in for Google Play services maps' Marker: keeps position, icon, anchor and draggable flag;
// remove() takes it off the map that created it. Draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOwner;
    private LatLng mPosition;
    private boolean mDraggable;
    private BitmapDescriptor mIcon;
    // Bottom centre of the icon sits on the position until setAnchor says otherwise.
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;

    /** Created by the map, which passes the list of markers it keeps. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.mPosition;
        mDraggable = options.mDraggable;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }
}
