// Stand-in for Google Play services analytics' HitBuilders: EventBuilder collects an event's
// category, action, label and value into the map a Tracker is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {

        private final Map<String, String> mValues = new HashMap<String, String>();

        public EventBuilder() {
            // These keys differ from those of the real HitBuilders, which uses "&t", "&ec", "&ea",
            // "&el" and "&ev".
            mValues.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            mValues.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mValues.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mValues.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mValues.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mValues);
        }
    }
}
