/*
 * Shows the activity_user_activity layout in an AppCompat activity and does nothing else.
 */
package com.seltavia.android.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.seltavia.android.R;

public class UserActivityActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_activity);
    }
}
