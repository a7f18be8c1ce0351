/*
 * Sends Google Analytics events for user actions, but only while a boolean preference is true; it
 * is false by default. The class is a singleton: init builds the instance, and getInstance fails
 * until init has run. Trackers are cached per TrackerName. When enabled, the constructor creates
 * them up front; otherwise getTracker creates them on first use. Each add method checks the flag,
 * takes the app tracker and sends an event. The event's category, action and label are turned into
 * fixed English text by the private getString translators.
 */
package com.branero.metro.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.branero.metroapp.R;

import java.util.HashMap;

/**
 * Manages google analytics
 */
public class UsageStatisticsManager {

	/**
	 * Assigned by init; each later init replaces it, together with its tracker cache.
	 */
	private static UsageStatisticsManager sInstance;
	private Context mContext;
	/**
	 * Filled only through getTracker, so it holds at most one tracker per name.
	 */
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private SharedPreferences mPrefs;
	private static final String ENABLED_KEY = "UsageStatsEnabled";

	private UsageStatisticsManager(Context ctx) {
		mContext = ctx;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// While disabled, no trackers are built here. If usage is enabled later, getTracker builds
		// them lazily on the first event.
		if (!isEnabled())
			return;

		// initilize trackers
		for (TrackerName name : TrackerName.values()) {
			getTracker(name);
		}

	}

	/**
	 * Returns if the usage is enabled or not. By default it's disabled
	 * 
	 * @return if usage statistics are enabled
	 */
	private boolean isEnabled() {
		// Read on every call, so setUsageStatisticsEnabled affects the next event without another
		// init.
		return mPrefs.getBoolean(ENABLED_KEY, false);
	}

	/**
	 * Returns the {@link UsageStatisticsManager}
	 * 
	 * @return the {@link UsageStatisticsManager}
	 */
	public synchronized static UsageStatisticsManager getInstance() {
		// ExceptionInInitializerError is an Error, so a caller's catch of Exception does not catch
		// it.
		if (sInstance == null) {
			throw new ExceptionInInitializerError(
					"Class UsageStatisticsManager is singleton and must be initialized");
		}
		return sInstance;
	}

	/**
	 * Inits the usage statistics manager. Must be called before any use is
	 * asked and only once
	 */
	public synchronized static void init(Context ctx) {
		sInstance = new UsageStatisticsManager(ctx);
	}

	/**
	 * Set if UsageStatistics are enabled or not
	 */
	public void setUsageStatisticsEnabled(boolean enable) {
		// commit writes synchronously, so the new value is in place before this returns.
		mPrefs.edit().putBoolean(ENABLED_KEY, enable).commit();
	}

