// Stand-in for Google Play services analytics' GoogleAnalytics: one per process; hands out one
// Tracker per tracking id or configuration resource, and an app opt-out that makes trackers keep
// no hits. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Map<Object, Tracker> mTrackers = new HashMap<Object, Tracker>();
    private volatile boolean mAppOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return trackerFor(trackingId);
    }

    public Tracker newTracker(int configResId) {
        return trackerFor(configResId);
    }

    private synchronized Tracker trackerFor(Object key) {
        Tracker tracker = mTrackers.get(key);
        if (tracker == null) {
            tracker = new Tracker(this);
            mTrackers.put(key, tracker);
        }
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
