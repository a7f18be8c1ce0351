/*
 * Builds polylines offset sideways from a fixed path of at least two points by a distance scaled
 * for the map zoom. The constructor stores, for each vertex, an angle normal to the path: end
 * vertices use their single segment's normal, inner vertices the middle of the two neighbouring
 * normals. getParallel moves every vertex that distance in meters along its angle and caches the
 * result by distance, returning the same list on later calls.
 */
package com.branero.metro.app.util;

import com.google.android.gms.maps.model.LatLng;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParallelPath {
	private List<LatLng> mPath;
	private Map<Integer, Double> mAngles = new HashMap<Integer, Double>();
	private Map<Integer, List<LatLng>> mCache = new HashMap<Integer, List<LatLng>>();

	/**
	 * Scale per zoom level from 1 to 19, roughly doubling at each step out; getParallel clamps the
	 * zoom to this range so the lookup always finds a value.
	 */
	private final Map<Integer, Double> zoomScales = new HashMap<Integer, Double>();

	public ParallelPath(List<LatLng> path){
		if(path == null)
			throw new InvalidParameterException("Path is null");
		if(path.size()<2)
			throw new InvalidParameterException("Path must be at least 2 points to calculate parallel");
		zoomScales.put(19, 0.19);
		zoomScales.put(18, 0.37);
		zoomScales.put(17, 0.74);
		zoomScales.put(16, 1.48);
		zoomScales.put(15, 3.0);
		zoomScales.put(14, 6d);
		zoomScales.put(13, 12d);
		zoomScales.put(12, 24d);
		zoomScales.put(11, 48d);
		zoomScales.put(10, 95d);
		zoomScales.put(9, 190d);
		zoomScales.put(8, 378d);
		zoomScales.put(7, 752d);
		zoomScales.put(6, 1485d);
		zoomScales.put(5, 2909d);
		zoomScales.put(4, 5540d);
		zoomScales.put(3, 10064d);
		zoomScales.put(2, 16355d);
		zoomScales.put(1, 21282d);


		mPath = path;

		for(int pos=0; pos<path.size(); pos++){
			LatLng p0 = pos>0 ? path.get(pos-1) : null;
			LatLng p1 = path.get(pos);
			LatLng p2 = pos+1<path.size() ? path.get(pos+1) : null;

			mAngles.put(pos, calculateAngle(p0, p1, p2));
		}
	}

	private double calculateAngle(LatLng prev, LatLng current, LatLng next){
		if(prev == null && next == null)
			throw new InvalidParameterException("prev and next are null");

		if(prev == null){
			return calculateNormal(current, next);
		} else if(next == null){
			return calculateNormal(prev, current);
		} else {
			double prevNormal = calculateNormal(prev, current);
			double nextNormal = calculateNormal(current, next);
			return midelAngle(prevNormal, nextNormal);
		}
	}

	public static double midelAngle(double prevNormal, double nextNormal) {
		if(prevNormal>360 || prevNormal<0)
			throw new InvalidParameterException("Prev normal not valid "+prevNormal);

		if(nextNormal>360 || nextNormal<0)
			throw new InvalidParameterException("Next normal not valid "+nextNormal);

		// Manejamos los valores de angulo con decimales entre 0 y 360
		// This is half the gap from prevNormal to nextNormal, taken on the short side of the
		// circle, so in [-90, 90). For example, 10 and 350 give -10, and 182.78 and 177.22 give -2.78.
		double halfGap = ((nextNormal - prevNormal + 540) % 360 - 180)/2d;

		// The middle is prevNormal moved by the half gap, wrapped to [0, 360).
		return (prevNormal + halfGap + 360) % 360;
	}

	public static double calculateNormal(LatLng prev, LatLng next){
		if(prev == null)
			throw new InvalidParameterException("start is null");
		if(next == null)
			throw new InvalidParameterException("end is null");
		// The anticlockwise bearing minus 90 points to the right of travel, e.g. heading east
		// gives 270 - 90 = 180, which is south.
		double normal = angleFromCoordinate(prev.latitude, prev.longitude, next.latitude, next.longitude)-90;

		// Maps results in (-90, 0] up by 360, so the normal lies in (0, 360]; due north travel
		// gives -90, which becomes 270, i.e. east.
		if(normal > 0)
			return normal;
		else 
			return 360+normal;
	}

	public static double angleFromCoordinate(double lat1, double long1, double lat2, 
			double long2) {

		double dLon = Math.toRadians(long2 - long1);
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		double brng = Math.atan2(y, x);

		brng = Math.toDegrees(brng);
		// Turns the clockwise bearing from atan2, in (-180, 180], into an anticlockwise angle in
		// (0, 360]; east gives 270, and north gives 360 rather than 0.
		brng = 360-((brng + 360) % 360);

		return brng;
	}

	public synchronized List<LatLng> getParallel(int mapZoom, int paralelDistance){
		// Limit values to calculate
		if(mapZoom>19) 
			mapZoom = 19;
		else if(mapZoom<1) 
			mapZoom = 1;

		// Truncates to whole meters, e.g. zoom 15 and distance 5 give 3.0 * 5 = 15, while zoom 19
		// and distance 2 give 0.38, which becomes 0 and yields a copy of the path.
		int realDistance = (int) (zoomScales.get(mapZoom) * paralelDistance);

		List<LatLng> parallel = mCache.get(realDistance);
		if(parallel != null)
			return parallel;

		parallel = new ArrayList<LatLng>();
		// The list is cached before it is filled; because the method is synchronized, no other
		// caller sees it half built.
		mCache.put(realDistance, parallel);

		for(int pos=0; pos<mPath.size(); pos++){
			parallel.add(displace(mPath.get(pos), mAngles.get(pos),realDistance));
		}

		return parallel;
	}

	private LatLng displace(LatLng center, double displaceAngle, int displaceDistance) {

		double R = 6378137;

		// Distance over the equatorial radius gives the angular offset in radians.
		double d = displaceDistance/R;

		// The angle is counted anticlockwise from north, as angleFromCoordinate gives it.
		double newLat = center.latitude + (d * Math.cos(Math.toRadians(displaceAngle)) * 180/Math.PI);

		// Longitude degrees shrink with latitude, so the offset is divided by cos(latitude); this
		// flat approximation holds for small distances.
		double dLon = -d * Math.sin(Math.toRadians(displaceAngle)) / Math.cos(center.latitude * Math.PI/180);
		double newLon = center.longitude + (dLon * 180/Math.PI);

		return new LatLng(newLat, newLon);
	}



}