	/**
	 * Synchronized so two threads asking for a missing name create only one tracker. APP_TRACKER
	 * is built from the id in a string resource; every other name is built from the global_tracker
	 * XML config.
	 */
	private synchronized Tracker getTracker(TrackerName name) {
		if (!mTrackers.containsKey(name)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
			Tracker t = null;
			if (name == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(mContext.getResources().getString(R.string.gAnalyticsId));
			} else {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(name, t);
		}
		return mTrackers.get(name);

	}

	/**
	 * Adds a general event
	 */
	public void addGeneralEvent(GeneralActions action) {
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		// For example, addGeneralEvent(SHARE_STOP) sends category "General" with action "Has
		// shared stop".
		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.GENERAL))
				.setAction(getString(action)).build());
	}

	/**
	 * Adds a search event
	 */
	public void addSearchEvent(SearchActions action) {
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.SEARCH))
				.setAction(getString(action)).build());
	}

	/**
	 * Adds a route event
	 */
	public void addRouteEvent(RouteActions action) {
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.ROUTE))
				.setAction(getString(action)).build());
	}

	/**
	 * Same as the single-argument form, with a numeric value attached to the hit.
	 */
	public void addRouteEvent(RouteActions action, long value) {
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.ROUTE))
				.setAction(getString(action)).setValue(value).build());
	}

	/**
	 * Always uses action "Route"; the caller's text goes into the label.
	 */
	public void addRoute(String label) {
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.ROUTE))
				.setAction(getString(RouteActions.ROUTE)).setLabel(label).build());
	}

	public void addCardEvent(CardActions action){
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.CARDS))
				.setAction(getString(action)).build());
	}
	
	/**
	 * For example, (ADDED_CARD, NFC_AND_IMAGE, 1) sends "Cards", "Added card", label "By NFC with
	 * image" and value 1; the int widens to long.
	 */
	public void addCardEvent(CardActions action, AddCardLabels label, int value){
		if (!isEnabled())
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(getString(EventCategory.CARDS))
				.setAction(getString(action)).setLabel(getString(label)).setValue(value).build());
	}
	
	/*
	 * Translators
	 */

	private String getString(EventCategory e) {
		// Java needs a return after a switch that has no default, so the fallback below also
		// covers it.
		switch (e) {
		case GENERAL:
			return "General";
		case SEARCH:
			return "Searchs";
		case SETTINGS:
			return "Settings";
		case ROUTE:
			return "Route";
		case CARDS:
			return "Cards";
		}
		// A constant added later without a case here is sent under its enum name.
		return e.name();
	}

	private String getString(GeneralActions a) {
		switch (a) {
		case DRAG_SELECTED_STOP:
			return "Drag selected stop";
		case NAVIGATE_TO_STOP:
			return "Use navigate to stop";
		case OPEN_SLIDE_MENU:
			return "Has open slide menu";
		case SHARE_STOP:
			return "Has shared stop";
		case BOOKMARKED_STOP:
			return "Has bookmarked stop";
		case BOOKMARKED_ROUTE:
			return "Has bookmarked route";
		}
		// Like every translator here, an uncased constant falls back to its enum name rather than
		// null.
		return a.name();
	}

	private String getString(SearchActions action) {
		switch (action) {
		case CHANGED_PARAMETERS:
			return "Has changed search parameters";
		case CHANGED_TIME:
			return "Has changed time";
		case FILTERED_TEXT:
			return "Has filtered text";
		case FOUND_IN_FIND_IN_MAP:
			return "Has find stop in find in map map";
		case FOUND_IN_MAIN_MAP:
			return "Has selected stop in main map";
		case NEAR_ME_SELECTED:
			return "Has choosed near me stop";
		case SCROLLED_TO_FIND:
			return "Has scrolled the list to find";
		case USED_BOOKMARK:
			return "Has choosed a bookmark";
		case USED_BOOKMARKED_ROUTE:
			return "Has used bookmarked route";
		case USED_RECENT:
			return "Has used recent history";
		case USED_RECENT_ROUTE:
			return "Has used recent route";
		}
		return action.name();
	}

	private String getString(RouteActions r) {
		switch (r) {
		case ROUTE:
			return "Route";
		case CHOOSEN_ROUTE:
			return "Choosen route";
		case DETAILS_EXPANDED:
			return "Expanded route details";
		case DISMISS_BY_NOTIFICATION:
			return "Dismissed by notification";
		case NOTIFICATION_CLICKED:
			return "Clicked on notification/directions";
		}
		return r.name();
	}

	private String getString(CardActions action){
		switch (action) {
		case ADDED_CARD:
			return "Added card";
		case CARD_TRAVELS_CHECKED_IN_RESULT:
			return "Card travels checked in result";
		case EDITED_CARD:
			return "Card edited";
		}
		return action.name();
	}
	
	/**
	 * Produces the label text for the three-argument addCardEvent.
	 */
	private String getString(AddCardLabels label){
		switch (label) {
		case NFC:
			return "By NFC";
		case NFC_AND_IMAGE:
			return "By NFC with image";
		case TYPING:
			return "By typing";
		case TYPING_AND_IMAGE:
			return "By typing with image";
		case EDIT_IMAGE:
			return "Edited image";
		case EDIT_NO_IMAGE:
			return "Edited no image";
		}
		return label.name();
	}
	
	/*
	 * Enums
	 */

	public enum TrackerName {
		APP_TRACKER, // unique to the app
		GLOBAL_TRACKER, // global for all apps
	}

	public enum EventCategory {
		GENERAL, SEARCH, SETTINGS, ROUTE, CARDS
	}

	public enum GeneralActions {
		OPEN_SLIDE_MENU, DRAG_SELECTED_STOP, SHARE_STOP, NAVIGATE_TO_STOP, BOOKMARKED_STOP, BOOKMARKED_ROUTE
	}

	public enum SearchActions {
		FILTERED_TEXT, USED_RECENT, USED_BOOKMARK, SCROLLED_TO_FIND, NEAR_ME_SELECTED
		, FOUND_IN_MAIN_MAP, FOUND_IN_FIND_IN_MAP, CHANGED_TIME, CHANGED_PARAMETERS,
		USED_RECENT_ROUTE, USED_BOOKMARKED_ROUTE
	}

	public enum RouteActions {
		CHOOSEN_ROUTE, NOTIFICATION_CLICKED, DISMISS_BY_NOTIFICATION, DETAILS_EXPANDED, ROUTE
	}

	public enum CardActions {
		ADDED_CARD, EDITED_CARD, CARD_TRAVELS_CHECKED_IN_RESULT
	}
	
	public enum AddCardLabels{ // also used for edit 
		TYPING, NFC, TYPING_AND_IMAGE , NFC_AND_IMAGE, EDIT_IMAGE, EDIT_NO_IMAGE
	}
}
