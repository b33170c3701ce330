package com.seltavia.android.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.util.ApiClient;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.seltavia.android.view.activity.SplashActivityTest.next;
import static com.seltavia.android.view.activity.SplashActivityTest.shows;
import static com.seltavia.android.view.activity.SplashActivityTest.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void incompleteProfileSendsTheNamesAndGoesOn() throws Exception {
        Backend.User user = new Backend.User(app);
        Intent intent = new Intent(app, UserProfileActivity.class).putExtra("username", user.uname).putExtra("is_profile_complete", false);
        Activity screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        assertTrue(Launch.texts(screen).contains("Please complete your profile."));

        screen.findViewById(R.id.btn_submit_name).performClick();
        assertTrue(shows(screen, "Please enter your first and last name."));

        ((TextView) screen.findViewById(R.id.et_first_name)).setText("Ann");
        ((TextView) screen.findViewById(R.id.et_last_name)).setText("Lee");
        screen.findViewById(R.id.btn_submit_name).performClick();

        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        JSONObject stored = (JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.userUrl, null, cb));
        assertEquals("Ann", stored.getString("first_name"));
        assertEquals("Lee", stored.getString("last_name"));
    }

    @Test
    public void profileShowsTheNameAndPosts() throws Exception {
        Backend.User user = named(app);
        double[] place = Backend.place();
        Backend.post("First post", place);
        Backend.post("Second post", place);

        Intent intent = new Intent(app, UserProfileActivity.class).putExtra("username", user.uname);
        Activity screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        assertTrue(shows(screen, "Ann Lee"));
        assertTrue(shows(screen, "First post"));
        assertTrue(Launch.texts(screen).contains("Second post"));
        HomeActivityTest.recycled(screen.findViewById(R.id.recycler_view));

        // another user's profile: no listing of the viewer's own posts, and the Message button
        named(app);
        Backend.post("Viewer's post", place);
        screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        assertTrue(shows(screen, "Ann Lee"));
        Launch.run(1000);
        assertFalse(Launch.texts(screen).contains("Viewer's post"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_open_chat).getVisibility());
    }
}
