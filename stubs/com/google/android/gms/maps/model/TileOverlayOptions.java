// Stand-in for Google Play services maps' TileOverlayOptions: the tile provider and z-index of a
// new tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider mTileProvider;
    float mZIndex;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        mTileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
