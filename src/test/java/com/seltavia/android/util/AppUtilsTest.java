package com.seltavia.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void referralFromADeepLinkIsStoredAndSentOnce() throws Exception {
        Backend.User referrer = new Backend.User(app);
        new Backend.User(app);
        Uri link = Uri.parse(ApiUrls.shareUrl).buildUpon().appendQueryParameter("ref", referrer.uname)
                .appendQueryParameter("timestamp", "1700000000").build();
        Activity opened = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Backend.call(cb -> AppUtils.handleDeepLink(opened, cb));
        assertEquals(referrer.uname, prefs.getString("recent_deep_link_ref_code", null));

        AppUtils.submitStoredReferral(prefs);
        Launch.run(1000);
        assertTrue(prefs.getBoolean("recent_deep_link_ref_updated_flag", false));
        assertFalse(prefs.contains("recent_deep_link_ref_code"));
        assertNull(Backend.call(cb -> AppUtils.updateUserReferral(referrer.uname, "1700000000", cb)));   // recorded once
    }
}
