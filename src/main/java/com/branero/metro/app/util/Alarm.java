/*
 * A broadcast receiver that drives periodic progress updates: setAlarm schedules a repeating
 * wake-up broadcast back to this receiver every ALARM_PERIOD_SECONDS, and each delivery asks
 * NotificationHelper to refresh its progress while it reports itself active. Once it is no longer
 * active, the receiver cancels its own alarm, so the cycle ends without a separate call.
 */
package com.branero.metro.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class Alarm extends BroadcastReceiver 
{

	private static final String DEBUG_TAG = "Alarm";
	static final int ALARM_PERIOD_SECONDS = 20;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the update; the finally block releases
		// it even if the update throws.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
	    try{
	    	
	    	Log.d(DEBUG_TAG, "Alarm!");
	    	
	    	if(NotificationHelper.getInstance().isActive()){
	    		NotificationHelper.getInstance().updateProgress();
	    	}else{
	    		cancelAlarm(context);
	    	}
	    	
	    }finally{
	           wl.release();
	    }
	}


	public void setAlarm(Context context)
	{
		Log.d(DEBUG_TAG, "Set Alarm");
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Alarm.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ALARM_PERIOD_SECONDS * 1000, pi);
	}

	public void cancelAlarm(Context context)
	{
		Log.d(DEBUG_TAG, "Cancel alarm");
		Intent intent = new Intent(context, Alarm.class);
		// Built with the same target class and request code as in setAlarm, so AlarmManager
		// matches it and cancels that schedule.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
