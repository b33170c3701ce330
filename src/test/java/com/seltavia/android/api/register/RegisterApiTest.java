package com.seltavia.android.api.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.view.activity.RegisterActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    RegisterApi api = new RegisterApi(RuntimeEnvironment.getApplication());

    @Test
    public void registersVerifiesAndChecksCredentials() throws Exception {
        String number = Backend.number();
        JSONObject registered = (JSONObject) Backend.call(cb -> api.requestRegistration(number, cb));
        assertEquals(number.substring(1) + "@messaging.example", registered.getString("username"));
        assertFalse(registered.getString("password").isEmpty());

        String code = Backend.code(number);
        JSONObject verified = (JSONObject) Backend.call(cb -> api.requestVerification(number, code, cb));
        assertTrue(verified.getBoolean("is_new_user"));
        assertEquals(registered.getString("username"), verified.getJSONObject("creds").getString("username"));
        assertTrue(verified.getJSONObject("creds").isNull("first_name"));

        ServiceApplication.getPreferences().edit().putString("client_key", verified.getJSONObject("creds").getString("client_key"))
                .putString("client_secret", verified.getJSONObject("creds").getString("client_secret")).commit();
        assertTrue(((JSONObject) Backend.call(cb -> api.verifyCredentials(cb))).getBoolean("success"));
    }

    @Test
    public void wrongCodeAndMissingCredentialsAreRefused() throws Exception {
        String number = Backend.number();
        Backend.call(cb -> api.requestRegistration(number, cb));
        String wrong = Backend.code(number).equals("12345") ? "54321" : "12345";
        JSONObject answer = (JSONObject) Backend.call(cb -> api.requestVerification(number, wrong, cb));
        assertFalse(answer.getBoolean("success"));
        assertFalse(answer.has("creds"));

        assertFalse(((JSONObject) Backend.call(cb -> api.verifyCredentials(cb))).getBoolean("success"));
    }

    @Test
    public void numberInUseOnAnotherDeviceMovesAfterThePrompt() throws Exception {
        Backend.User first = new Backend.User(RuntimeEnvironment.getApplication());
        ServiceApplication.getPreferences().edit().clear().commit();   // another device, without creds

        Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        RegisterApi onScreen = new RegisterApi(screen);
        Backend.call(cb -> onScreen.requestRegistration(first.number, cb));
        String code = Backend.code(first.number);
        Object[] moved = {null};
        onScreen.requestVerification(first.number, code, (key, result) -> moved[0] = result);
        Launch.run(1000);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.run(1000);

        JSONObject creds = ((JSONObject) moved[0]).getJSONObject("creds");
        assertFalse(((JSONObject) moved[0]).getBoolean("is_new_user"));
        assertEquals(first.uname, creds.getString("username"));
        assertNotEquals(first.key, creds.getString("client_key"));
        first.use();   // the first device's creds no longer hold
        assertFalse(((JSONObject) Backend.call(cb -> api.verifyCredentials(cb))).getBoolean("success"));
    }
}
