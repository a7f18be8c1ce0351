// Stand-in for Google Play services maps' GoogleMap: keeps markers, polylines, tile overlays,
// map type, camera and listeners and calls the listeners back; draws nothing. click(Marker) stands
// for a user tapping a marker.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MAX_ZOOM = 21f;
    /** Size of the whole world at zoom 0, in density-independent pixels. */
    private static final int TILE_SIZE = 256;

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0);
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapLoadedCallback mMapLoadedCallback;
    private boolean mMyLocationEnabled;
    private int mMapType = MAP_TYPE_NORMAL;

    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(mTileOverlays, options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(mPolylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(mTileOverlays);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.mTarget;
        float zoom = Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom;
        if (update.mBounds != null) {
            target = update.mBounds.getCenter();
            zoom = zoomToFit(update.mBounds, update.mPadding);
        }
        mCamera = new CameraPosition(target, Math.max(0, Math.min(MAX_ZOOM, zoom)), mCamera.bearing);
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /** No animation is drawn: the camera jumps straight to the end position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Largest zoom at which the bounds fit the view less padding, in Web Mercator. */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        float worldPx = TILE_SIZE * mView.getResources().getDisplayMetrics().density;
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double spanY = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = Math.log((mView.getWidth() - 2 * padding) / (worldPx * spanX)) / Math.log(2);
        double zoomY = Math.log((mView.getHeight() - 2 * padding) / (worldPx * spanY)) / Math.log(2);
        return (float) Math.min(zoomX, zoomY);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /** The callback runs once, on the main looper after this call returns. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback pending = mMapLoadedCallback;
                mMapLoadedCallback = null;
                if (pending != null) {
                    pending.onMapLoaded();
                }
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /**
     * A user tap on a marker of this map. The marker-click listener gets it first; unless it
     * returns true, the map does its default and centres the camera on the marker.
     */
    public void click(Marker marker) {
        if (!mMarkers.contains(marker)) return;
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) return;
        // The real GoogleMap's default on a marker tap also opens the marker's info window, while
        // this stub only centres the camera.
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }
}
