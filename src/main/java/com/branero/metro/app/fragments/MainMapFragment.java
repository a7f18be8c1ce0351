package com.branero.metro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.fragments.base.BaseMapFragment;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.ParallelPath;
import com.branero.metro.app.util.PinFactory;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.NearStopsAdapter;
import com.branero.metro.interfaces.Stop;
import com.branero.metro.interfaces.Vehicle;
import com.branero.metro.interfaces.VehiclePosition;
import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metro.interfaces.draw.MultilinePath;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainMapFragment extends BaseMapFragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener, LocationListener, GoogleMap.OnCameraChangeListener {
    
    private static final String DEBUG_TAG = "MainMapFragment";
    private static final int LINE_WIDTH = 4;
	private static final int N_TOP_NEAR_STOPS = 4;
	private OnMainMapListener mListener;
	private View mNearMeButton;
    /**
     * Offset factors for the extra lines on a shared path, alternating sides and moving outward:
     * 1, -1, 2, -2 and so on. Extra line j uses entry j, so a path can carry at most eight extra
     * lines besides the first.
     */
    final int[] LINE_MULTIPLIERS = {1,-1, 2,-2, 3,-3,4,-4};
	/**
	 * Paired with mItemMap as a two-way lookup. Marker clicks resolve to a stop, and stop changes
	 * resolve to their marker. Both maps are filled together in onMapReady.
	 */
	private HashMap<Marker, Stop> mMarkerMap = new HashMap<Marker, Stop>();
	private HashMap<Stop, Marker> mItemMap = new HashMap<Stop, Marker>();
    private LatLngBounds mBounds;
    private int mCurrentZoom;
    private Map<ParallelPath, Pair<List<String>, List<Polyline>>> mParalelPaths = new HashMap<ParallelPath, Pair<List<String>, List<Polyline>>>();
    
    
    
    
    
    /* (non-Javadoc)
	 * @see com.branero.metro.app.fragments.base.BaseMapFragment#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.main_map_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		root.findViewById(R.id.bBeginSearch).setOnClickListener(this);
    	root.findViewById(R.id.bSlidingMenu).setOnClickListener(this);
    	root.findViewById(R.id.bCenterPosition).setOnClickListener(this);
        mNearMeButton = root.findViewById(R.id.lNearMe);
        mNearMeButton.setOnClickListener(this);
        // The button starts hidden when no location is known yet. onLocationChanged toggles it
        // later.
        mNearMeButton.setVisibility(mLocation != null ? View.VISIBLE : View.GONE);
        
		return root;
	}
	

    /* (non-Javadoc)
	 * @see com.branero.metro.app.fragments.base.BaseMapFragment#onMapReady(com.google.android.gms.maps.GoogleMap)
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		super.onMapReady(map);
		
        map.setOnMarkerClickListener(this);
        map.setOnCameraChangeListener(this);
        for (Stop stop : CoreProvider.getInstance().getStops()) {
			Marker marker = map.addMarker(new MarkerOptions()
					.position(Util.convert(stop.getGeoPoint()))
					.draggable(false));
			// The pin image reflects the stop's lines and its bookmark state. notifyItemChanged
			// rebuilds it the same way when that state changes.
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getPin(stop.getLines(), BookmarkManager.getInstance().isBookmarked(stop.getId()))));
			mMarkerMap.put(marker, stop);
			mItemMap.put(stop, marker);
		}
        
        for (int i=0;i< CoreProvider.getInstance().getDrawingPaths().size(); i++){
        	MultilinePath p = CoreProvider.getInstance().getDrawingPaths().get(i);
            PolylineOptions pol = new PolylineOptions();
            List<LatLng> path = new ArrayList<LatLng>();
            for (GeoPoint geoPoint : p.getPath()) {
				path.add(Util.convert(geoPoint));
			}
            pol.addAll(path);
            pol.color(Color.parseColor(p.getLines().get(0).getHtmlColor()));
            map.addPolyline(pol);
            
            // The first line is drawn on the path itself. Each further line gets its own polyline
            // shifted sideways, so lines sharing a track show side by side. Single-line paths, and
            // paths with fewer than two points, get no parallel copies.
            if (p.getLines().size() > 1 && p.getPath().size() > 1) {
            	ParallelPath pp = new ParallelPath(path);
            	List<Polyline> polylines = new ArrayList<Polyline>();
            	List<String> colors = new ArrayList<String>();
            	for (int j=0;j<p.getLines().size()-1;j++) {
            		
            		PolylineOptions line = new PolylineOptions();
                    // The offset is the factor times LINE_WIDTH. For example j=0 gives 4, j=1
                    // gives -4 and j=2 gives 8, on opposite sides in turn. The integer zoom is
                    // passed because the shift depends on the zoom level.
                    line.addAll(pp.getParallel((int)map.getCameraPosition().zoom,LINE_MULTIPLIERS[j] * LINE_WIDTH));
                    String htmlColor = p.getLines().get(j + 1).getHtmlColor();
					line.color(Color.parseColor(htmlColor));
                    colors.add(htmlColor);
	            	polylines.add(map.addPolyline(line));

                }
            	// The colors are kept next to the polylines so onCameraChange can rebuild each
            	// line with the same color at the same index.
            	mParalelPaths.put(pp, new Pair<List<String>, List<Polyline>>(colors, polylines));
            	
            }
        	
        }
        

        // This records the integer zoom the parallel lines were built for, so onCameraChange
        // rebuilds them only when that integer changes.
        mCurrentZoom = (int) map.getCameraPosition().zoom;
        
        // The current time is converted once, so every vehicle is placed for the same moment.
        int now = TimeFormat.dateToInt(new Date());
        for (Vehicle vehicle : CoreProvider.getInstance().getVehiclesRunningNow()) {
        	VehiclePosition position = vehicle.getPositionInTime(now);
        	Marker marker = map.addMarker(new MarkerOptions()
					.position(Util.convert(position.getGeoPoint()))
					.draggable(false));
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getVehicleBitmap(null, position.getAngle())));
			// The anchor is the center of the bitmap, so the vehicle icon sits centered on its
			// position whatever its angle.
			marker.setAnchor(0.5f, 0.5f);
			mVehicles.put(vehicle.getId(), marker);
        }
        
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnMainMapListener) {
			mListener = (OnMainMapListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Clicks are ignored while no listener activity is attached, including the center-position
		// button.
		if (mListener == null) return;
		
		switch (v.getId()) {
		case R.id.bBeginSearch:
			mListener.onBeginSearchClick(this);
			break;
		case R.id.bSlidingMenu:
			mListener.onSlideMenuClick(this);
			break;
		case R.id.bCenterPosition:
			centerMyPosition();
			break;
		case R.id.lNearMe:
			onNearMeClicked();
			break;
		}
		
	}
	
	public void setItemSelected(Stop stop){
		if (stop != null) {
			// Zoom 15 is used when centering on a selected stop; a null stop leaves the camera
			// unchanged.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Util.convert(stop.getGeoPoint()), 15));
		}
	}
	

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.OnMarkerClickListener#onMarkerClick(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Stop stop = mMarkerMap.get(marker);
		if (stop != null) {
		    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.FOUND_IN_MAIN_MAP);
			if (mListener != null) {
				mListener.onMapItemSelectedClick(this, stop);
			}
			// Returning true marks a stop click as handled, so the map does not apply its default
			// marker behavior. Clicks on other markers, such as vehicles, return false.
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		
		if (location == null) {
			mNearMeButton.setVisibility(View.GONE);
		} else {
			mNearMeButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.branero.metro.app.fragments.base.BaseMapFragment#onMapLoaded()
	 */
	@Override
	public void onMapLoaded() {
		// The view centers on the user only once the map has loaded and a location is already
		// known.
		if (mLocation != null) {
			centerMyPosition();
		}
	}

	public void notifyItemChanged(Stop stop) {
		Marker marker = mItemMap.get(stop);
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getPin(stop.getLines(), BookmarkManager.getInstance().isBookmarked(stop.getId()))));
		
	}
	
	public void onNearMeClicked(){
		if (mLocation == null) {
			Toast.makeText(getActivity(), R.string.noLocation, Toast.LENGTH_SHORT).show();
			return;
		}
		// The location is read into a local once, so the near-stop search and the adapter use the
		// same point.
		LatLng location = mLocation;
		List<Stop> stops = Util.getNearStops(N_TOP_NEAR_STOPS, CoreProvider.getInstance().getStops(), location);
		final NearStopsAdapter adapter = new NearStopsAdapter(getActivity(), stops, location);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.onMapItemSelectedClick(MainMapFragment.this, (Stop) adapter.getItem(which));
				}
				UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.NEAR_ME_SELECTED);
			}
		});
		builder.show();
	}
	
	

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.OnCameraChangeListener#onCameraChange(com.google.android.gms.maps.model.CameraPosition)
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
		// Only a change in the integer part of the zoom triggers a rebuild. Panning, rotating or
		// fractional zooming keeps the current offsets.
		if (((int)cameraPosition.zoom) != mCurrentZoom) {
			mCurrentZoom = (int) cameraPosition.zoom;
			
			String [] colors = new String [] {"#FF00FF" ,"#FFFF00"}; 
			
			for (ParallelPath pathKey : mParalelPaths.keySet()) {
			    
			    List<Polyline> polylines = mParalelPaths.get(pathKey).second;
			    for (int j=0;j<polylines.size(); j++) {
			        PolylineOptions line = new PolylineOptions();
                    line.addAll(pathKey.getParallel(mCurrentZoom,LINE_MULTIPLIERS[j] * LINE_WIDTH));
                    line.color(Color.parseColor(mParalelPaths.get(pathKey).first.get(j)));
                    // The old polyline is removed from the map before its slot is replaced.
                    // Otherwise the stale offset line would stay drawn under the new one.
                    polylines.get(j).remove();
                    polylines.set(j, mMap.addPolyline(line));
			    }
			}
		}
		
	}

	
	
	
	
	
	public interface OnMainMapListener {

		public void onSlideMenuClick(MainMapFragment fragment);
		public void onBeginSearchClick(MainMapFragment fragment);
		public void onMapItemSelectedClick(MainMapFragment fragment, Stop stop);
	}



    private Map<Integer, Marker> mVehicles = new HashMap<Integer, Marker>();

	/**
	 * This is synchronized so overlapping calls do not edit mVehicles and the markers at the same
	 * time. It returns early while the map is not ready.
	 */
	public synchronized void update() {
        if (mMap == null) return;
        
        double bearing = mMap.getCameraPosition().bearing;
        Log.d(DEBUG_TAG, "Bearing " + bearing);
        
        int now = TimeFormat.dateToInt(new Date());
        // This is a copy of all vehicle ids that have markers. Ids still running are taken out
        // during the loop, so whatever is left afterwards belongs to vehicles no longer running.
        Set<Integer> visibleVehicles = new HashSet<Integer>(mVehicles.keySet());
        for (Vehicle vehicle : CoreProvider.getInstance().getVehiclesRunningNow()) {
            
            VehiclePosition position = vehicle.getPositionInTime(now);
            if (mVehicles.containsKey(vehicle.getId())) {
                
                if (!visibleVehicles.remove(vehicle.getId())) {
                    Log.d(DEBUG_TAG, "NOT REMOVED!!");
                }
                
                Marker vehicleMarker = mVehicles.get(vehicle.getId());
                vehicleMarker.setPosition(Util.convert(position.getGeoPoint()));
                // The map bearing is subtracted so the icon keeps pointing the right way on a
                // rotated map. For example, an angle of 90 with a bearing of 30 draws the icon at
                // 60.
                vehicleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getVehicleBitmap(null, position.getAngle() - bearing)));
                vehicleMarker.setAnchor(0.5f, 0.5f);
            } else {

                Marker marker = mMap.addMarker(new MarkerOptions()
        				.position(Util.convert(position.getGeoPoint()))
        				.draggable(false));
        		marker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getVehicleBitmap(null, position.getAngle() - bearing)));
        		marker.setAnchor(0.5f, 0.5f);
        		mVehicles.put(vehicle.getId(), marker);
            }
        }
        
        // Vehicles no longer running get their markers removed
        for (Integer vehicleId : visibleVehicles) {
            mVehicles.get(vehicleId).remove();
            mVehicles.remove(vehicleId);
        }
        
    }
	
	
}
