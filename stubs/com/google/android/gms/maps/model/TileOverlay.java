// Stand-in for Google Play services maps' TileOverlay: keeps its tile provider and z-index;
// remove() takes it off the map that created it. Draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> mOwner;
    private final TileProvider mTileProvider;
    private final float mZIndex;

    /** Created by the map, which passes the list of overlays it keeps. */
    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        mOwner = owner;
        mTileProvider = options.mTileProvider;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
