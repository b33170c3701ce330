package com.seltavia.android.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.seltavia.android.Backend;
import com.seltavia.android.app.ServiceApplication;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = ServiceApplication.getPreferences();

    @Test
    public void pendingPushTokenIsSentOnce() throws Exception {
        new Backend.User(app);
        prefs.edit().putBoolean("push_token_is_updated", true).putString("push_token", "token-1").commit();
        assertTrue(((JSONObject) Backend.call(cb -> AppUtils.updatePushToken(app, prefs, cb))).getBoolean("success"));
        assertFalse(prefs.contains("push_token"));
        assertNull(Backend.call(cb -> AppUtils.updatePushToken(app, prefs, cb)));   // nothing left to send
    }
}
