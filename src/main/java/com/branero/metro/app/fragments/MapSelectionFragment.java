/*
 * Shows a panel for one selected transit stop: its name, bookmark state and up to five line
 * badges, with buttons for directions, bookmarking, sharing and opening an external map app.
 * setItemSelected drives the panel: it animates the container when a stop first appears or when
 * the selection is cleared, then fills the text, star and badges. Tapping or dragging the stop
 * header switches an expanded details state, which animates both the container and the indications
 * button and swaps their backgrounds and colours once that animation ends. Directions and bookmark
 * actions go to the host activity through OnMapSelectionFragmentListener, set in onAttach, and the
 * selected stop's id is kept across recreation in the saved state bundle.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.ViewDragger;
import com.branero.metro.interfaces.Line;
import com.branero.metro.interfaces.Stop;
import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metroapp.R;

import java.util.ArrayList;
import java.util.List;

public class MapSelectionFragment extends Fragment implements View.OnClickListener, ViewDragger.OnViewDraggerListener {

    /**
     * Bundle key for the selected stop's id; it is written only while a stop is selected.
     */
    private static final String MAP_ITEM = "MapItem";

    private TextView mTitleView, mIndicationsText;
    private TextView mTextSaveUnsave;
    private ImageView mBookmarkImage;
    private View mIndicationsView;
    private View mMainContainer;
    private View mItemSelectedView;


    private OnMapSelectionFragmentListener mListener;
    private Stop mItemSelected;
    /**
     * Set by header taps, drag ends and collapse(). It is not saved in the bundle, so a recreated
     * fragment starts collapsed even if a stop is restored.
     */
    private boolean mDetailsExpanded = false;


    /**
     * Filled in onCreateView in the order of categoriesIds, so badge n shows the stop's n-th line.
     */
    private List<TextView> categoriesViews;
    /**
     * Padding in pixels that is reapplied after each background swap, because a new background
     * drawable can replace a view's padding.
     */
    private int mdpPadding;
    private int[] categoriesIds = {
            R.id.vCategory1,
            R.id.vCategory2,
            R.id.vCategory3,
            R.id.vCategory4,
            R.id.vCategory5
    };

    public MapSelectionFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_selection_fragment, container, false);
        Stop restoredItem = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(MAP_ITEM)) {
            // The key is absent when no stop was selected at save time. The stop is shown through
            // setItemSelected once the views below are found.
            int itemSelectedId = savedInstanceState.getInt(MAP_ITEM);
            restoredItem = CoreProvider.getInstance().getStopById(itemSelectedId);
        }

        // Converts 12dp to pixels for the current screen; at a density of 2.0 this gives 24.
        mdpPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());
        mItemSelectedView = view.findViewById(R.id.bItem);
        mMainContainer = view.findViewById(R.id.vMainContainer);
        mIndicationsView = view.findViewById(R.id.bIndications);
        mIndicationsView.setOnClickListener(this);

        mIndicationsText = (TextView) view.findViewById(R.id.bRoute);
        mIndicationsText.setOnClickListener(this);

        mTextSaveUnsave = (TextView) view.findViewById(R.id.tSaveUnsave);
        mBookmarkImage = (ImageView) view.findViewById(R.id.iBookmark);

        categoriesViews = new ArrayList<>();
        for (int id: categoriesIds) {
            categoriesViews.add((TextView)view.findViewById(id));
        }

        mTitleView = (TextView) view.findViewById(R.id.tTitle);

        mItemSelectedView.setOnClickListener(this);
        view.findViewById(R.id.bBookmark).setOnClickListener(this);
        view.findViewById(R.id.bShare).setOnClickListener(this);
        view.findViewById(R.id.bGoTo).setOnClickListener(this);

        // The touch listener goes on the header view, which also has the click listener, so both
        // taps and drags on the header reach this fragment, through onClick and the
        // OnViewDraggerListener callbacks.
        ViewDragger viewDragger = new ViewDragger(mMainContainer,0, (int) (getResources().getDimension(R.dimen.msm_total_height_negative) + getResources().getDimension(R.dimen.msm_expanded_1row)),getResources().getDimension(R.dimen.clickDelta));
        viewDragger.setOnViewDraggerListener(this);
        mItemSelectedView.setOnTouchListener(viewDragger);

        // Must come after the views are found because setItemSelected writes to them;
        // mItemSelected is still null here, so it also plays the show animation.
        if (restoredItem != null) setItemSelected(restoredItem);
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves mListener null, and the directions
        // and bookmark taps then do nothing.
        if (activity instanceof OnMapSelectionFragmentListener) {
            mListener = (OnMapSelectionFragmentListener) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a selected stop is saved; restoring without one leaves nothing selected.
        if(mItemSelected!=null) outState.putInt(MAP_ITEM, mItemSelected.getId());
    }



    /**
     * Only a change between "nothing" and "a stop" animates the panel: null to A calls viewShow, A
     * to B just refreshes the content, and B to null calls viewHide and leaves B's text on screen.
     * This must not run before onCreateView, since the views it writes are only found there.
     */
    public void setItemSelected(Stop stop){
        if(stop!=null && mItemSelected==null) viewShow();
        else if(stop==null && mItemSelected!=null) viewHide();
        mItemSelected = stop;
        if(stop!=null){
            mTitleView.setText(stop.getName());
            boolean isBookmarked = BookmarkManager.getInstance().isBookmarked(stop.getId());
            mTextSaveUnsave.setText(getResources().getString(isBookmarked?R.string.saved_caps:R.string.unsaved_caps));
            mBookmarkImage.setImageDrawable(getResources().getDrawable(isBookmarked?R.drawable.ic_star:R.drawable.ic_star_disabled));
            // With two lines on the stop, badges 1 and 2 are shown and 3 to 5 are hidden; lines
            // past the fifth are never shown.
            int i = 0;
            for(TextView view : categoriesViews){
                if(stop.getLines().size()>i){
                    view.setVisibility(View.VISIBLE);
                    Line line = stop.getLines().get(i);
                    view.setText(line.getTitle());
                    GradientDrawable viewDrawable = (GradientDrawable) view.getBackground();
                    // Color.parseColor takes strings such as "#RRGGBB" and throws
                    // IllegalArgumentException for a colour it cannot parse.
                    viewDrawable.setColor(Color.parseColor(line.getHtmlColor()));
                }else{
                    view.setVisibility(View.GONE);
                }
                i++;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The route text and the indications button report the same action; mItemSelected is
            // passed as it is, so it is null if no stop is selected.
            case R.id.bRoute:
            case R.id.bIndications:{
                if(mListener != null) mListener.onIndicationsClick(this,mItemSelected);
                break;
            }

            // The header tap switches the state each time; dragging sets it directly through
            // onViewDraggedUp and onViewDraggedDown.
            case R.id.bItem:{
                mDetailsExpanded = !mDetailsExpanded;
                if (mDetailsExpanded) {
                    viewDetails();
                }else{
                    hideDetails();
                }
                break;
            }

            case R.id.bBookmark:{
                // The fragment only updates the label and star here; changing the stored bookmark
                // is left to the listener, and BookmarkManager is read on each tap to pick the
                // branch, so the next tap depends on the listener having updated it.
                if(mItemSelected==null || mListener==null) break;
                if(!BookmarkManager.getInstance().isBookmarked(mItemSelected.getId())){
                    mTextSaveUnsave.setText(getResources().getString(R.string.saved_caps));
                    mListener.onItemBookmarked(this,mItemSelected);
                    mBookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                }else{
                    mListener.onItemUnbookmarked(this, mItemSelected);
                    mTextSaveUnsave.setText(getResources().getString(R.string.unsaved_caps));
                    mBookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_disabled));
                }
                break;
            }


            case R.id.bShare:{
                UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.SHARE_STOP);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, mItemSelected.getName());
                GeoPoint geoPoint = mItemSelected.getGeoPoint();
                // The link puts the stop's latitude and longitude, joined by a comma, in the daddr
                // (destination) parameter.
                String locationUri = "http://maps.google.com/maps?daddr="+geoPoint.getLat()+","+geoPoint.getLon();
                share.putExtra(Intent.EXTRA_TEXT,locationUri);
                startActivity(Intent.createChooser(share, "Share link!"));
                break;
            }

            case R.id.bGoTo:{
                UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.NAVIGATE_TO_STOP);
                GeoPoint geoPoint = mItemSelected.getGeoPoint();
                // For a stop at 40.4, -3.7 named Sol this builds "geo:0,0?q=40.4,-3.7(Sol)"; the
                // query carries the position and the text in parentheses serves as its label.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q="+geoPoint.getLat()+","+geoPoint.getLon()+"("+mItemSelected.getName()+")");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
                break;
            }
        }
    }


    /**
     * plusY is negative and is subtracted, so the target is the current margin plus
     * msm_expanded_delta; a margin of -300 with a delta of 100 gives -200.
     */
    private void viewShow() {
        float plusY = -getResources().getDimension(R.dimen.msm_expanded_delta);
        float top = Util.getRelativeLayoutViewMargin(mMainContainer) - plusY;
        Util.animateVerticallyView(top, mMainContainer, true);
    }

    /**
     * Same arithmetic as viewShow but with msm_total_height, so a margin of -100 with a height of
     * 300 gives 200.
     */
    private void viewHide() {
        float plusY = -getResources().getDimension(R.dimen.msm_total_height);
        float top = Util.getRelativeLayoutViewMargin(mMainContainer) - plusY;
        Util.animateVerticallyView(top, mMainContainer, true);
    }

    /**
     * Logs a DRAG_SELECTED_STOP event on every expansion, taps included. The container's value is
     * its current margin unchanged, because minY is 0, while the indications view gets its margin
     * minus the sum of msm_indications_height and msm_expanded_delta.
     */
    private void viewDetails() {
        UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.DRAG_SELECTED_STOP);
        float minY = 0f;
        float top = Util.getRelativeLayoutViewMargin(mMainContainer) - minY;
        float plusY = getResources().getDimension(R.dimen.msm_indications_height) + getResources().getDimension(R.dimen.msm_expanded_delta);
        float indValue = Util.getRelativeLayoutViewMargin(mIndicationsView) - plusY;
        Util.animateVerticallyView(top, mMainContainer, true);
        Util.animateVerticallyView(indValue, mIndicationsView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                Util.changeBackground(mMainContainer, getResources().getDrawable(R.drawable.bg_red_top_shadow));
                Util.changeBackground(mIndicationsView, getResources().getDrawable(R.drawable.bg_round_white));
                ((ImageButton)mIndicationsView).setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_red));
                mIndicationsView.setPadding(mdpPadding,mdpPadding,mdpPadding,mdpPadding);
                mIndicationsText.setTextColor(getResources().getColor(com.branero.aboutus.R.color.white));
                mTitleView.setTextColor(getResources().getColor(com.branero.aboutus.R.color.white));

            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        }, true);
    }

    /**
     * Uses the same arithmetic as viewDetails but in the other direction: the container gets its
     * margin plus msm_expanded_delta, and the indications view gets its margin minus
     * msm_indications_height only.
     */
    private void hideDetails() {
        float plusY = -getResources().getDimension(R.dimen.msm_expanded_delta);
        float top = Util.getRelativeLayoutViewMargin(mMainContainer) - plusY;
        plusY = getResources().getDimension(R.dimen.msm_indications_height);
        float indValue = Util.getRelativeLayoutViewMargin(mIndicationsView) - plusY;
        Util.animateVerticallyView(top, mMainContainer, true);
        Util.animateVerticallyView(indValue, mIndicationsView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                Util.changeBackground(mMainContainer, getResources().getDrawable(R.drawable.bg_white_top_shadow));
                Util.changeBackground(mIndicationsView, getResources().getDrawable(R.drawable.bg_round_red));
                ((ImageButton)mIndicationsView).setImageDrawable(getResources().getDrawable(R.drawable.ic_directions));
                mIndicationsView.setPadding(mdpPadding,mdpPadding,mdpPadding,mdpPadding);
                mIndicationsText.setTextColor(getResources().getColor(com.branero.aboutus.R.color.red));
                mTitleView.setTextColor(getResources().getColor(com.branero.aboutus.R.color.black));
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        }, true);

    }


    public Stop getItemSelected(){
        return mItemSelected;

    }

    public boolean isExpanded() {
        return mDetailsExpanded;
    }

    /**
     * Returning early when already collapsed avoids playing the hide animation a second time.
     */
    public void collapse() {
        if(!mDetailsExpanded) return;
        mDetailsExpanded = false;
        hideDetails();
    }


    @Override
    public void onViewDragged(View draggedView, double dX, double dY) {
        ViewGroup.LayoutParams layoutParams = mIndicationsView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.bottomMargin += dY;
        }
        // Called even when the params are not margin params; this still asks for a new layout.
        mIndicationsView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewDraggedDown(View view) {
        // Drag ends set the state outright instead of switching it, so repeated drags in the same
        // direction replay the same animation.
        mDetailsExpanded = false;
        hideDetails();
    }

    @Override
    public void onViewDraggedUp(View view) {
        mDetailsExpanded = true;
        viewDetails();
    }


    /**
     * Implemented by the host activity to receive the actions on the selected stop.
     */
    public interface OnMapSelectionFragmentListener {
        /**
         * item is null if the user taps directions while no stop is selected.
         */
        void onIndicationsClick(MapSelectionFragment fragment, Stop item);
        void onItemBookmarked(MapSelectionFragment fragment, Stop item);
        void onItemUnbookmarked(MapSelectionFragment fragment, Stop item);
    }

}
