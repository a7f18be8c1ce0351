// Stand-in for Google Play services maps' CameraPosition: where the camera looks (target), its
// zoom level and its bearing in degrees clockwise from north.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * Unlike the real class, this takes no tilt.
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }
}
