// Stand-in for Google Play services maps' TileProvider: supplies the tile at x, y for a zoom
// level, or null when there is none.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile getTile(int x, int y, int zoom);
}
