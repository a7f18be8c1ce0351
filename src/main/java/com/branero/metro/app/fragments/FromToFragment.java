/*
 * Lets the user pick an origin stop, a destination stop, a time and a routing mode, then computes
 * routes off the main thread through CoreProvider and lists them with a tariff summary and the
 * user's matching cards. Each of setFromItem, setToItem and setCalculationSettings starts a
 * calculation once both stops are set, and the options dialog does the same after Accept. A static
 * one-permit fair semaphore makes calculations from every instance run one at a time. Results come
 * back on the main looper through onCalculationResult. Clicks that leave this screen go to the
 * host activity through OnFromToFragmentListener.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.UpdatesManager;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.ResultsAdapter;
import com.branero.metro.interfaces.Net;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.Stop;
import com.branero.metro.interfaces.Tariff;
import com.branero.metroapp.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

public class FromToFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Callbacks to the host activity; each one passes this fragment so the host can call setters
	 * such as setFromItem or setCalculationSettings on it.
	 */
	public interface OnFromToFragmentListener{
		public void onFromTextClick(FromToFragment f);
		public void onToTextClick(FromToFragment f);
		public void onTimeClick(FromToFragment f);
		public void onBackButtonClick(FromToFragment f);
		public void onResultClick(FromToFragment f, Route result);

	}
	
	/**
	 * Stays null when the host activity does not implement the listener, so every callback is
	 * null-checked before use.
	 */
	private OnFromToFragmentListener mListener;
	private static final String DEBUG_TAG = "FromToFragment";
	private static final String FROM_KEY = "FromKey";
	private static final String TO_KEY = "ToKey";
	private static final String DATE_KEY = "DateKey";
	private static final String CALCULATION_METHOD = "CalculationMethodKey";
	private static final String CALCULATION_PARAMETERS = "ParametersKey";
	private Stop mFromItem = null;
	private Stop mToItem = null;

	private TextView mFromText;
	private TextView mToText;
	private TextView mTimeText;
	private TextView mTariffText;
	private View mTariffLayout;
	private View mMyCardsButton;
	
	private Net.CalculationType mCalculationMethod = Net.CalculationType.NORMAL;
	private Net.CalculationMode mParameters = Net.CalculationMode.BEFORE_ARRIVE;
	private Date mTime = new Date();

	private ProgressBar mActivityIndicator;
	
	private ListView mResultList;
	/**
	 * The adapter wraps this exact list instance, so results are copied into it rather than
	 * replacing it.
	 */
	private List<Route> mCalculatedResults = new ArrayList<Route>();
	/**
	 * Set while the list shows a placeholder adapter; the next onCalculationResult then rebinds a
	 * fresh ResultsAdapter before casting the adapter.
	 */
	private boolean mMustSetAdapter = false;

	/**
	 * Holds only the most recently started thread; onResume checks it to decide whether a result
	 * is still on its way.
	 */
	private Thread mCalculationThread;

	/**
	 * A from stop set from outside, applied in onCreateView, or in onResume when no calculation is
	 * running.
	 */
	private Stop mPendingFromStop = null;

	/**
	 * Static and fair, so calculations from all instances queue in arrival order and at most one
	 * runs at a time.
	 */
	private static final Semaphore available = new Semaphore(1, true);

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pending stop is consumed here; a saved from id below takes its place.
		Stop pendingFromStop = mPendingFromStop;
		Stop toStop = null;
		mPendingFromStop = null;
		if(savedInstanceState!=null){
			if(savedInstanceState.containsKey(FROM_KEY)){
				pendingFromStop = CoreProvider.getInstance().getStopById(savedInstanceState.getInt(FROM_KEY));
			}
			if(savedInstanceState.containsKey(TO_KEY)){
				toStop = CoreProvider.getInstance().getStopById(savedInstanceState.getInt(TO_KEY));
			}
			// The modes are restored by ordinal, so reordering the enum constants would change
			// what saved state means.
			mTime = (Date)savedInstanceState.getSerializable(DATE_KEY);
			mCalculationMethod = Net.CalculationType.values()[savedInstanceState.getInt(CALCULATION_METHOD)];
			mParameters = Net.CalculationMode.values()[savedInstanceState.getInt(CALCULATION_PARAMETERS)];
		}

        View view = inflater.inflate(R.layout.from_to_fragment, container, false);

        view.findViewById(R.id.bBack).setOnClickListener(this);
        view.findViewById(R.id.bSwich).setOnClickListener(this);
        view.findViewById(R.id.bTime).setOnClickListener(this);
        view.findViewById(R.id.bOptions).setOnClickListener(this);

        mFromText = (TextView) view.findViewById(R.id.tFrom);
        mToText = (TextView) view.findViewById(R.id.tTo);
        mTimeText = (TextView) view.findViewById(R.id.tTime);
        mTariffText = (TextView) view.findViewById(R.id.tTariff);
        mTariffLayout = view.findViewById(R.id.lTariff);
        mMyCardsButton = view.findViewById(R.id.iMyCards);

        mTariffLayout.setVisibility(View.INVISIBLE);
        mActivityIndicator = (ProgressBar) view.findViewById(R.id.vActivityIndicator);
        mActivityIndicator.setVisibility(View.GONE);

        mResultList = (ListView) view.findViewById(R.id.lResult);
        mResultList.setVisibility(View.GONE);
        mResultList.setAdapter(new ResultsAdapter(getActivity(),mCalculatedResults));
        mResultList.setOnItemClickListener(this);

        mFromText.setOnClickListener(this);
        mToText.setOnClickListener(this);

        // Fields outlive the view, so this can already start a calculation with stops kept from an
        // earlier view. A null pending stop then clears the from stop.
        setCalculationSettings(mCalculationMethod, mTime);
        setFromItem(pendingFromStop);
        setToItem(toStop);

        return view;
	}

    @Override
    public void onPause() {
        super.onPause();

        ((ResultsAdapter)mResultList.getAdapter()).deatach();
        mResultList.setAdapter(new ArrayAdapter<Route>(getActivity(), R.layout.row_result));
        mMustSetAdapter = true;

    }

    @Override
	public void onResume() {
			super.onResume();

    // While a calculation runs, rebinding is left to onCalculationResult; the pending stop is then
    // applied only on a later resume or view creation.
    if(mCalculationThread!=null&&mCalculationThread.isAlive()){
		mMustSetAdapter=true;
	}else{
		mResultList.setAdapter(new ResultsAdapter(getActivity(),mCalculatedResults));
		if(mPendingFromStop!=null) {
			Stop pendingStop = mPendingFromStop;
			mPendingFromStop=null;
			setFromItem(pendingStop);

		}
	}
	}

	@Override
	public void onDestroyView() {
		// A new empty list means the next onCreateView's adapter starts empty instead of showing
		// the old view's routes.
		mCalculatedResults = new ArrayList<Route>();
		super.onDestroyView();
	}
	

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mFromItem!=null)outState.putInt(FROM_KEY, mFromItem.getId());
		if(mToItem!=null)outState.putInt(TO_KEY, mToItem.getId());
		outState.putSerializable(DATE_KEY, mTime);
		outState.putInt(CALCULATION_METHOD,mCalculationMethod.ordinal());
		outState.putInt(CALCULATION_PARAMETERS, mParameters.ordinal());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof OnFromToFragmentListener){
			mListener = (OnFromToFragmentListener) activity;
		}
	}

	@Override
	public void onClick(View v) {
		// Unknown view ids fall through and do nothing.
		switch (v.getId()) {
		case R.id.tFrom:
			if(mListener != null){
				mListener.onFromTextClick(this);
			}
			break;
		case R.id.tTo:
			if(mListener != null){
				mListener.onToTextClick(this);
			}
			break;
		case R.id.bSwich:
			// With A to B, setToItem(A) makes both stops A, which shows an empty result at once
			// without a thread. setFromItem(B) then starts the B to A calculation.
			Stop tmp = mToItem;
			setToItem(mFromItem);
			setFromItem(tmp);
			break;
		case R.id.bTime:
			if(mListener != null){
				mListener.onTimeClick(this);
			}
			break;
		case R.id.bOptions:
			onOptionsClick();
			break;
		case R.id.bBack:
			if(mListener != null){
				mListener.onBackButtonClick(this);
			}
			break;		
		}
	}

	private void onOptionsClick() {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.parameter_selection_dialog);
			dialog.setTitle(getResources().getString(R.string.options));
			
			// LESS_TRANSFERS, and any mode without its own case, preselects the minimum-changes
			// button.
			int id = R.id.rMinChanges;
			switch (mParameters) {
			case BEFORE_ARRIVE:
				id = R.id.rArriveFirst;
				break;
			case SHORTEST:
				id = R.id.rMinTime;
				break;
			default:
				break;
			}
			
			RadioButton b = (RadioButton) dialog.findViewById(id);
			b.setChecked(true);
			
			dialog.findViewById(R.id.bAccept).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.CHANGED_PARAMETERS);
					RadioGroup g = (RadioGroup) dialog.findViewById(R.id.rParametersGroup);
					// Any checked id other than min changes or arrive first maps to SHORTEST.
					if(g.getCheckedRadioButtonId()==R.id.rMinChanges){
						mParameters = Net.CalculationMode.LESS_TRANSFERS;
					}else if(g.getCheckedRadioButtonId()==R.id.rArriveFirst){
						mParameters = Net.CalculationMode.BEFORE_ARRIVE;
					}else{
						mParameters = Net.CalculationMode.SHORTEST;
					}
					dialog.dismiss();
					// Changing the mode only recalculates when both stops are already chosen.
					if(mFromItem!=null&&mToItem!=null)startCalculation();
				}
			});
			dialog.findViewById(R.id.bCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
	}
	
	/**
	 * Either branch ends by starting a calculation if both stops are now set.
	 */
	public void setFromItem(Stop stop){
		mFromItem = stop;
		if(stop!=null){
			mFromText.setText(stop.getName());
			mFromText.setTextColor(getResources().getColor(R.color.white));
		}else{
			mFromText.setText(getResources().getString(R.string.fromHint));
			mFromText.setTextColor(getResources().getColor(R.color.whiteSemiTransp));
		}
		
		if(mFromItem!=null&&mToItem!=null)startCalculation();
	}
	
	public void setToItem(Stop stop){
		mToItem = stop;
		if(stop!=null){
			mToText.setText(stop.getName());
			mToText.setTextColor(getResources().getColor(R.color.white));
		}else{
			mToText.setText(getResources().getString(R.string.toHint));
			mToText.setTextColor(getResources().getColor(R.color.whiteSemiTransp));
		}
		
		if(mFromItem!=null&&mToItem!=null)startCalculation();
	}
	
	/**
	 * Preconditions: both stops are non-null. Synchronized on the fragment, so two calls cannot
	 * interleave their reads of the fields.
	 */
	private synchronized void startCalculation(){
		// Same id means same stop; an empty result is shown directly with no thread and no permit.
		if (mFromItem.getId()==mToItem.getId()){
			onCalculationResult(new ArrayList<Route>());
			return;
		}

		mResultList.setVisibility(View.GONE);
		mTariffLayout.setVisibility(View.INVISIBLE);
		mActivityIndicator.setVisibility(View.VISIBLE);
		// Each change of from, to, time or mode starts a new thread. Earlier threads are not
		// cancelled, so each one still delivers its result in turn and the last to finish wins.
		// Each thread works on the stops and settings as they were when it was started.
		final Stop from = mFromItem, to = mToItem;
		final Date time = mTime;
		final Net.CalculationType method = mCalculationMethod;
		final Net.CalculationMode parameters = mParameters;
		mCalculationThread =new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					available.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// The main looper needs no activity, so a fragment detached while this waited for
				// the permit still reaches the release below.
				final Handler handler = new Handler(Looper.getMainLooper());
				final Runnable finishRunnable = new Runnable() {
					@Override
					public void run() {
						if(getActivity()==null)return;
						onCalculationResult(new ArrayList<Route>());
					}
				};
				Log.d(DEBUG_TAG, "Calculation start");
				final List<Route> results = CoreProvider.getInstance().calculateRoute(from,to,time,method,parameters);
				Log.d(DEBUG_TAG, "Calculation end");
				// When detached after calculating, the permit is released here because no result
				// will be posted.
				if(getActivity()==null){
					available.release();
					return;
				}
				// The permit is held until the result is applied on the main thread, so the next
				// queued calculation cannot deliver first.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(getActivity()==null)return;
							onCalculationResult(results);
						} finally {
							available.release();
						}
					}
				});
			}
		});
		mCalculationThread.start();
	}
	
	public void setCalculationSettings(Net.CalculationType method,Date time){
		mCalculationMethod=method;
		mTime=time;
		// Builds a label from the depart or arrive string, the 24-hour time and the date text, for
		// example "<arriveOn> 08:05 <date>".
		mTimeText.setText(
				getResources().getString(method==Net.CalculationType.NORMAL?R.string.departOn:R.string.arriveOn)+
				" "+
				new SimpleDateFormat("HH:mm").format(time)+ " "+
				Util.getNiceDateText(getResources(), time));
		  if(mFromItem!=null&&mToItem!=null)startCalculation();
	}
	
	public void onCalculationResult(List<Route> results){
		// Clearing and refilling keeps the adapter's list instance; assigning a new list would
		// leave the adapter showing the old one.
		mCalculatedResults.clear();
		for(Route r :results){
			mCalculatedResults.add(r);
		}
		
		if(mMustSetAdapter){
			mMustSetAdapter = false;
			mResultList.setAdapter(new ResultsAdapter(getActivity(),mCalculatedResults));
		}
		
		((ResultsAdapter)mResultList.getAdapter()).notifyDataSetChanged();
		
		if(results.size()>0){
			// Only the first route's tariff is summarised.
			final Tariff t = results.get(0).getTariff();
			// "#.##" keeps at most two decimals and drops trailing zeros: 2.0 gives "2", 1.5 gives
			// "1.5", 1.456 gives "1.46".
			final String cost = new DecimalFormat("#.##").format(t.getPrice())+getResources().getString(R.string.currency);
			String text = "";
			final List<Card> cards = CardManager.getInstance().getCardsOfTariff(t.getName(), 1);
			int count=0;
			if(cards.size()>0){
				// The count is the sum of remaining travels over all matching cards, e.g. cards
				// with 3 and 7 left give 10.
				for(Card c:cards)count+=c.getRemainingTravels();
				text = getResources().getQuantityString(R.plurals.tariffCards, count,count+"");
				// The listener is set again on each result so the dialog opens with the latest
				// card list.
				mMyCardsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CardsPagerDialog dialog = new CardsPagerDialog(cards);
						dialog.show(getActivity().getSupportFragmentManager(),"dialog");
					}
				});
			}
			int color = getResources().getColor(R.color.white);
			CharSequence directionsText = getResources().getString(R.string.tariffDirections, t.getName(),cost,text);
			// The tariff name, cost and card count are each coloured white inside the directions
			// text.
			directionsText = Util.spanMatchingText(directionsText, t.getName(), new ForegroundColorSpan(color), false);
			directionsText = Util.spanMatchingText(directionsText, cost, new ForegroundColorSpan(color));
			directionsText = Util.spanMatchingText(directionsText, count+"", new ForegroundColorSpan(color));
			
			mTariffText.setText(directionsText);
			mTariffLayout.setVisibility(View.VISIBLE);
			mMyCardsButton.setVisibility(cards.size()>0?View.VISIBLE:View.GONE);
		}else{
			// With no routes the tariff area stays visible but empty, and the cards button is
			// hidden.
			mTariffLayout.setVisibility(View.VISIBLE);
			mTariffText.setText("");
			mMyCardsButton.setVisibility(View.GONE);
		}
		mResultList.setVisibility(View.VISIBLE);
		mActivityIndicator.setVisibility(View.GONE);
	}

	public Stop getFromItem() {
		return mFromItem;
	}

	public Stop getToItem() {
		return mToItem;
	}

	public Date getDate() {
		return mTime;
	}

	public Net.CalculationType getCalculationMethod() {
		return mCalculationMethod;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// With no results a click only shows the no-results message from the current updates.
		if(mCalculatedResults.size() == 0 ) {
			String message = UpdatesManager.getInstance().getCurrentUpdates().getNoResultsMessage();
			new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(R.string.ok,null)
					.show();

		} else {
			Route r = ((ResultsAdapter) parent.getAdapter()).getItem(position);
			// Records the clicked position and a "start - end" name before handing the route to
			// the host.
			UsageStatisticsManager.getInstance().addRouteEvent(UsageStatisticsManager.RouteActions.CHOOSEN_ROUTE, position);
			UsageStatisticsManager.getInstance().addRoute(r.getStart().getName() + " - " + r.getEnd().getName());

			if (mListener != null) {
				mListener.onResultClick(this, r);
			}

		}


	}

	/**
	 * Clearing both stops first stops setFromItem(fromStop) from calculating against the old
	 * destination; only the final setToItem can start one.
	 */
	public void setFromToStops(Stop fromStop,Stop toStop) {
		setFromItem(null);
		setToItem(null);
		setFromItem(fromStop);
		setToItem(toStop);

	}

	/**
	 * Only stores the stop; it takes effect on the next onCreateView, or onResume with no
	 * calculation running.
	 */
	public void setPendingFromStop(Stop pendingFromStop) {
		mPendingFromStop =pendingFromStop;
		
	}




}
