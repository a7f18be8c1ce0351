// Stand-in for Google Play services maps' CameraUpdate: a camera move to a target and zoom, or to
// fit a bounds box with padding; GoogleMap works out the resulting camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng mTarget;
    /** NaN keeps the current zoom. */
    final float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
