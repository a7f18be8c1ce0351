/*
 * Shows every stop as a pin on a map drawn over the lines' paths, lets the user pick a stop by
 * tapping its pin, and reports the pick to the host activity when it is accepted. The map part
 * starts hidden: showMap slides in the top bar and reveals the map, while hideMap hides both bars
 * and the map and clears the selection. Once the map is ready, markers and stops are linked both
 * ways in two hash maps, so a tap resolves to its stop and notifyItemChanged can redraw a stop's
 * pin. Selecting a stop moves the camera, fills the title and the line labels, and slides in the
 * bottom bar; cancelling slides the bar out.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.fragments.base.BaseMapFragment;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.PinFactory;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Line;
import com.branero.metro.interfaces.Stop;
import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metroapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindInMapFragment extends BaseMapFragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener, LocationListener, GoogleMap.OnMapLoadedCallback {

    /**
     * Implemented by the host activity to receive the chosen stop; the stop is null when accept is
     * pressed with nothing selected.
     */
    public static interface OnFindMapFragmentListener {
        public void onItemSelected(FindInMapFragment fragment, Stop stop);
    }

    /**
     * Both maps are filled together in onMapReady: marker to stop for taps, and stop to marker for
     * refreshing pins.
     */
    private HashMap<Marker, Stop> mMarkerMap = new HashMap<>();
    private HashMap<Stop, Marker> mItemMap = new HashMap<>();
    /**
     * Starts true so that the bars and the map container are hidden when the view is first built;
     * onCreateView applies the current value again when the view is rebuilt.
     */
    private boolean mMapHidden = true;
    /**
     * Box around the positions of all stops, built in onMapReady.
     */
    private LatLngBounds mBounds;
    private OnFindMapFragmentListener mListener;

    private List<TextView> categoriesViews;
    /**
     * Label views for up to five of the selected stop's lines, in this order; a stop's lines after
     * the fifth are not shown.
     */
    private int[] categoriesIds = new int[]{R.id.vCategory1,R.id.vCategory2,R.id.vCategory3,R.id.vCategory4,R.id.vCategory5};

    private View mMapContainer;
    private View mTopBar;
    private View mBottomBar;

    private Stop mSelectedItem;
    private TextView mItemTitle;

    @Override
    protected int getLayoutId() {
        return R.layout.find_in_map_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container ,savedInstanceState);
        mTopBar = v.findViewById(R.id.lTop);
        mBottomBar = v.findViewById(R.id.lBottom);
        mMapContainer = v.findViewById(R.id.vMapContainer);
        mItemTitle = (TextView) v.findViewById(R.id.tTitle);

        // Visibility is restored from mMapHidden, so a rebuilt view matches whether the map was
        // showing.
        mTopBar.setVisibility(mMapHidden ? View.INVISIBLE : View.VISIBLE);
        mBottomBar.setVisibility(mMapHidden ? View.INVISIBLE : View.VISIBLE);
        mMapContainer.setVisibility(!mMapHidden ? View.VISIBLE : View.INVISIBLE);


        v.findViewById(R.id.bAccept).setOnClickListener(this);
        v.findViewById(R.id.bCancel).setOnClickListener(this);
        v.findViewById(R.id.bBack).setOnClickListener(this);

        categoriesViews = new ArrayList<>();
        for(int id : categoriesIds){
            categoriesViews.add((TextView) v.findViewById(id));
        }

        return v;
    }

    @Override
    public void onMapReady(GoogleMap map){
        super.onMapReady(map);
        map.setOnMarkerClickListener(this);
        // Each stop gets one marker, with an icon based on its lines and bookmark state, and its
        // position is added to the bounds.
        List<Stop> stops = CoreProvider.getInstance().getStops();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Stop item : stops){
            Marker m = map.addMarker(new MarkerOptions().position(Util.convert(item.getGeoPoint())).draggable(false));
            m.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getPin(item.getLines(), BookmarkManager.getInstance().isBookmarked(item.getId()))));
            mMarkerMap.put(m, item);
            mItemMap.put(item, m);
            builder.include(Util.convert(item.getGeoPoint()));
        }

        List<Line> lines = CoreProvider.getInstance().getLines();
        for(Line line : lines){
            // A line can have several drawn paths, and each becomes its own polyline in the line's
            // color.
            List<List<GeoPoint>> paths = line.getDrawingPaths();
            for(List<GeoPoint> points : paths){
                PolylineOptions options = new PolylineOptions();
                List<LatLng> coords = new ArrayList<>();
                for(GeoPoint point : points) {
                    coords.add(Util.convert(point));
                }
                options.addAll(coords);
                options.color(Color.parseColor(line.getHtmlColor()));
                map.addPolyline(options);
            }
        }

        // LatLngBounds.Builder.build throws when no point was included, so this needs at least one
        // stop.
        mBounds = builder.build();

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional; an activity that does not implement the interface gets no
        // callbacks.
        if (activity instanceof OnFindMapFragmentListener) {
            mListener = (OnFindMapFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAccept:
                // The search event is logged only when a stop is selected, but the listener is
                // called either way.
                if (mSelectedItem !=null) {
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.FOUND_IN_FIND_IN_MAP);
                }
                if (mListener != null) {
                    mListener.onItemSelected(this, mSelectedItem);
                }
                return;
            case R.id.bCancel:
                // Clearing the selection also slides the bottom bar out.
                setItemSelected(null);
                break;
            case R.id.bBack:
                hideMap();
                break;
            default:
                break;
        }


    }


    public void setItemSelected(Stop item) {
        mSelectedItem = item;

        if (mSelectedItem != null) {
            // Centres the camera on the stop at zoom level 15.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Util.convert(mSelectedItem.getGeoPoint()),15));
            int i = 0;
            for(TextView tv : categoriesViews){
                // i advances only when a label is filled, so for a stop with two lines the first
                // two labels show them and the other three are set to GONE.
                if(mSelectedItem.getLines().size()>i){
                    tv.setVisibility(View.VISIBLE);
                    Line line = mSelectedItem.getLines().get(i++);
                    // The label's background has to be a GradientDrawable, because its fill color
                    // is set to the line's color.
                    tv.setText(line.getTitle());

                    ((GradientDrawable)tv.getBackground()).setColor(Color.parseColor(line.getHtmlColor()));

                } else {
                    tv.setVisibility(View.GONE);
                }
            }
            mItemTitle.setText(mSelectedItem.getName());
            // The slide-in runs only if the bar is not already shown, so picking another stop
            // updates the text without replaying the animation.
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.setVisibility(View.VISIBLE);
                // Starts one bar height below its place and moves up over 500 ms.
                TranslateAnimation show = new TranslateAnimation(0,0, getResources().getDimension(R.dimen.fim_bottombar),0);
                show.setDuration(500);
                show.setFillBefore(true);
                mBottomBar.startAnimation(show);
            }
        } else {
            // Runs even when the bar is already hidden; the bar becomes INVISIBLE only when the
            // slide-down ends.
            TranslateAnimation hide = new TranslateAnimation(0,0, 0,getResources().getDimension(R.dimen.fim_bottombar));
            hide.setDuration(500);
            hide.setFillBefore(true);
            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomBar.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomBar.startAnimation(hide);
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        Stop item = mMarkerMap.get(marker);
        if(item!=null){
            setItemSelected(item);
            // Returning true consumes the tap, so the map's default marker behaviour is skipped;
            // taps on unknown markers return false.
            return true;
        }

        return false;
    }

    public void notifyItemChanged(Stop item) {
        // Rebuilds the pin from the current bookmark state; onMapReady must have added a marker
        // for this stop.
        mItemMap.get(item).setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getPin(item.getLines(), BookmarkManager.getInstance().isBookmarked(item.getId()))));
    }


    public void showMap(){
        mMapHidden = false;
        // The top bar slides down from one bar height above its place; the bottom bar appears only
        // once a stop is selected.
        final TranslateAnimation show = new TranslateAnimation(0,0, -getResources().getDimension(R.dimen.fim_topbar),0);
        show.setDuration(500);
        show.setFillBefore(true);
        mTopBar.setVisibility(View.VISIBLE);
        mMapContainer.setVisibility(View.VISIBLE);
        mTopBar.startAnimation(show);

    }

    public void hideMap(){
        mMapHidden = true;
        // Clears the selection directly, without the slide-out animation that
        // setItemSelected(null) plays.
        mSelectedItem = null;
        mBottomBar.setVisibility(View.INVISIBLE);
        mTopBar.setVisibility(View.INVISIBLE);
        mMapContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * True while the map is shown.
     */
    public boolean isFinding(){
        return !mMapHidden;
    }

    public Object getItemSelected(){
        return mSelectedItem;
    }


}
