/*
 * Shows and refreshes a single notification, under one fixed id, that describes the current step
 * of a route, and decides when it should vibrate or sound. init stores the context and
 * preferences; showNotification records the route and builds the notification, optionally starting
 * an Alarm. updateProgress reads the route's current progress, works out the time left to the step
 * start or end, and marks one update per step phase as an alert once that time falls inside the
 * chosen span plus 20 seconds. dismissNotification clears the route, the set of phases already
 * alerted and the alarm, and removes the notification.
 */
package com.branero.metro.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.branero.metro.app.activities.RouteActivity;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class NotificationHelper {

    private static final String ENABLE_DIRECTIONS_NOTIFICATION = "pref_App_enableDirectionsNotifications";
    private static final String DIRECTIONS_NOTIFICATION_ALERT = "pref_App_notifications_alert";
    private static final String DIRECTIONS_NOTIFICATION_ALERT_TYPE = "pref_App_notifications_alertType";
    public  static final int NOTIFICATION_ID = 0x21;
    private static final String DEBUG_TAG = "NotificationHelper";

    private enum NotificationAlertSpan{
        NO_ALERT, BEFORE_30S, BEFORE_60S, BEFORE_120S, BEFORE_300S
    }

    private static NotificationHelper instance = null;
    private Context mContext;
    private SharedPreferences mPrefs;
    private NotificationManager mNotifyMgr;
    private Route mResult;
    private Alarm mAlarm;
    /**
     * Ids of step phases that have already alerted, so each phase alerts at most once until
     * dismissNotification replaces the set.
     */
    private Set<Integer> mNotificationsTriggered = new HashSet<>();

    private NotificationHelper(Context context){
        this.mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call replaces any earlier instance, dropping its route, alarm and alerted ids.
     */
    public static synchronized void init(Context context){
        instance = new NotificationHelper(context);
    }

    public static synchronized NotificationHelper getInstance(){
        if(instance==null){
            throw new ExceptionInInitializerError("Class must be initialized");
        }

        return instance;
    }

    public void showNotification(Route result, RouteProgress progress, boolean activateAlarm){
        showNotification(result, progress, activateAlarm, false);
    }

    public void showNotification(Route result, RouteProgress progress, boolean activateAlarm, boolean alert){

        // The route is stored before the enabled check, so isActive reports true even when these
        // notifications are turned off.
        mResult = result;
        if (!isDirectionsNotificationEnabled())return;

        if (activateAlarm) {
            // The Alarm is created on first use and reused afterwards.
            if (mAlarm == null)mAlarm = new Alarm();
            mAlarm.setAlarm(mContext);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext);

        mBuilder.setContentTitle(getNotificationTitle());
        mBuilder.setSmallIcon(R.drawable.ic_stat_directions_train);
        // Without progress the notification only shows the waiting text, with no actions and not
        // ongoing.
        if(progress!=null) {
            mBuilder.setContentText(Util.formatResultDirection(result, progress, mContext.getResources(), Util.MessageType.SHORT, true));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(Util.formatResultDirection(result, progress, mContext.getResources(), Util.MessageType.PARAGRAPH, true));
            mBuilder.setStyle(bigTextStyle);

            Intent resultIntent = new Intent(mContext, RouteActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("ActionDismiss", "");
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent killIntent = new Intent(mContext, RouteActivity.class);
            killIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            killIntent.putExtra("ActionDismiss", "Kill");
            // Request codes 0 and 1 keep the two PendingIntents apart, because the intents differ
            // only in their extras, which PendingIntent matching ignores; FLAG_UPDATE_CURRENT
            // refreshes those extras each time.
            PendingIntent killPendingIntent = PendingIntent.getActivity(mContext, 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.addAction(R.drawable.ic_stat_close, mContext.getResources().getString(R.string.cancelRoute), killPendingIntent);
            mBuilder.addAction(R.drawable.ic_stat_directions, mContext.getResources().getString(R.string.goToDirections), resultPendingIntent);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setOngoing(true);
        } else {
            mBuilder.setContentText(mContext.getResources().getString(R.string.waitingForDirections));
        }

        Notification notification = mBuilder.build();

        // Vibration and sound are added only for an alert update and only when an alert span is
        // chosen.
        if(alert && getNotificationAlertSpan() != NotificationAlertSpan.NO_ALERT){
            if(isVibrationEnabled()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if(isSoundEnabled()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Posting under the same id replaces the previous notification instead of adding another.
        getNotificationManager().notify(NOTIFICATION_ID, notification);

    }

    private boolean isDirectionsNotificationEnabled() {
		return mPrefs.getBoolean(ENABLE_DIRECTIONS_NOTIFICATION, true);
	}

    private NotificationManager getNotificationManager() {
        if (mNotifyMgr == null) {
            mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotifyMgr;
    }

    public boolean isActive() {
        return mResult != null;
    }

    public void updateProgress(){
        if (!isDirectionsNotificationEnabled())return;
        if(mResult==null){ Log.d(DEBUG_TAG, "Result null"); return;}

        RouteProgress progress = mResult.getCurrentProgress();
        Log.d(DEBUG_TAG, "progress "+(progress!=null?progress.getCurentStepIndex()+" p"+progress.getCurrentStepProgress():"null"));
        // Ids are step index + 1 before the step starts and step index + 101 while it runs,
        // so each step can alert once per case; e.g. step 2 gives 3 and 103.
        int notifID = -1;
        boolean isAlert = false;

        if(progress!=null){
            RouteStep step = progress.getCurrentStep();
            int seconds = 0;
            // Step start and end times are compared with this value directly, and their difference
            // is taken as seconds.
            int now = TimeFormat.dateToInt(new Date());
            // Before the step starts, seconds is the time left until its start; while it runs,
            // the time left until its end.
            if(now<step.getStartTime()){ //Time remaining until step start
                seconds = step.getStartTime() - now;
                notifID = progress.getCurentStepIndex()+1;
            } else if(step.getEndTIme()>now){ //Time remaining until step end
                seconds = step.getEndTIme()-now;
                notifID = (progress.getCurentStepIndex()+1)+100;
            }else{ //Step ended
                // An ended step gets the largest int, which is never below any span plus 20, so it
                // cannot alert.
                seconds = Integer.MAX_VALUE;
                notifID = progress.getCurentStepIndex()+1;
            }

            Log.d(DEBUG_TAG, "now "+now+" start "+step.getStartTime()+" stop "+step.getEndTIme()+" rem "+seconds);

            if(!mNotificationsTriggered.contains(notifID)){
                // Example: with a 60 s span and 75 s left, 75 < 80 alerts and records the id, so
                // later updates in that phase do not alert. With no span chosen, the largest int
                // plus 20 wraps to a negative number and the test is false.
                if(seconds<getNotificationAlertSpanSeconds()+20){
                    isAlert = true;
                    mNotificationsTriggered.add(notifID);
                }
            }
        }

        showNotification(mResult, progress, false, isAlert);

    }

    private CharSequence getNotificationTitle() {
        // Title is the route's end station name followed by the formatted time from now until the
        // route's end time.
        return mResult.getEnd().getName()+" "+ Util.formatTimeElapsed(new Date(),TimeFormat.dateFromInt(mResult.getEndTime()), mContext.getResources());
    }

    public void dismissNotification() {
        mResult = null;
        // A fresh set lets the step phases of the next route alert again.
        mNotificationsTriggered = new HashSet<Integer>();
        if (mAlarm != null) {
            mAlarm.cancelAlarm(mContext);
        }
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private NotificationAlertSpan getNotificationAlertSpan(){
        // Default "0" and any value outside "1" to "4" mean no alert.
        String alert = mPrefs.getString(DIRECTIONS_NOTIFICATION_ALERT, "0");

        if("0".equals(alert)){
            return NotificationAlertSpan.NO_ALERT;
        }else if("1".equals(alert)){
            return NotificationAlertSpan.BEFORE_30S;
        }else if("2".equals(alert)){
            return NotificationAlertSpan.BEFORE_60S;
        }else if("3".equals(alert)){
            return NotificationAlertSpan.BEFORE_120S;
        }else if("4".equals(alert)){
            return NotificationAlertSpan.BEFORE_300S;
        }else {
            return NotificationAlertSpan.NO_ALERT;
        }
    }

    private int getNotificationAlertSpanSeconds(){
        switch(getNotificationAlertSpan()){
            case BEFORE_30S:
                return 30;
            case BEFORE_60S:
                return 60;
            case BEFORE_120S:
                return 120;
            case BEFORE_300S:
                return 300;
            default:
                // NO_ALERT maps to the largest int.
                return Integer.MAX_VALUE;
        }
    }

    private boolean isVibrationEnabled(){
        // Alert type "0" vibrates only, "1" sounds only and "2" does both; with nothing stored the
        // default "0" vibrates.
        String alertType = mPrefs.getString(DIRECTIONS_NOTIFICATION_ALERT_TYPE, "0");
        return "0".equals(alertType) || "2".equals(alertType);
    }

    private boolean isSoundEnabled(){
        String alertType = mPrefs.getString(DIRECTIONS_NOTIFICATION_ALERT_TYPE, "0");
        return "1".equals(alertType) || "2".equals(alertType);
    }

}
