package com.seltavia.android.util;

import android.app.Application;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Requests through ApiClient, with the URLs UrlBuilder makes. */
@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();

    JSONObject send(int method, String url, Map<String, String> params) throws Exception {
        return (JSONObject) Backend.call(cb -> ApiClient.sendRequest(method, url, params, cb));
    }

    @Test
    public void parametersArriveEncodedWithTheCredentials() throws Exception {
        Backend.User user = new Backend.User(app);
        assertEquals("PROFILE_NOT_COMPLETE", send(Request.Method.GET, ApiUrls.actionUrl, null).getJSONArray("codes").getString(0));
        Map<String, String> names = new HashMap<>();
        names.put("first_name", "Zoë & Co");
        names.put("last_name", "O'Neil+1 ?=#");
        send(Request.Method.POST, ApiUrls.userNameUrl, names);

        Map<String, String> query = new HashMap<>();
        query.put("uname", user.uname);
        JSONObject info = send(Request.Method.GET, ApiUrls.userUrl, query);
        assertEquals("Zoë & Co", info.getString("first_name"));
        assertEquals("O'Neil+1 ?=#", info.getString("last_name"));
        assertFalse(send(Request.Method.GET, ApiUrls.actionUrl, null).has("codes"));
    }

    @Test
    public void callsWithoutValidCredentialsFail() throws Exception {
        new Backend.User(app);
        ServiceApplication.getPreferences().edit().putString("client_secret", "not-the-secret").commit();
        assertFalse(send(Request.Method.GET, ApiUrls.actionUrl, null).getBoolean("success"));
        ServiceApplication.getPreferences().edit().clear().commit();
        JSONObject answer = send(Request.Method.GET, ApiUrls.selfAllUrl, null);
        assertFalse(answer.getBoolean("success"));
        assertEquals("INVALID_CREDENTIALS", answer.getString("err"));
    }
}
