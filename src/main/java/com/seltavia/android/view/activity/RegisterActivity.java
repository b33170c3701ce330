package com.seltavia.android.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.view.fragment.auth.RegisterFragment;
import com.seltavia.android.view.fragment.auth.VerifyFragment;

/**
 * Signs the user up: the phone number first, then the code sent to it while that code is still valid
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        if (savedInstanceState == null) {
            SharedPreferences preferences = ServiceApplication.getPreferences();
            long otpSentTime = preferences.getLong("otp_countdown", -1);

            // A code sent less than 120 seconds ago can still be entered
            Fragment fragment;
            if (otpSentTime != -1 && AppUtils.nowInSeconds() - otpSentTime < 120
                    && preferences.getString("user_phone_number", null) != null)
                fragment = new VerifyFragment();
            else
                fragment = new RegisterFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.register_container, fragment)
                    .commit();
        }
    }
}
