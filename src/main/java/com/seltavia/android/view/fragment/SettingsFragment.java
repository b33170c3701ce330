/*
 * Loads the preferences XML and registers itself as change listener for the post-notification
 * switch. When binding, it calls the listener once with the stored value (default true), so the
 * summary matches before the user changes anything. onPreferenceChange picks the summary from the
 * switch state for that key, leaves edit-text preferences alone, labels other types, and always
 * returns true, so every change is kept.
 */
package com.seltavia.android.view.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.seltavia.android.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	private final String tag = "SettingsFragment";

	
	/**
	 * Only switch preferences are run through onPreferenceChange when bound.
	 */
	private void bindPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(this);
		if (preference instanceof SwitchPreference) {
			onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
							.getBoolean(preference.getKey(), true));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		bindPreference(findPreference("PREFS_KEY_SHOW_POST_NOTIFICATIONS"));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.d(tag, "inside onPreferenceChange()");
		
		if (preference instanceof SwitchPreference) {
			SwitchPreference switchPreference = (SwitchPreference) preference;

			// newValue is cast and unboxed, so a non-Boolean value would throw.
			if ((Boolean) newValue == true) {
				// Keys other than the post-notification one leave the summary unchanged.
				switch (switchPreference.getKey()) {
				case "PREFS_KEY_SHOW_POST_NOTIFICATIONS":
					switchPreference.setSummary(
							"Notification for all posts is enabled.");
					break;
				}
			}

			else {
				switch (switchPreference.getKey()) {
				case "PREFS_KEY_SHOW_POST_NOTIFICATIONS":
					switchPreference.setSummary(
							"Notification for all posts is disabled, except for the filtered ones.");
					break;
				}
			}
		}
		
		// EditTextPreference
		else if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPreference = (EditTextPreference) preference;
		}
		
		else {
			preference.setSummary("Not switchPreference");
		}

		return true;
	}
}
