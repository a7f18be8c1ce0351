/*
 * Shows the preferences defined in `R.xml.preferences` and lets callers look them up through the
 * `PreferenceProvider` interface. If the hosting activity implements `OnSettingsFragmentListener`,
 * it is captured in `onAttach` and notified in `onViewCreated`, once the preferences are loaded
 * and `getPreference` can find them.
 */
package com.branero.metro.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.branero.metro.app.util.PreferenceProvider;
import com.branero.metroapp.R;

@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment implements PreferenceProvider {

	public static interface OnSettingsFragmentListener {
		public void onViewCreated(SettingsFragment fragment);

	}

	private OnSettingsFragmentListener mListener;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		addPreferencesFromResource(R.xml.preferences);

	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		if (mListener != null) {
			mListener.onViewCreated(this);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities that do not implement the listener still host the screen but receive no
		// callback.
		if (activity instanceof OnSettingsFragmentListener) {
			mListener = (OnSettingsFragmentListener) activity;
		}

	}

	@Override
	public Preference getPreference(String key) {
		return findPreference(key);
	}
}
