/*
 * Robolectric tests of RouteActivity, using one computed route from Universidad to Vega Baja. They
 * cover its steps list, map, ongoing notification, alerts, bookmark menu, back handling and
 * bottom-sheet drag. Most tests pass the route through the static RouteActivity.sResult before
 * starting the activity; show then idles the main looper until the route notification is posted.
 * stopPolling runs after every test: it tears the activity down and clears sResult, so no route
 * carries into the next test. Time-dependent checks use secondNow, which shifts the default time
 * zone so the local clock reads a chosen second of the day, and restore the saved zone in finally.
 */
package com.branero.metro.app.activities;

import static com.branero.metro.app.activities.MainActivityTest.map;
import static com.branero.metro.app.activities.MainActivityTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.fragments.RouteMapFragment;
import com.branero.metro.app.fragments.RouteStepsListFragment;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.KillApplicationHelper;
import com.branero.metro.app.util.NotificationHelper;
import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Net;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metroapp.R;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    /**
     * Controller of the activity under test, kept so stopPolling can wind it down; a test that
     * already did so sets it to null.
     */
    private ActivityController<RouteActivity> mRoute;

    /** Universidad to Vega Baja on a weekday morning: L3, then L2 from Plaza Faro. */
    private static Route route() {
        // The first of the computed results is taken, so the assertions below depend on the
        // planner's ordering.
        return CoreProvider.getInstance().calculateRoute(stop("Universidad"), stop("Vega Baja"), MainActivityTest.weekdayMorning(),
                Net.CalculationType.NORMAL, Net.CalculationMode.BEFORE_ARRIVE).get(0);
    }

    /**
     * Polls up to 200 times, every 10 ms (about two seconds), idling the main looper until the
     * notification exists. It returns the activity either way, so a missing notification surfaces
     * in the test's own assertions.
     */
    private RouteActivity show(Intent intent) throws InterruptedException {
        mRoute = Robolectric.buildActivity(RouteActivity.class, intent).setup();
        for (int i = 0; i < 200 && notification() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mRoute.get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Null until the route notification has been posted under NotificationHelper.NOTIFICATION_ID.
     */
    private static Notification notification() {
        return shadowOf(notifications()).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    /**
     * Builds the short direction text for the route's progress at this moment, with the same
     * formatter the notification text is compared against.
     */
    private static String directions(Route route) {
        return Util.formatResultDirection(route, route.getCurrentProgress(), RuntimeEnvironment.getApplication().getResources(), Util.MessageType.SHORT, true);
    }

    /** The text is the directions as of some moment between before was taken and now. */
    private static void assertShowsDirections(Route route, String before, Notification shown) {
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Progress depends on the clock, which may move between taking before and posting, so
        // either text is accepted.
        assertTrue(text, text.equals(before) || text.equals(directions(route)));
    }

    /** Makes it that second of the day now, by moving the default time zone. */
    private static void secondNow(int timeInt) {
        // utc is the number of seconds since UTC midnight.
        long utc = System.currentTimeMillis() / 1000 % 86400;
        // The offset (timeInt - utc + 86400) % 86400 stays in 0..86399 seconds. For example, utc
        // 3600 and timeInt 32400 give 28800 s (+8 h), so the local clock reads 09:00. timeInt 1800
        // with utc 3600 gives 84600 s, so the local clock reads 00:30 on the next day. The second
        // of the day is right even though the date moves.
        TimeZone.setDefault(new SimpleTimeZone((int) ((timeInt - utc + 86400) % 86400) * 1000, "test"));
    }

    /** Whether the route notification, brought up to now, alerts. */
    private static boolean alertsAt(int timeInt) {
        secondNow(timeInt);
        // updateProgress reposts the notification for the shifted clock; the alert is read as the
        // DEFAULT_VIBRATE bit of what was posted.
        NotificationHelper.getInstance().updateProgress();
        return (notification().defaults & Notification.DEFAULT_VIBRATE) != 0;
    }

    @After
    public void stopPolling() {
        // A test may have torn the activity down already and nulled mRoute.
        if (mRoute != null) mRoute.pause().stop().destroy();
        // The route is static, so it must be cleared or the next test's activity would find it.
        RouteActivity.sResult = null;
    }

    @Test
    public void stepsAndMapShowTheRoute() throws Exception {
        Route route = route();
        // The route has two steps: L3, then L2.
        assertEquals(2, route.getSteps().size());
        RouteActivity.sResult = route;
        RouteActivity activity = show(new Intent());

        ExpandableListView steps = (ExpandableListView) activity.findViewById(R.id.fResultList).findViewById(R.id.eList);
        ExpandableListAdapter adapter = steps.getExpandableListAdapter();
        // One group per step plus one more, the arrival row, which the last test shows holds no
        // step.
        assertEquals(route.getSteps().size() + 1, adapter.getGroupCount());
        for (int i = 0; i < route.getSteps().size(); i++) assertSame(route.getSteps().get(i), adapter.getGroup(i));

        GoogleMap map = map(activity.getSupportFragmentManager().findFragmentById(R.id.fResultMap));
        int polylines = 0;
        // Each step accounts for one polyline per drawing path of its line, plus one.
        for (RouteStep step : route.getSteps()) polylines += step.getLine().getDrawingPaths().size() + 1;
        assertEquals(polylines, map.getPolylines().size());
        // The start and each step's end, then one vehicle per step.
        assertEquals(2 * route.getSteps().size() + 1, map.getMarkers().size());
        // Marker 0 is the start, and marker steps.size() is the last step's end, which is the
        // route end. With two steps, markers 0 to 2 are the start and the step ends, and 3 and 4
        // are the vehicles.
        assertEquals(Util.convert(route.getStart().getGeoPoint()), map.getMarkers().get(0).getPosition());
        assertEquals(Util.convert(route.getEnd().getGeoPoint()), map.getMarkers().get(route.getSteps().size()).getPosition());
    }

    @Test
    public void theRouteNotificationIsPostedAndTheAlarmUpdatesIt() throws Exception {
        Route route = route();
        RouteActivity.sResult = route;
        // Taken before the activity starts, so the posted text may match this or the directions
        // computed later.
        String before = directions(route);
        show(new Intent());
        Notification posted = notification();
        assertShowsDirections(route, before, posted);

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        before = directions(route);
        // Firing the next scheduled alarm's PendingIntent triggers the update, and idling the
        // looper runs it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The update posts a new Notification object rather than leaving the first in place.
        assertNotSame(posted, notification());
        assertShowsDirections(route, before, notification());
    }

    @Test
    public void theNotificationsKillActionClosesTheRouteAndTheLauncher() throws Exception {
        MainActivity main = MainActivityTest.start();
        // This route comes from planning in the launcher and taking the first result, so started
        // is the intent MainActivity sent and expects a result for.
        Intent started = MainActivityTest.pickFirstResult(main, MainActivityTest.plan(main, stop("Universidad"), stop("Vega Baja")));
        RouteActivity activity = show(started);

        // The notification's first action holds the kill intent; its saved intent is replayed into
        // the running route as a new intent.
        Intent kill = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        mRoute.newIntent(kill);
        assertTrue(activity.isFinishing());
        // The route finishes with result code -2, and handing that code to the launcher makes it
        // finish as well.
        assertEquals(-2, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(started, -2, null);
        assertTrue(main.isFinishing());
        // Android calls no onResume on the finishing launcher: the next launch opens.
        assertFalse(MainActivityTest.start().isFinishing());

        // Started afresh by the kill action, the route closes the same way.
        RouteActivity fresh = Robolectric.buildActivity(RouteActivity.class, kill).create().get();
        assertTrue(fresh.isFinishing());
        assertEquals(-2, shadowOf(fresh).getResultCode());
        // A launcher coming back after the kill closes too, and the kill is then spent.
        assertTrue(MainActivityTest.start().isFinishing());
        // The kill flag is reset once a launcher has closed on it.
        assertFalse(KillApplicationHelper.getInstance().isKilled());
    }

    @Test
    public void anAlertComesOnceBeforeEachStepStartsAndBeforeItEnds() {
        // The alert setting is stored as "2" before anything is shown; the timings below are
        // checked under that value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_App_notifications_alert", "2").commit();
        Route route = route();
        RouteStep first = route.getSteps().get(0), last = route.getSteps().get(1);
        TimeZone saved = TimeZone.getDefault();
        try {
            // Posts the route notification directly, without an activity; each alertsAt then moves
            // the clock and updates this one notification.
            NotificationHelper.getInstance().showNotification(route, null, false);
            // Calls run in time order against the same notification. An alert comes 50 s before
            // the first step starts, but not at 40 s before or 10 s after the start. Alerts come
            // again 50 s before that step's end and 50 s before the second step starts, and none
            // 10 s after the last step ends.
            assertTrue(alertsAt(first.getStartTime() - 50));
            assertFalse(alertsAt(first.getStartTime() - 40));
            assertFalse(alertsAt(first.getStartTime() + 10));
            assertTrue(alertsAt(first.getEndTIme() - 50));
            assertTrue(alertsAt(last.getStartTime() - 50));
            assertFalse(alertsAt(last.getEndTIme() + 10));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theBookmarkItemFollowsTheRoutesState() throws Exception {
        Route route = route();
        RouteActivity.sResult = route;
        // bMore opens the popup menu that holds the bookmark item.
        show(new Intent()).findViewById(R.id.bMore).performClick();
        MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuBookmark);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.addToBookmarks), item.getTitle());
        // Calls the popup's click listener directly, as a tap on the item would; the item's title
        // then flips to the remove text.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        assertTrue(BookmarkManager.getInstance().isBookmarked(route.getStart().getId(), route.getEnd().getId()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.removeFromBookmarks), item.getTitle());

        // Tears down the first activity and clears sResult, so the route is set again; the second
        // screen must take its bookmark state from BookmarkManager.
        stopPolling();
        RouteActivity.sResult = route;
        show(new Intent()).findViewById(R.id.bMore).performClick();
        item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuBookmark);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.removeFromBookmarks), item.getTitle());
    }

    @Test
    public void backLeavesNoRouteForALaterStart() throws Exception {
        RouteActivity.sResult = route();
        show(new Intent()).onBackPressed();
        // mRoute is nulled after the full teardown so the @After method does not tear it down a
        // second time.
        mRoute.pause().stop().destroy();
        mRoute = null;
        assertNull(RouteActivity.sResult);
    }

    @Test
    public void theSheetsTakeAProgressAfterTheTripsEndAndOneStillOnItsWayAfterBack() throws Exception {
        Route route = route();
        RouteActivity.sResult = route;
        RouteActivity activity = show(new Intent());
        FragmentManager fragments = activity.getSupportFragmentManager();
        RouteStepsListFragment steps = (RouteStepsListFragment) fragments.findFragmentById(R.id.fResultList);
        RouteMapFragment map = (RouteMapFragment) fragments.findFragmentById(R.id.fResultMap);
        TimeZone saved = TimeZone.getDefault();
        try {
            // Two progress snapshots are taken by moving the clock: 50 s before the first step
            // starts (waiting) and 10 s after the route ends (arrived).
            secondNow(route.getSteps().get(0).getStartTime() - 50);
            RouteProgress waiting = route.getCurrentProgress();
            secondNow(route.getEndTime() + 10);
            RouteProgress arrived = route.getCurrentProgress();
            // Setting arrived and then waiting checks that the steps sheet still takes a progress
            // after one past the trip's end.
            steps.setProgress(arrived);
            steps.setProgress(waiting);
            assertNotNull(activity.findViewById(R.id.iProgress));

            // After back, progress updates can still come in; they must leave the progress layout
            // empty and the indication hidden.
            activity.onBackPressed();
            steps.setProgress(arrived);
            map.setProgress(arrived);
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.lProgress)).getChildCount());
            assertEquals(View.GONE, activity.findViewById(R.id.lIndication).getVisibility());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theStepsArrivalRowHasNoStepAndAShortDragSnapsTheSheetBack() throws Exception {
        Route route = route();
        RouteActivity.sResult = route;
        RouteActivity activity = show(new Intent());
        ExpandableListView steps = (ExpandableListView) activity.findViewById(R.id.fResultList).findViewById(R.id.eList);
        // The group past the last step is the arrival row, and its group value is null.
        assertNull(steps.getExpandableListAdapter().getGroup(route.getSteps().size()));

        // The finger goes 60px up, a sixth of the way, and the sheet with it: it is let go where it
        // first touched the sheet.
        RouteStepsListFragment sheet = (RouteStepsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fResultList);
        View top = sheet.getView().findViewById(R.id.lTop);
        // Each pair is an action and a y: down at y 20, move to y -40 (60 px up), and up back at y
        // 20, all at x 10 and time 0.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, -40}, {MotionEvent.ACTION_UP, 20}}) {
            top.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        assertFalse(sheet.isExpanded());
    }
}
