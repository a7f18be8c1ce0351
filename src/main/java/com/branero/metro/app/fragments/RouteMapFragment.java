/*
 * Shows a computed transit route on a Google map, with a header naming origin and destination, a
 * popup menu of route actions, and a live direction banner with moving vehicle markers. setResult
 * stores the route and, once the map exists, draws each step's line, the traversed link paths and
 * station pins, and records the camera bounds. onMapReady replays setResult when the route arrived
 * before the map, and onMapLoaded fits the camera to the stored bounds. setProgress updates the
 * banner and keeps one vehicle marker per step index, creating it on first sight and moving it
 * afterwards. Close clicks go to the hosting activity when it implements the listener interface.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.fragments.base.BaseMapFragment;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.PinFactory;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Link;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.interfaces.StepProgress;
import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metroapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteMapFragment extends BaseMapFragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener, LocationListener, GoogleMap.OnMapLoadedCallback, PopupMenu.OnMenuItemClickListener {

	/**
	 * Set only when the attached activity implements the interface and cleared on detach, so a
	 * close click at any other time does nothing.
	 */
	private OnResultMapFragmentListener mListener;

    private PopupMenu mPopupMenu;

    private TextView mDescriptionText;
	private View mIndicationLayout;
	private TextView mIndicationText;
	private ImageView mIndicationImage;

	/**
	 * Kept even when the map is not ready yet, so onMapReady can draw it later and the menu
	 * actions can read it.
	 */
	private Route mResult;
	/**
	 * Built in setResult from the link points only, and read by onMapLoaded to fit the camera.
	 */
	private LatLngBounds mBounds;

	/**
	 * Vehicle markers keyed by the step's index in the progress list, so repeated progress updates
	 * move the existing markers instead of adding new ones.
	 */
	private Map<Integer,Marker> mVehicles = new HashMap<>();

	private Button mBookmarkButton;

	public interface OnResultMapFragmentListener{
		void onCloseClick(RouteMapFragment fragment);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View layout = super.onCreateView(inflater, container, savedInstanceState);


        View popupContent = getActivity().getLayoutInflater().inflate(R.layout.route_menu, null);

        // The menu is anchored to the bMore button, and onClick shows it when that button is
        // pressed.
        mPopupMenu = new PopupMenu(getContext(),layout.findViewById(R.id.bMore));
        mPopupMenu.inflate(R.menu.route);
        mPopupMenu.setOnMenuItemClickListener(this);

        popupContent.findViewById(R.id.bNavigateToOrigin).setOnClickListener(this);
        mBookmarkButton = (Button) popupContent.findViewById(R.id.bBookmark);
        mBookmarkButton.setOnClickListener(this);
        popupContent.findViewById(R.id.bReport).setOnClickListener(this);
        popupContent.findViewById(R.id.bTravels).setOnClickListener(this);

        mDescriptionText = (TextView)layout.findViewById(R.id.tDesc);

        mIndicationLayout = layout.findViewById(R.id.lIndication);
        mIndicationText = (TextView)layout.findViewById(R.id.tIndication);
        mIndicationImage = (ImageView)layout.findViewById(R.id.iIndication);

        layout.findViewById(R.id.bClose).setOnClickListener(this);
        layout.findViewById(R.id.bMore).setOnClickListener(this);

        return layout;
    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
        if (mResult != null) {
            setResult(mResult);
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity  instanceof OnResultMapFragmentListener){
			mListener = (OnResultMapFragmentListener)activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menuBookmark:
                // Bookmarks are keyed by the route's start and end station ids. The item toggles
                // that pair and updates the item's label to match the new state.
                if (!BookmarkManager.getInstance().isBookmarked(mResult.getStart().getId(), mResult.getEnd().getId())) {
                    UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.BOOKMARKED_ROUTE);
                    BookmarkManager.getInstance().addBookmark(mResult.getStart().getId(), mResult.getEnd().getId());
                    item.setTitle(getResources().getString(R.string.removeFromBookmarks));
                } else {
                    BookmarkManager.getInstance().removeBookmark(mResult.getStart().getId(), mResult.getEnd().getId());
                    item.setTitle(getResources().getString(R.string.addToBookmarks));
                }
                return true;
            case R.id.menuNavigateToOrigin: {
                GeoPoint pos = mResult.getStart().getGeoPoint();
                // Uses the standard geo URI form with a 0,0 centre and a query of lat,lon followed
                // by the station name in brackets, which map apps show as a labelled pin at the
                // origin.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + pos.getLat() + "," + pos.getLon() + "(" + mResult.getStart().getName() + ")")));
                return true;
            }
            case R.id.menuReport:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "reports@mail.example", null));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.sendEmail)));
				return true;
			case R.id.menuTravels:
            {
                List<Card> cards = CardManager.getInstance().getCardsOfTariff(mResult.getTariff().getName(), 1);
                // An empty card list gets a plain alert, and otherwise the matching cards are
                // shown in a paged dialog.
                if (cards.size() == 0) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.noYouDontHave).setPositiveButton(R.string.ok, null).show();
                } else {
                    new CardsPagerDialog(cards).show(getActivity().getSupportFragmentManager(), "dialog");
                }

                return true;
            }
        }
        return false;
    }

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.bClose:
            if (mListener != null) {
                mListener.onCloseClick(this);
            }
            break;
        case R.id.bMore:
            mPopupMenu.show();
            break;
        }
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true marks the click as handled, so the map skips its default behaviour of
		// opening an info window and moving the camera to the marker.
		return true;
	}

	@Override
	public void onMapLoaded() {
		fitToBounds(mBounds);
	}

	public void setResult(Route result) {
		mResult = result;

		// Clearing the route also hides the direction banner, through setProgress's null branch.
		if(mResult == null){
			setProgress(null);
			return;
		}

		// The route stays stored even when the map is not ready, and onMapReady calls this method
		// again once it is.
		if(mMap == null) return;

        String sFrom = getResources().getString(R.string.from)+" ";
        String sTo = getResources().getString(R.string.to)+" ";
        String fullText = sFrom + mResult.getStart().getName() + "\n" + sTo + mResult.getEnd().getName();
        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        // Span offsets follow the layout of fullText. For example, if sFrom is "From " (5 chars)
        // and the start name is "Sol" (3 chars), the grey prefix covers 0 to 5, the enlarged name
        // covers 5 to 8, and the grey sTo prefix starts at 8.
        builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(com.branero.aboutus.R.color.whiteSemiTransp)), 0, sFrom.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(com.branero.aboutus.R.color.whiteSemiTransp)), sFrom.length() + mResult.getStart().getName().length(), sFrom.length() + mResult.getStart().getName().length() + sTo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.2f), sFrom.length(), sFrom.length() + mResult.getStart().getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.2f), sFrom.length() + mResult.getStart().getName().length() + sTo.length(), fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mDescriptionText.setText(builder);

		// The first step's start station gets its own pin here. Each step's end pin is added in
		// the loop, so every station along the route gets exactly one pin.
		mMap.addMarker(new MarkerOptions().position(Util.convert(mResult.getSteps().get(0).getStart().getGeoPoint())).draggable(false)).setIcon(
				BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getPin(mResult.getSteps().get(0).getStart().getLines(), false)));

		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

		for(RouteStep step: mResult.getSteps()){

			// Every drawing path of the step's whole line is drawn at alpha 90 of 255, about 35
			// percent opacity, as context for the part of the line that is actually travelled.
			for(List<GeoPoint> path : step.getLine().getDrawingPaths()){

				PolylineOptions line = new PolylineOptions();
				List<LatLng> points = new ArrayList<>();
				for(GeoPoint coord : path){
					points.add(Util.convert(coord));
				}
				line.addAll(points);
				int color = Color.parseColor(step.getLine().getHtmlColor());
				line.color(Color.argb(90, Color.red(color), Color.green(color), Color.blue(color)));

				mMap.addPolyline(line);
			}

			// The links actually travelled in this step are joined into one polyline in the line's
			// full opaque colour.
			PolylineOptions line = new PolylineOptions();
			List<LatLng> points = new ArrayList<>();
			for(Link link : step.getLinks()){
				for(GeoPoint coord : link.getPath()){
					points.add(Util.convert(coord));
					// Only link points feed the bounds. If no step has any link points, build()
					// throws IllegalStateException.
					boundsBuilder.include(Util.convert(coord));
				}
			}
			line.addAll(points);
			line.color(Color.parseColor(step.getLine().getHtmlColor()));

			mMap.addPolyline(line);

			mMap.addMarker(new MarkerOptions().position(Util.convert(step.getEnd().getGeoPoint())).draggable(false)).setIcon(
					BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getPin(step.getEnd().getLines(), false)));

			// The label depends only on the route's endpoints, so it comes out the same on every
			// pass of the loop. It keeps the menu item in step with the toggle in onMenuItemClick.
			boolean isBookMarked = BookmarkManager.getInstance().isBookmarked(mResult.getStart().getId(), mResult.getEnd().getId());

			if (isBookMarked) {
				mPopupMenu.getMenu().findItem(R.id.menuBookmark).setTitle(getResources().getString(R.string.removeFromBookmarks));
			} else {
				mPopupMenu.getMenu().findItem(R.id.menuBookmark).setTitle(getResources().getString(R.string.addToBookmarks));
			}
		}

		mBounds = boundsBuilder.build();
	}

	public void setProgress(RouteProgress progress) {
		// Without a route there is no direction to show, as with no progress.
		if(progress == null || mResult == null){
			mIndicationLayout.setVisibility(View.GONE);
			return;
		}

		Resources res = getActivity().getResources();

		mIndicationLayout.setVisibility(View.VISIBLE);

		mIndicationImage.setImageDrawable(res.getDrawable(Util.getDirectionImageId(mResult, progress,res)));
		mIndicationText.setText(Util.formatResultDirection(mResult, progress,res, Util.MessageType.ONE_SENTENCE,false));


        // Index i here lines up with the keys in mVehicles, so the position of each step in the
        // progress list has to stay stable between updates.
        for (int i = 0; i < progress.getStepsProgress().size(); i++){
			StepProgress stepProgress = progress.getStepsProgress().get(i);

			if(mVehicles.containsKey(i)){

				Marker marker = mVehicles.get(i);
				marker.setPosition(Util.convert(stepProgress.getVehiclePosition()));
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getVehicleBitmap(null, stepProgress.getVehicleAngle())));
				// Centring the anchor makes the rotated vehicle bitmap sit on its position instead
				// of hanging from the bottom centre like a pin.
				marker.setAnchor(0.5f,0.5f);
			}
			else{
				Marker marker = mMap.addMarker(new MarkerOptions().position(Util.convert(stepProgress.getVehiclePosition())).draggable(false));
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(PinFactory.getInstance().getVehicleBitmap(null, stepProgress.getVehicleAngle())));
				marker.setAnchor(0.5f,0.5f);
				mVehicles.put(i,marker);
			}

		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.route_map_fragment;
	}

}
