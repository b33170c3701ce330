package com.seltavia.android.api.user;

import android.app.Application;
import android.location.Location;

import com.seltavia.android.Backend;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.network.api.area.AreaApi;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    UserApi api = new UserApi(app);

    @Test
    public void userInfoOfAnotherUser() throws Exception {
        Backend.User other = new Backend.User(app);
        Backend.post("Free books", Backend.place());
        new Backend.User(app);
        JSONObject info = (JSONObject) Backend.call(cb -> api.fetchProfile(other.uname, cb));
        assertTrue(info.getLong("time_of_joining") > 0);
        assertEquals("user", info.getString("user_type"));
        assertEquals(0, info.getInt("performance_index"));
        assertTrue(info.isNull("first_name"));
        assertEquals(0, info.getInt("is_blocked"));
    }

    @Test
    public void locationUpdateNamesTheEnclosuresThere() throws Exception {
        new Backend.User(app);
        double[] place = Backend.place();
        Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Old Town", place), cb));
        Location location = new Location("test");
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        JSONObject updated = (JSONObject) Backend.call(cb -> api.updateLocation(location, cb));
        assertEquals("Old Town", updated.getJSONArray("nodes").getJSONObject(0).getString("area_name"));
    }

    @Test
    public void deletedUserIsGone() throws Exception {
        Backend.User user = new Backend.User(app);
        assertTrue(((JSONObject) Backend.call(cb -> api.deleteUser(cb))).getBoolean("success"));
        assertFalse(((JSONObject) Backend.call(cb -> new RegisterApi(app).verifyCredentials(cb))).getBoolean("success"));
        new Backend.User(app);
        assertNull(Backend.call(cb -> api.fetchProfile(user.uname, cb)));
    }
}
