package com.seltavia.android.network.api.area;

import android.app.Application;
import android.location.Location;

import com.seltavia.android.Backend;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.AreaNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AreaApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    AreaApi api = new AreaApi(app);

    List<AreaNode> enlisted(Location location, String group) throws Exception {
        return api.parseAreas((JSONObject) Backend.call(cb -> api.fetchEnlistAll(location, cb)), group);
    }

    @Test
    public void submittedEnclosureIsListedNearbyAndSubscribedTo() throws Exception {
        new Backend.User(app);
        double[] place = Backend.place();
        JSONObject open = Backend.enclosure("Lake View", place);
        open.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).remove(4);   // a ring not closed
        assertFalse(((JSONObject) Backend.call(cb -> api.submitGeo(open, cb))).getBoolean("success"));
        String node = ((JSONObject) Backend.call(cb -> api.submitGeo(Backend.enclosure("Lake View", place), cb))).getString("node_name");

        Location location = new Location("test");
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        new Backend.User(app);
        assertEquals(Collections.singletonList("Lake View"), api.parseAreaNames((JSONArray) Backend.call(cb -> api.fetchAreas(location, cb))));
        AreaNode near = enlisted(location, "unsubscribed").get(0);
        assertEquals(node, near.getNodeName());
        assertEquals("Lake View", near.getAreaName());
        assertFalse(near.isVerified());
        assertTrue(enlisted(location, "subscribed").isEmpty());

        assertTrue(((JSONObject) Backend.call(cb -> api.subscribe(node, cb))).getBoolean("success"));
        assertEquals(node, enlisted(location, "subscribed").get(0).getNodeName());
        assertTrue(((JSONObject) Backend.call(cb -> api.unsubscribe(node, cb))).getBoolean("success"));
        assertEquals("unsubscribed", enlisted(location, "unsubscribed").get(0).getGroup());
    }

    @Test
    public void failedRequestGivesNoAreas() throws Exception {
        String url = ApiUrls.areaUrl;
        ApiUrls.areaUrl = url + "/none";   // the stand-in answers 404
        try {
            assertNull(Backend.call(cb -> api.fetchAreas(null, cb)));
        } finally {
            ApiUrls.areaUrl = url;
        }
    }
}
