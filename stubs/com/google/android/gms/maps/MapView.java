// Stand-in for Google Play services maps' MapView: an empty FrameLayout that owns one GoogleMap
// stand-in and hands it out through getMapAsync. Draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
