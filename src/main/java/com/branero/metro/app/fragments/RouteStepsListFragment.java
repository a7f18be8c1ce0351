/*
 * Shows a route as a panel that slides up from the bottom of the screen. Its header shows the
 * departure–arrival interval with the time taken, the time left until arrival, a strip of line
 * colours with stop icons and a moving progress marker; below it is an expandable list of the
 * route's steps. When collapsed, the panel is pushed down by `mDelta` so that only the header
 * stays on screen. Taps and drags on the top area switch between expanded and collapsed.
 * `setResult` builds the header and the adapter from `mResult`; `setProgress` then updates the
 * adapter and redraws the marker from that same route.
 */
package com.branero.metro.app.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.StepsExpandableAdapter;
import com.branero.metro.app.view.ViewDragger;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;

import java.util.Date;

public class RouteStepsListFragment extends Fragment implements View.OnClickListener, ViewDragger.OnViewDraggerListener {

	/**
	 * Bundle key under which `mIsExpanded` survives recreation, so a rebuilt panel opens in the
	 * same state.
	 */
	private static final String EXPANDED_KEY = "RLF_ExpandedKey";

	private LinearLayout mMainContainer, mStepsColorsContainer, mStepsContainer, mProgressContainer;

	private ExpandableListView mExpandableList;

	private TextView mIntervalText, mDurationText;

	private Route mResult;

	/**
	 * `mDelta` is the distance the panel travels: window height minus header height. With a 1280
	 * px screen and a 200 px header it is 1080, so a bottom margin of -1080 leaves only the 200 px
	 * header visible.
	 */
	private int mScreenHeight, mHeaderHeight, mDelta;

	private boolean mIsExpanded = false;

	private StepsExpandableAdapter mStepsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The state is restored before the layout margins are chosen below, because those margins
		// depend on it.
		if (savedInstanceState != null) {
			mIsExpanded = savedInstanceState.getBoolean(EXPANDED_KEY);
		}
		mScreenHeight = Util.getWindowHeight(getActivity());
		mHeaderHeight = (int) getActivity().getResources().getDimension(R.dimen.rli_headerHeight);
		mDelta = mScreenHeight - mHeaderHeight;

		View view = inflater.inflate(R.layout.route_steps_list_fragment, container, false);

		mMainContainer = (LinearLayout) view.findViewById(R.id.lMainContainer);
		mIntervalText = (TextView) view.findViewById(R.id.tInterval);
		mDurationText = (TextView) view.findViewById(R.id.tDuration);
		mStepsContainer = (LinearLayout) view.findViewById(R.id.lSteps);
		mStepsColorsContainer = (LinearLayout) view.findViewById(R.id.lStepsColors);
		mProgressContainer = (LinearLayout) view.findViewById(R.id.lProgress);

		view.findViewById(R.id.lTop).setOnClickListener(this);

