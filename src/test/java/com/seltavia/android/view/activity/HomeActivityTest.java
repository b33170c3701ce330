package com.seltavia.android.view.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.network.api.area.AreaApi;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    HomeActivity home;
    RecyclerView list;

    @Before
    public void noLocation() {
        AppState.setLatitude(null);
        AppState.setLongitude(null);
    }

    void open() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        Launch.run(1500);
        list = home.findViewById(R.id.recycler_view);
    }

    boolean shown(int card, int id) {
        return list.findViewHolderForAdapterPosition(card).itemView.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Binds the first card to a post with an image and both marks, then to a plain post: the card shows it plain. */
    public static void recycled(RecyclerView list) {
        ChatInfo shown = new ChatInfo();
        shown.setDescription("http://127.0.0.1/a.png");
        shown.setMuted(true);
        shown.setPinned(true);
        ((ItemListAdapter) list.getAdapter()).setItems(List.of(shown, new ChatInfo()));
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(0);
        TextView header = card.itemView.findViewById(R.id.txtHeader);
        list.getAdapter().onBindViewHolder(card, 0);
        list.getAdapter().onBindViewHolder(card, 1);
        assertTrue(header.getBackground() == null && header.getCurrentTextColor() != Color.WHITE);
        for (int id : new int[]{R.id.img_view_is_admin_post, R.id.img_view_is_blocked}) assertEquals(View.GONE, card.itemView.findViewById(id).getVisibility());
    }

    @Test
    public void postsNearTheLocationListAsCardsAndMoreLoad() throws Exception {
        double[] place = Backend.place(), nearBy = {place[0] + 0.05, place[1]};
        new Backend.User(app);
        for (int i = 1; i <= ApiUrls.pageSize; i++) Backend.post("Post " + i, nearBy);
        new Backend.User(app);
        Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Market", place), cb));
        Backend.post("Market day", place);
        AppState.setLatitude(place[0]);
        AppState.setLongitude(place[1]);

        open();
        assertEquals(ApiUrls.pageSize, list.getAdapter().getItemCount());
        assertEquals(List.of("Market day", "Post 25"), List.of(Launch.texts(home).get(0), Launch.texts(home).get(2)));
        assertTrue(shown(0, R.id.img_view_node) && shown(0, R.id.img_view_is_admin_post) && shown(1, R.id.rating_color_recent));
        assertFalse(shown(1, R.id.img_view_node) || shown(1, R.id.img_view_is_admin_post) || shown(1, R.id.rating_color_other));

        list.scrollToPosition(ApiUrls.pageSize - 1);
        Launch.run(1500);
        assertEquals(ApiUrls.pageSize + 1, list.getAdapter().getItemCount());

        Backend.post("Fresh", place);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        Launch.run(1500);
        assertEquals(ApiUrls.pageSize, list.getAdapter().getItemCount());
        assertEquals("Fresh", Launch.texts(home).get(0));
    }

    @Test
    public void locationFromTheTrackerOnceThePermissionIsGranted() throws Exception {
        new Backend.User(app);
        double[] place = Backend.place();
        Backend.post("Found a cat", place);
        open();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Launch.run(1500);
        assertEquals("Found a cat", Launch.texts(home).get(0));
        recycled(list);
    }

    @Test
    public void offlineThePostsStoredForTheGeohashShow() throws Exception {
        new Backend.User(app);
        double[] place = Backend.place();
        String slug = Backend.post("Road closed", place);
        Robolectric.buildActivity(DetailsActivity.class, new Intent(app, DetailsActivity.class)
                .setData(Uri.parse(ApiUrls.shareUrl + slug))).setup();
        Launch.run(1000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppState.setLatitude(-place[0]);
        AppState.setLongitude(place[1]);
        open();
        assertTrue(Launch.texts(home).contains("Could not reach our servers."));
        AppState.setLatitude(place[0]);
        open();
        assertEquals(List.of("Road closed", "Please check your internet connection."), List.of(Launch.texts(home).get(0), Launch.texts(home).get(2)));
    }

    @Test
    public void cardFabAndMenuOpenTheirScreens() throws Exception {
        new Backend.User(app);
        double[] place = Backend.place();
        Backend.post("Lost dog", place);
        ServiceApplication.getPreferences().edit().putLong("latitude_long", Double.doubleToLongBits(place[0]))
                .putLong("longitude_long", Double.doubleToLongBits(place[1])).putLong("location_timstamp_long", System.currentTimeMillis() / 1000).commit();
        open();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Lost dog", ((ChatInfo) details.getSerializableExtra("Campaign")).getJid());

        Menu menu = new RoboMenu(home);
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.plot_enclosure));
        assertEquals(MapsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.enlist_enclosure));
        assertEquals(EnlistEnclosureActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.fab_add_campaign).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(AddPostActivity.class.getName(), add.getComponent().getClassName());
        AddPostActivity adding = Robolectric.buildActivity(AddPostActivity.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.et_post_header)).setText("Found the dog");
        adding.findViewById(R.id.fab_submit_post).performClick();
        Launch.run(1000);
        assertTrue(adding.isFinishing());
        shadowOf(home).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        Launch.run(1500);
        assertEquals("Found the dog", Launch.texts(home).get(0));
    }
}
