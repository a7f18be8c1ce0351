// Stand-in for Google Play services analytics' Tracker: keeps every hit it is sent, in order,
// unless the app has opted out. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public synchronized void send(Map<String, String> hit) {
        if (mAnalytics.getAppOptOut()) return;
        mHits.add(new HashMap<String, String>(hit));
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
