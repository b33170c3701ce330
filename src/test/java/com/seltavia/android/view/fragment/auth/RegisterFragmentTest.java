package com.seltavia.android.view.fragment.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.view.activity.RegisterActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Random;

import static com.seltavia.android.view.activity.SplashActivityTest.next;
import static com.seltavia.android.view.activity.SplashActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    Activity screen;

    @Before
    public void openInIndia() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    TextView view(int id) {
        return screen.findViewById(id);
    }

    /** Types the number, ticks the terms as told and sends. */
    void send(String number, boolean terms) {
        view(R.id.phone_number).setText(number);
        ((CheckBox) view(R.id.cb_accept_terms)).setChecked(terms);
        screen.findViewById(R.id.fab_register).performClick();
    }

    @Test
    public void countryFromTheNetworkOrTheSpinnerFillsTheCode() throws Exception {
        Spinner countries = screen.findViewById(R.id.spinnerCountry);
        assertEquals("India", countries.getSelectedItem());
        assertEquals("91", view(R.id.country_isd_code).getText().toString());

        countries.setSelection(((ArrayAdapter<String>) countries.getAdapter()).getPosition("Germany"));
        Launch.run(100);
        assertEquals("49", view(R.id.country_isd_code).getText().toString());
    }

    @Test
    public void emptyFieldTermsNetworkAndInvalidNumberSaySo() throws Exception {
        send("", true);
        assertTrue(shows(screen, "Please enter correct combination of country code and/or phone number."));
        send("9812345678", false);
        assertTrue(shows(screen, "Please accept the Terms and Conditions to proceed."));
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("9812345678", true);
        assertTrue(shows(screen, "Please check your internet connection."));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        send("12345", true);
        assertTrue(shows(screen, "Phone Number is Invalid "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // that message goes
        assertFalse(Launch.texts(screen).contains("Phone Number is Invalid "));
        send("*#06#", true);   // libphonenumber cannot parse it
        assertTrue(shows(screen, "Phone Number is Invalid "));
    }

    @Test
    public void leavingWhileTheNumberIsSentIsNoCrash() throws Exception {
        send("98" + (10000000 + new Random().nextInt(89999999)), true);
        screen.recreate();
        Launch.run(1500);
    }

    @Test
    public void validNumberIsSentAndTheVerifyStepOpens() throws Exception {
        String number = "98" + (10000000 + new Random().nextInt(89999999));
        send(number, true);

        Intent next = next();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = ServiceApplication.getPreferences();
        assertEquals("91" + number + "@messaging.example", prefs.getString("uname", null));
        assertFalse(prefs.getString("pass", "").isEmpty());
        assertEquals("91" + number, prefs.getString("user_phone_number", null));
        Activity verify = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertTrue(Launch.texts(verify).contains("Enter the verification code sent to you by SMS."));
    }
}
