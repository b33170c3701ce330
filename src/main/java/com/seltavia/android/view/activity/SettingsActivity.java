package com.seltavia.android.view.activity;

import android.os.Bundle;

import com.seltavia.android.view.fragment.SettingsFragment;

/**
 * Shows the app's settings
 */
public class SettingsActivity extends DelegatePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
