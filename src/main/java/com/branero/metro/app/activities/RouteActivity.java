package com.branero.metro.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.branero.metro.app.fragments.CardsPagerDialog;
import com.branero.metro.app.fragments.RouteMapFragment;
import com.branero.metro.app.fragments.RouteStepsListFragment;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.CommonConstants;
import com.branero.metro.app.util.KillApplicationHelper;
import com.branero.metro.app.util.NotificationHelper;
import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metroapp.R;

public class RouteActivity extends FragmentActivity implements RouteMapFragment.OnResultMapFragmentListener{
	
	protected final static int REFRESH_SECONDS = 1;
	private static final String DEBUG_TAG = "ResultActivity";

	public static final String EXTRA_DISMISS = "ActionDismiss";
	public static final String KILL_VALUE = "Kill";
	
	// A static variable where we keep the result route object to show without copy
	public static Route sResult;
	
	// The result, locally
	private Route mResult;
	private RouteProgress mProgress;

	// The fragments
	private RouteMapFragment mResultMapFragment;
	private RouteStepsListFragment mResultListFragment;
	
	// The thread for updating RouteProgress
	private Thread mUpdateThread;
	
	// NFC dispatcher
	private Util.NfcDispatcher mDispatcher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_frame);
				
		// A kill request finishes the activity before any fragment or NFC setup is done.
		if (finishIfIsKilled(getIntent())) return;
				
		// If no result is available, finish
		if (sResult==null && mResult==null) finish();
		else{
			// If new result, use it
			if (sResult!=null){
				mResult = sResult;
				// The static route is handed over once and cleared, so a later start without a new
				// route reuses only this instance's copy.
				sResult = null;
			}
			
			// Set the result
			mResultMapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentById(R.id.fResultMap);
			mResultMapFragment.setResult(mResult);
	        mResultListFragment = (RouteStepsListFragment) getSupportFragmentManager().findFragmentById(R.id.fResultList);
			mResultListFragment.setResult(mResult);
			
			// Configuring NFC
			mDispatcher = Util.configureNfc(this, mDispatcher, false);
		}
	}
	
	@Override
	public void onCloseClick(RouteMapFragment fragment) {
		finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		finishIfIsKilled(intent);
		
		// If there is an incoming NFC card, show it or create new one
		String NfcMetroCard = Util.getNfcCard(intent);
		if (NfcMetroCard!=null){
			if (CardManager.getInstance().hasCard(NfcMetroCard)){
				CardsPagerDialog dialog = new CardsPagerDialog(CardManager.getInstance().getCards());
				dialog.setCurrentCard(NfcMetroCard);
			    dialog.show(getSupportFragmentManager(), "dialog");
			}
			else{
				Intent myCardsIntent = new Intent(this, MyCardsActivity.class);
				// An unknown card is handed to the cards screen under this extra key so it can be
				// added there.
				myCardsIntent.putExtra("NfcFromActivity", NfcMetroCard);
				startActivity(myCardsIntent);
			}	
		}
		super.onNewIntent(intent);
	}

	private boolean finishIfIsKilled(Intent newIntent) {
		if (newIntent != null && newIntent.getExtras() != null) {
			String dismissAction = newIntent.getExtras().getString(EXTRA_DISMISS);
			Log.d(DEBUG_TAG, "Dismiss value:" + dismissAction);
			if (dismissAction != null && dismissAction.equals(KILL_VALUE)){
				KillApplicationHelper.getInstance().setKilled();
				// The kill result lets the caller tell a kill request apart from a normal close.
				setResult(CommonConstants.RESULT_KILL);
				finish();
				return true;
			}	
		}
		return false;
	}
	
	private boolean isNotified = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		mDispatcher.onResumeActivity();
		
		// A new polling thread is started only when this activity's poller is not running, so
		// resuming twice does not start two pollers; onPause lets go of the poller it stops.
		if (mUpdateThread==null || !mUpdateThread.isAlive() || mUpdateThread.isInterrupted()){
			// Thread to periodically update the data
			mUpdateThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The loop runs until the thread is interrupted, polling the route once every
					// REFRESH_SECONDS seconds (1 second gives 1000 ms of sleep).
					while (!Thread.interrupted()) {
						
						// Update progress
						mProgress = mResult.getCurrentProgress();
						
						// Use an Handler to affect the UI in the main ui thread.
						Handler uiHandler = new Handler(getMainLooper());
						// Fragments may only be touched on the main thread, so each poll posts its
						// view update there.
						uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// The notification is shown once per activity instance; later
								// polls only refresh the views.
								if (!isNotified){
									isNotified = true;
									NotificationHelper.getInstance().showNotification(mResult, mProgress, true);
								}
									
								// Update views
								mResultListFragment.setProgress(mProgress);
								mResultMapFragment.setProgress(mProgress);
							}
						});
		
						try {
							// Thread sleep after doing the actions
							Thread.sleep(REFRESH_SECONDS*1000);
						} catch (InterruptedException ignore) {
							// Interrupting the sleep clears the interrupt flag, so the loop is
							// left here instead of relying on the loop condition.
							break;
						}
					}
				}
			});
			mUpdateThread.start();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		mDispatcher.onPauseActivity();
		super.onPause();
		// Polling stops while the activity is not visible, and the views get a null progress to
		// clear their display.
		if (mUpdateThread!=null && mUpdateThread.isAlive()) mUpdateThread.interrupt();
		mUpdateThread = null;
		mProgress = null;
		mResultListFragment.setProgress(mProgress);
		mResultMapFragment.setProgress(mProgress);
	}
	
	@Override
	protected void onDestroy() {
		// Keep the route for the instance recreated in its place; a finishing activity keeps none
		if (!isFinishing()) sResult = mResult;
		NotificationHelper.getInstance().dismissNotification();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if (mResultListFragment.isExpanded())
			mResultListFragment.collapse();
		else{
			if (mUpdateThread!=null && mUpdateThread.isAlive()) mUpdateThread.interrupt();
			// Leaving with back clears the route from the fragments and the static field, so a
			// later start does not reopen it.
			mResultListFragment.setResult(null);
			mResultMapFragment.setResult(null);
			NotificationHelper.getInstance().dismissNotification();
			sResult = null;
			super.onBackPressed(); 
		}
	}
}
