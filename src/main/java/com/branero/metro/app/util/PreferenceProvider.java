/*
 * Declares a lookup from a key to a Preference object.
 */
package com.branero.metro.app.util;

import android.preference.Preference;

public interface PreferenceProvider {

	public Preference getPreference(String key);
}
