// Stand-in for Google Play services maps' MapView: an empty FrameLayout that owns one GoogleMap
// stand-in and hands it out through getMapAsync. Draws no map: one plain solid background colour
// covers what lies beneath, as a map would.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int BACKGROUND = 0xFFE8E6E1;

    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND);
    }

    /** The callback runs on the main looper after this call returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
