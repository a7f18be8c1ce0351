/*
 * Shows the label of the chosen entry as the list preference's summary. It refreshes that summary
 * whenever the value is set.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {

    public MyListPreference(Context context) {
        this(context, null);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {

        // Returns the display label for the stored value, so the summary always reflects the
        // current choice.
        return getEntry();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Tells the preference framework to rebind, which is what makes the summary above refresh
        // after a change.
        notifyChanged();
    }

}