		// The panel is always full screen height. Only the bottom margin differs: -mDelta when
		// collapsed, 0 when expanded.
		ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) mMainContainer.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			if (!mIsExpanded) {
				params.bottomMargin = -mDelta;
				params.height = mScreenHeight;
			} else {
				params.bottomMargin = 0;
				params.height = mScreenHeight;
			}
			mMainContainer.setLayoutParams(params);
		}

		mExpandableList = (ExpandableListView) view.findViewById(R.id.eList);

		// The dragger gets the container, the range 0 to -mDelta and a click threshold. Its up and
		// down callbacks lead to `expand` and `collapse` below.
		ViewDragger dragger = new ViewDragger(mMainContainer, 0, -mDelta, getResources().getDimension(R.dimen.clickDelta));
		dragger.setOnViewDraggerListener(this);
		view.findViewById(R.id.lTop).setOnTouchListener(dragger);
		
		// Redraws whatever route is already stored into the freshly inflated views. A null route
		// only clears the progress marker.
		setResult(mResult);
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(EXPANDED_KEY, mIsExpanded);
	}

	public void setResult(Route result) {
		mResult = result;
		// With no route, only the progress marker is cleared; texts and strips keep their current
		// content.
		if (mResult == null) {
			setProgress(null);
			return;
		}
		Resources r = getActivity().getResources();
		FragmentActivity activity = getActivity();

		StringBuilder intervalText = new StringBuilder(Util.formatDepartureArrival(
				TimeFormat.dateFromInt(result.getStartTIme()), TimeFormat.dateFromInt(result.getEndTime()), "HH:mm", r, false));

		String elapsedText = " ("
				+ Util.formatTimeElapsed(TimeFormat.dateFromInt(result.getStartTIme()),
						TimeFormat.dateFromInt(result.getEndTime()), r) + ")";
		intervalText.append(elapsedText);

		// The elapsed part in brackets is drawn smaller and gray; both spans are found by matching
		// elapsedText inside the built string.
		ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.grayMedium));
		RelativeSizeSpan smallSpan = new RelativeSizeSpan(.8f);
		CharSequence spannableIntervalText = Util.spanMatchingText(intervalText, elapsedText, grayColorSpan);
		spannableIntervalText = Util.spanMatchingText(spannableIntervalText, elapsedText, smallSpan);

		mIntervalText.setText(spannableIntervalText);

		// Counted from the current time, so it shrinks as the trip goes on. An empty result blanks
		// the duration line instead of showing the arrival message.
		String toArrivalText = Util.formatTimeElapsed(new Date(), TimeFormat.dateFromInt(result.getEndTime()), r);
		if (toArrivalText.length() == 0) {
			mDurationText.setText("");
		} else {
			CharSequence message = r.getString(R.string.arrivalIn, toArrivalText);
			message = Util.spanMatchingText(message, toArrivalText, new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.black)));
			message = Util.spanMatchingText(message, toArrivalText, new RelativeSizeSpan(1.2f));
			mDurationText.setText(message);
		}

		// Colour strip: a transparent spacer half a step-height wide at each end, and for each
		// step a weighted segment plus an icon-wide block, both in the line colour. With 3 steps
		// that gives 1 + 6 + 1 = 8 children.
		mStepsColorsContainer.removeAllViews();
		int stepHeight = (int) r.getDimension(R.dimen.res_stepHeight);
		LayoutParams iconParams = new LayoutParams(stepHeight, LayoutParams.MATCH_PARENT);
		LayoutParams halfParams = new LayoutParams(stepHeight / 2, LayoutParams.MATCH_PARENT);
		LayoutParams weightParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		weightParams.weight = 1f;

		View initView = new View(activity);
		initView.setBackgroundColor(r.getColor(com.branero.aboutus.R.color.transparent));
		mStepsColorsContainer.addView(initView, halfParams);

		for (RouteStep step : result.getSteps()) {

			// `Color.parseColor` throws `IllegalArgumentException` if the line's colour string
			// cannot be parsed.
			int color = Color.parseColor(step.getLine().getHtmlColor());

			View segment = new View(activity);
			segment.setBackgroundColor(color);
			mStepsColorsContainer.addView(segment, weightParams);

			View iconSegment = new View(activity);
			iconSegment.setBackgroundColor(color);
			mStepsColorsContainer.addView(iconSegment, iconParams);

		}
		View lastView = new View(activity);
		lastView.setBackgroundColor(r.getColor(com.branero.aboutus.R.color.transparent));
		mStepsColorsContainer.addView(lastView, halfParams);

		// Stop row: one icon at the start, then a weighted gap and an icon for each step. Both
		// rows have the same fixed widths, (steps + 1) × step height, so when they are equally
		// wide each colour runs from the centre of one stop icon to the centre of the next.
		mStepsContainer.removeAllViews();
		int size = (int) r.getDimension(R.dimen.res_stepHeight);

		LayoutParams params = new LayoutParams(size, size);
		ImageView startView = new ImageView(getActivity());
		startView.setImageDrawable(r.getDrawable(R.drawable.ic_stop));
		startView.setScaleType(ScaleType.FIT_CENTER);
		mStepsContainer.addView(startView, params);

		for (int i = 0; i < result.getSteps().size(); i++) {

			View gap = new View(activity);
			mStepsContainer.addView(gap, weightParams);

			ImageView iconView = new ImageView(activity);
			iconView.setImageDrawable(r.getDrawable(R.drawable.ic_stop));
			iconView.setScaleType(ScaleType.FIT_CENTER);
			mStepsContainer.addView(iconView, params);

		}
		
		// A new adapter replaces the old one on every call, so any progress held by the old
		// adapter is lost until `setProgress` is called again.
		mStepsAdapter = new StepsExpandableAdapter(activity, mResult.getSteps());
		mExpandableList.setAdapter(mStepsAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lTop:
			if (mIsExpanded) {
				collapse();
			} else {
				expand();
			}
			break;
		}
	}

	public void expand() {
		// Only expanding records a usage event; collapsing records nothing.
		UsageStatisticsManager.getInstance().addRouteEvent(UsageStatisticsManager.RouteActions.DETAILS_EXPANDED);
		mIsExpanded = true;
		Util.animateVerticallyView(Util.getRelativeLayoutViewMargin(mMainContainer), mMainContainer, true);
	}

	public void collapse() {
		mIsExpanded = false;
		// Collapse passes the current margin plus mDelta, while expand passes the unchanged
		// current margin.
		Util.animateVerticallyView(Util.getRelativeLayoutViewMargin(mMainContainer) + mDelta, mMainContainer, true);
	}

	public boolean isExpanded() {
		return mIsExpanded;
	}

	/**
	 * The adapter is null until a route has been set; the marker needs the route too, so before
	 * that the drawn marker is only cleared.
	 */
	public void setProgress(RouteProgress progress) {
		if(mStepsAdapter != null) {
			mStepsAdapter.setResultProgress(progress);
		}
		drawProgress(progress);
	}
	
	private void drawProgress(RouteProgress progress) {
		// `mProgressContainer` is null until `onCreateView` has run, so it is checked before
		// clearing.
		if (progress == null || mResult == null) {
			if (mProgressContainer != null) {
				mProgressContainer.removeAllViews();
			}
			return;
		}

		Resources r = getActivity().getResources();
		// Finished trip: last step reached and more than 99% through it. The marker is replaced by
		// a full-width gray bar inset by half a step height on each side. A later unfinished
		// progress finds no marker and rebuilds it below.
		if (progress.getCurentStepIndex() >= mResult.getSteps().size() - 1
				&& progress.getCurrentStepProgress() > 0.99) {
			mProgressContainer.removeAllViews();
			View v = new View(getActivity());
			v.setId(R.id.vProgressBar);
			v.setBackgroundColor(r.getColor(com.branero.aboutus.R.color.grayMedium));
			LayoutParams viewParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) r
					.getDimension(R.dimen.res_stepColorHeight));
			viewParams.leftMargin = (int) (r.getDimension(R.dimen.res_stepHeight) / 2f);
			viewParams.rightMargin = viewParams.leftMargin;
			mProgressContainer.addView(v, viewParams);
			return;
		}

		int size = (int) r.getDimension(R.dimen.res_progressWidth);
		ImageView iconView;
		View viewBox;

		// The marker and bar are created when there is no marker, on the first call or after the
		// finished case left only its bar, and found by id afterwards.
		if (mProgressContainer.findViewById(R.id.iProgress) == null) {
			mProgressContainer.removeAllViews();
			LayoutParams iconParams = new LayoutParams(size, size);
			iconView = new ImageView(getActivity());
			iconView.setImageDrawable(r.getDrawable(R.drawable.ic_man));
			iconView.setId(R.id.iProgress);
			mProgressContainer.addView(iconView, iconParams);

			LayoutParams viewParams = new LayoutParams(0, (int) r
					.getDimension(R.dimen.res_stepColorHeight));
			viewParams.leftMargin = (int) (r.getDimension(R.dimen.res_stepHeight) / 2f);
			viewBox = new View(getActivity());
			viewBox.setId(R.id.vProgressBar);
			viewBox.setBackgroundColor(r.getColor(com.branero.aboutus.R.color.grayMedium));
			mProgressContainer.addView(viewBox, viewParams);

		} else {
			iconView = (ImageView) mProgressContainer.findViewById(R.id.iProgress);
			viewBox = mProgressContainer.findViewById(R.id.vProgressBar);
		}

		// Usable width is the window width minus padding on both sides and minus one step height,
		// which covers the half-icon insets at the two ends.
		int screenWidth = Util.getWindowWidth(getActivity());
		screenWidth -= (int) (r.getDimension(R.dimen.res_padding) * 2f);
		screenWidth -= (int) r.getDimension(R.dimen.res_stepHeight);

		// Position is proportional to the steps completed. For a width of 600, 3 steps, step index
		// 1 and step progress 0.5: 600 × 1.5 / 3 = 300.
		int margin = (int) ((screenWidth) * (progress.getCurentStepIndex() + progress.getCurrentStepProgress()) / mResult
				.getSteps().size());

		// Centres the marker on that position and shifts it by the half-step inset. With progress
		// width 40 and step height 48: 300 - 20 + 24 = 304.
		int addingMargin = (int) (margin - r.getDimension(R.dimen.res_progressWidth) / 2f + r
				.getDimension(R.dimen.res_stepHeight) / 2f);
		LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
		iconParams.leftMargin = addingMargin;
		iconView.setLayoutParams(iconParams);

		// The walking icon is shown only when the current step has exactly 0 progress; any other
		// value shows the train.
		if (progress.getCurrentStepProgress() == 0) {
			iconView.setImageDrawable(r.getDrawable(R.drawable.ic_man));
		} else {
			iconView.setImageDrawable(r.getDrawable(R.drawable.ic_progress_train));
		}

		LayoutParams boxParams = (LayoutParams) viewBox.getLayoutParams();
		// The bar starts at its half-step left margin and is `margin` wide, so it ends under the
		// centre of the marker.
		boxParams.width = margin;
		viewBox.setLayoutParams(boxParams);

		// The arrival text is refreshed on each progress update with the same rule as in
		// `setResult`.
		String toArrivalText = Util.formatTimeElapsed(new Date(), TimeFormat.dateFromInt(mResult.getEndTime()), r);
		if (toArrivalText.length() == 0) {
			mDurationText.setText("");
		} else {
			CharSequence message = r.getString(R.string.arrivalIn, toArrivalText);
			message = Util.spanMatchingText(message, toArrivalText, new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.black)));
			message = Util.spanMatchingText(message, toArrivalText, new RelativeSizeSpan(1.2f));
			mDurationText.setText(message);
		}
	}

	@Override
	public void onViewDraggedDown(View view) {
		collapse();
	}

	@Override
	public void onViewDraggedUp(View view) {
		expand();
	}

	@Override
	public void onViewDragged(View view, double deltaX, double deltaY) {
	}

}
