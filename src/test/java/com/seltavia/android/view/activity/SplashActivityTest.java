package com.seltavia.android.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = ServiceApplication.getPreferences();

    /** The next screen the app opened, waiting up to 10 s for it (null when none). */
    public static Intent next() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) Launch.run(50);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Whether the screen shows the text within 5 s, the clock going on meanwhile (e.g. for a Snackbar's animations). */
    public static boolean shows(Activity screen, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !Launch.texts(screen).contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return Launch.texts(screen).contains(text);
    }

    /** A user with a first and last name, set as UserProfileActivity sets them. */
    public static Backend.User named(Context context) throws Exception {
        Backend.User user = new Backend.User(context);
        Map<String, String> params = new HashMap<>();
        params.put("first_name", "Ann");
        params.put("last_name", "Lee");
        Backend.call(cb -> ApiClient.sendRequest(Request.Method.POST, ApiUrls.userNameUrl, params, cb));
        return user;
    }

    Intent launch(Intent intent) throws InterruptedException {
        Launch.hostService();
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return next();
    }

    @Test
    public void launcherWithoutCredentialsOfflineGoesToSignUp() throws Exception {
        assertTrue(app instanceof ServiceApplication);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Launch.hostService();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity screen = Launch.follow(launcher, 500);

        assertEquals(RegisterActivity.class, screen.getClass());
    }

    @Test
    public void refusedCredentialsGoToSignUp() throws Exception {
        prefs.edit().putString("client_key", "stale").putString("client_secret", "stale").commit();
        assertEquals(RegisterActivity.class.getName(), launch(new Intent(app, SplashActivity.class)).getComponent().getClassName());
    }

    @Test
    public void validCredentialsSyncTheTokenSendTheReferralAndGoHome() throws Exception {
        Backend.User referrer = named(app);
        named(app);
        prefs.edit().putBoolean("push_token_is_updated", true).putString("push_token", "token-1").commit();
        Uri link = Uri.parse(ApiUrls.shareUrl + "?ref=" + referrer.uname + "&timestamp=1700000000");

        Intent opened = launch(new Intent(Intent.ACTION_MAIN, link, app, SplashActivity.class));

        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(prefs.contains("push_token"));
        Launch.run(1000);
        assertFalse(prefs.contains("recent_deep_link_ref_code"));   // sent
        assertNull(Backend.call(cb -> AppUtils.updateUserReferral(referrer.uname, "1700000000", cb)));   // recorded already
    }

    @Test
    public void sharedLinkOpensThatPost() throws Exception {
        named(app);
        String slug = Backend.post("Shared", Backend.place());

        Intent opened = launch(new Intent(Intent.ACTION_MAIN, Uri.parse(ApiUrls.shareUrl + slug), app, SplashActivity.class));

        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(slug, ((ChatInfo) opened.getSerializableExtra("Campaign")).getChatId());
        assertFalse(prefs.contains("recent_deep_link_shared_content"));
    }

    @Test
    public void aCodeOfANewerServerIsPassedOver() throws Exception {
        named(app);
        Cache.Entry answer = new Cache.Entry();   // the server's answer, as the queue keeps it
        answer.data = "{\"success\":true,\"codes\":[\"NEWER_CODE\"]}".getBytes();
        answer.ttl = answer.softTtl = Long.MAX_VALUE;
        VolleyManager.getInstance().getRequestQueue().getCache().put(new UrlBuilder().buildUrl(ApiUrls.actionUrl, null), answer);
        assertEquals(HomeActivity.class.getName(), launch(new Intent(app, SplashActivity.class)).getComponent().getClassName());
    }

    @Test
    public void pendingCodesAreLoadedBeforeGoingOn() throws Exception {
        // moved to this device: the push token is to be refreshed, then the app goes on
        Backend.User user = named(app);
        Backend.call(cb -> new RegisterApi(app).requestRegistration(user.number, cb));
        Map<String, String> params = new HashMap<>();
        params.put("ph_num", user.number);
        params.put("ver_code", Backend.code(user.number));
        JSONObject creds = ((JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.POST, ApiUrls.verifyUrl + "/confirm", params, cb))).getJSONObject("creds");
        user.key = creds.getString("client_key");
        user.secret = creds.getString("client_secret");
        user.use();

        Intent again = launch(new Intent(app, SplashActivity.class));
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), launch(again).getComponent().getClassName());

        // no names yet: the profile is to be completed
        Backend.User unnamed = new Backend.User(app);
        Intent profile = launch(new Intent(app, SplashActivity.class));
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(unnamed.uname, profile.getStringExtra("username"));
        assertFalse(profile.getBooleanExtra("is_profile_complete", true));
    }
}
