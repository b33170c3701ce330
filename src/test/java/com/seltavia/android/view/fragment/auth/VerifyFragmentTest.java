package com.seltavia.android.view.fragment.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.view.activity.RegisterActivity;
import com.seltavia.android.view.activity.SplashActivity;
import com.seltavia.android.view.activity.UserProfileActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static com.seltavia.android.view.activity.SplashActivityTest.next;
import static com.seltavia.android.view.activity.SplashActivityTest.shows;
import static com.seltavia.android.view.activity.SplashActivityTest.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyFragmentTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = ServiceApplication.getPreferences();

    /** Signs the number up as RegisterFragment does, the code sent the given seconds ago; opens the verify step. */
    Activity signUp(String number, long secondsAgo) throws Exception {
        JSONObject sent = (JSONObject) Backend.call(cb -> new RegisterApi(app).requestRegistration(number, cb));
        prefs.edit().putString("uname", sent.getString("username")).putString("pass", sent.getString("password"))
                .putLong("otp_countdown", AppUtils.nowInSeconds() - secondsAgo).putString("user_phone_number", number).commit();
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    void enter(Activity screen, String code) throws Exception {
        ((TextView) screen.findViewById(R.id.etVerificationCode)).setText(code);
        screen.findViewById(R.id.fab_verify).performClick();
    }

    /** An SMS arriving, as the phone broadcasts it: an SMS-DELIVER PDU from 1234 with the text in GSM 7-bit. */
    void sms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(received, null);
        Launch.run(100);
    }

    @Test
    public void countdownRunsForWhatIsLeftThenGoesBackToSplash() throws Exception {
        Activity screen = signUp(Backend.number(), 100);
        String[] shown = ((TextView) screen.findViewById(R.id.tvCountDownTimer)).getText().toString().split(" : ");
        long left = Long.parseLong(shown[0]) * 60 + Long.parseLong(shown[1]);
        assertTrue(left <= 20 && left > 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 1));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingBeforeTheCountdownEndsIsNoCrash() throws Exception {
        signUp(Backend.number(), 115).recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void codeFromTheSmsSignsInAndTheProfileIsToBeCompleted() throws Exception {
        String number = Backend.number();
        signUp(number, 0);
        String code = Backend.code(number);
        sms("Your code is " + code);   // not from SeltaVia
        Launch.run(1000);
        assertNull(shadowOf(app).peekNextStartedActivity());

        sms("SeltaVia verification code: " + code);

        Intent next = next();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("is_profile_complete", true));
        assertEquals(number.substring(1) + "@messaging.example", next.getStringExtra("username"));
        assertEquals(prefs.getString("client_secret", "none"), AppState.getToken());
        assertTrue(prefs.getBoolean("is_new_user", false));
        assertFalse(prefs.contains("otp_countdown"));
    }

    @Test
    public void numberInUseIsMovedOnceConfirmedAndANamedUserGoesOn() throws Exception {
        Backend.User user = named(app);
        prefs.edit().clear().commit();   // another device
        Activity screen = signUp(user.number, 0);
        enter(screen, Backend.code(user.number));
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) Launch.run(50);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This number is in use on another device. Move your account to this device?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(user.uname, prefs.getString("uname", null));
        assertNotEquals(user.key, prefs.getString("client_key", user.key));
    }

    @Test
    public void wrongCodeOrNoNetworkSaySo() throws Exception {
        String number = Backend.number();
        Activity screen = signUp(number, 0);
        enter(screen, Backend.code(number).equals("12345") ? "54321" : "12345");
        assertTrue(shows(screen, "INVALID VERIFICATION CODE"));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter(screen, Backend.code(number));
        assertTrue(shows(screen, "Please check your internet connection."));
        assertEquals(View.GONE, screen.findViewById(R.id.pb_verifying_user).getVisibility());
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
