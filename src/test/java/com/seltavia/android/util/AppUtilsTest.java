package com.seltavia.android.util;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.seltavia.android.Backend;
import com.seltavia.android.app.ServiceApplication;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void locationPermissionGrantedToTheFragmentRestoredWithTheScreen() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment restored = new LocationPermissionHelper.RequestFragment();   // as the framework makes it anew
        screen.getSupportFragmentManager().beginTransaction().add(restored, "location_permission").commitNow();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        restored.onRequestPermissionsResult(0, new String[0], new int[0]);
    }
}
