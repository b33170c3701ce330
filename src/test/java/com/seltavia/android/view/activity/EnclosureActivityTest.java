package com.seltavia.android.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.app.AppState;
import com.seltavia.android.model.AreaNode;
import com.seltavia.android.network.api.area.AreaApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnclosureActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    double[] place = Backend.place();
    AreaApi api = new AreaApi(app);

    @Before
    public void setUp() throws Exception {
        Backend.start();
        new Backend.User(app);
        AppState.setLatitude(null);
        AppState.setLongitude(null);
    }

    String submit(String name, double[] where) throws Exception {
        return ((JSONObject) Backend.call(cb -> api.submitGeo(Backend.enclosure(name, where), cb))).getString("node_name");
    }

    Activity start(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Launch.run(1000);
        return activity;
    }

    /** Taps the screen's submit button, the last in its layout. */
    void submit(Activity maps) throws Exception {
        ViewGroup layout = maps.findViewById(R.id.maps_layout);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }

    @SuppressWarnings("unchecked")
    List<AreaNode> subscribed() throws Exception {
        return api.parseAreas((JSONObject) Backend.call(cb -> api.fetchEnlistAll(null, cb)), "subscribed");
    }

    void near(double[] where) {
        AppState.setLatitude(where[0]);
        AppState.setLongitude(where[1]);
    }

    @Test
    public void enclosureShowsItsPostsOnly() throws Exception {
        String node = submit("Square", place);
        Backend.post("Concert tonight", place);
        Backend.post("Market", new double[]{place[0] + 0.05, place[1]});
        AreaNode enclosure = new AreaNode();
        enclosure.setNodeName(node);

        Activity screen = start(EnclosureActivity.class, new Intent(app, EnclosureActivity.class).putExtra("enclosure", (Serializable) enclosure));
        List<String> texts = Launch.texts(screen);
        assertTrue(texts.toString(), texts.contains("Concert tonight"));
        assertFalse(texts.contains("Market"));

        ((RecyclerView) screen.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        HomeActivityTest.recycled(screen.findViewById(R.id.recycler_view));
    }

    @Test
    public void nearbyEnclosuresAreSubscribedAndUnsubscribed() throws Exception {
        Activity screen = start(EnlistEnclosureActivity.class, new Intent(app, EnlistEnclosureActivity.class));
        assertTrue(Launch.texts(screen).contains("There are no enclosures near you."));

        String node = submit("Lake View", place);
        new Backend.User(app);
        near(place);
        screen = start(EnlistEnclosureActivity.class, new Intent(app, EnlistEnclosureActivity.class));
        assertTrue(Launch.texts(screen).contains("Lake View"));
        Switch subscribed = screen.findViewById(R.id.switch_subscribe);
        assertFalse(subscribed.isChecked());

        subscribed.performClick();
        Launch.run(500);
        assertEquals(node, subscribed().get(0).getNodeName());
        assertTrue(((Switch) screen.findViewById(R.id.switch_subscribe)).isChecked());

        ((Switch) screen.findViewById(R.id.switch_subscribe)).performClick();
        Launch.run(500);
        assertTrue(subscribed().isEmpty());
        assertFalse(((Switch) screen.findViewById(R.id.switch_subscribe)).isChecked());
    }

    @Test
    public void mapsListsNearbyAreasAndSubmitsANewEnclosure() throws Exception {
        submit("Old Town", place);
        new Backend.User(app);
        near(new double[]{place[0] + 0.02, place[1]});
        Activity maps = start(MapsActivity.class, new Intent(app, MapsActivity.class));
        assertTrue(Launch.texts(maps).contains("Old Town"));

        EditText name = maps.findViewById(R.id.et_area_name);
        name.setText("Harbour");
        submit(maps);
        Launch.run(1000);

        List<String> texts = Launch.texts(maps);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("The enclosure was submitted.", "Old Town", "Harbour")));
        assertEquals("", name.getText().toString());
    }

    @Test
    public void mapsNeedsANameAndALocation() throws Exception {
        Activity maps = start(MapsActivity.class, new Intent(app, MapsActivity.class));
        assertTrue(Launch.texts(maps).contains("There are no areas near you yet."));
        submit(maps);
        Launch.run(200);
        assertTrue(Launch.texts(maps).contains("Please enter a name for the enclosure."));

        ((EditText) maps.findViewById(R.id.et_area_name)).setText("Nowhere");
        submit(maps);
        Launch.run(200);
        assertTrue(Launch.texts(maps).contains("Please check whether your location services are enabled."));
    }
}
