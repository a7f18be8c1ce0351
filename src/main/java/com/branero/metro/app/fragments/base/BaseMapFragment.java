/*
 * Base for the map screens. onCreateView inflates the subclass layout and asks its MapView for the
 * map. onMapReady hides the online base map and adds a disk tile overlay according to the
 * offline-map preferences and the network state. onResume registers location updates from every
 * enabled provider and onPause drops them, keeping the latest fix in mLocation. centerMyPosition
 * and fitToBounds move the camera only once both the map and what they need exist.
 */
package com.branero.metro.app.fragments.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branero.metro.app.maps.DiskTileProvider;
import com.branero.metro.app.util.CacheUtils;
import com.branero.metro.app.util.OfflineMapsManager;
import com.branero.metroapp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlayOptions;

/**
 * Base of the map screens: inflates the subclass layout, gets its map, keeps the device location
 * while resumed, leaves out the online base map and lays the installed offline tiles over the map
 * as the settings choose.
 */
public abstract class BaseMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, LocationListener {

    /**
     * Zoom level used when centring on the user's position.
     */
    private static final int MY_POSITION_ZOOM = 15;
    /**
     * Padding in pixels kept between the bounds and the map edges.
     */
    private static final int BOUNDS_PADDING = 50;

    /**
     * Null until onMapReady, so the camera methods check it.
     */
    protected GoogleMap mMap;
    /**
     * Null until the first location fix.
     */
    protected LatLng mLocation;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        ((MapView) view.findViewById(R.id.map)).getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setOnMapLoadedCallback(this);
        OfflineMapsManager manager = OfflineMapsManager.getInstance();
        if (!isChosen(manager.getGoogleMapPreference())) {
            // MAP_TYPE_NONE drops the online base tiles, so only overlays are drawn.
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
        boolean installed = false;
        for (OfflineMapsManager.ZoomLevel level : OfflineMapsManager.ZoomLevel.values()) {
            // A single zoom level in any state other than NOT_AVAIBLE counts as installed.
            installed |= manager.getMapStatus(level) != OfflineMapsManager.MapStatus.NOT_AVAIBLE;
        }
        if (installed && isChosen(manager.getOfflineMapPreference())) {
            // Tiles installed or deleted since the last map screen are looked up again.
            DiskTileProvider.clearCache();
            String tilesPath = CacheUtils.getDiskCacheDir(getActivity(), CacheUtils.CacheEnvironments.TILES).getAbsolutePath();
            mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new DiskTileProvider(getActivity(), tilesPath)));
        }
    }

    private boolean isChosen(OfflineMapsManager.MapPreference preference) {
        // USE_ALWAYS is always chosen. USE_OFFLINE is chosen only with no active network or one
        // that isn't connected, as in airplane mode. Any other value is never chosen.
        switch (preference) {
            case USE_ALWAYS:
                return true;
            case USE_OFFLINE:
                NetworkInfo network = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return network == null || !network.isConnected();
            default:
                return false;
        }
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers; each one is registered with zero
            // time and distance, so every fix arrives.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // Last known fixes only seed an empty location: the first provider with one wins,
                // and later providers' last fixes are ignored.
                if (last != null && mLocation == null) onLocationChanged(last);
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        } catch (SecurityException e) {
            // Location permission not granted: the screens work without a position.
        }
    }

    @Override
    public void onPause() {
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location clears the stored position.
        mLocation = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void centerMyPosition() {
        // With no fix a toast shows even before the map is ready; with both present the camera
        // animates to the position.
        if (mLocation == null) {
            Toast.makeText(getActivity(), R.string.noLocation, Toast.LENGTH_SHORT).show();
        } else if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, MY_POSITION_ZOOM));
        }
    }

    public void fitToBounds(LatLngBounds bounds) {
        // Does nothing if either the bounds or the map is missing.
        if (bounds != null && mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, BOUNDS_PADDING));
        }
    }
}
