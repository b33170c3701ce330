package com.seltavia.android.service;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.pubsub.PubSubService;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        ChatServer.reset();
    }

    @Test
    public void withoutCredentialsReportsCredentialsInvalidAndOnceSignedUpLogsInAndHandlesChats() throws Exception {
        String[] other = ChatServer.account("Grace", "Hopper");
        XMPPTCPConnection peer = ChatServer.peer(other);
        ServiceApplication.getPreferences().edit().clear().commit();
        Launch.hostService();
        ChatServer.Screen screen = Robolectric.buildActivity(ChatServer.Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(AppService.ConnectionState.CREDENTIALS_INVALID, screen.states.get(0));
        assertNull(screen.service.getConnection());

        String[] user = ChatServer.account("Ada", "Lovelace");
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Launch.run(2000);
        assertEquals(AppService.ConnectionState.AUTHENTICATED, screen.states.get(screen.states.size() - 1));
        ChatManager.getInstanceFor(peer).createChat(user[0]).sendMessage("Welcome!");
        Launch.run(1500);

        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        peer.disconnect();
    }

    @Test
    public void logsInWithStoredCredentialsAndReconnectsByItsSchedule() throws Exception {
        String[] account = ChatServer.account("Ada", "Lovelace");
        ChatServer.Screen screen = ChatServer.connected();
        XMPPTCPConnection first = screen.service.getConnection();
        assertTrue(first.isAuthenticated());
        assertEquals(account[0], first.getUser().split("/")[0]);

        screen.states.clear();
        first.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Launch.run(2000);

        assertEquals(AppService.ConnectionState.NOT_CONNECTED, screen.states.get(0));
        assertEquals(AppService.ConnectionState.AUTHENTICATED, screen.states.get(1));
        assertNotSame(first, screen.service.getConnection());
        assertTrue(screen.service.getConnection().isAuthenticated());
    }

    @Test
    public void bumpOnASubscribedNodeReachesItsCallbackThroughSlugHandler() throws Exception {
        ChatServer.account("Ada", "Lovelace");
        String slug = Backend.post("Lost cat", Backend.place());
        String area = "area-" + new Random().nextInt(1000000);
        ChatServer.node(area + "/local");
        ChatServer.Screen screen = ChatServer.connected();
        new PubSubService(app, screen.service).subscribeNode(area + "/local");
        // on its next login it listens on the user's subscriptions
        screen.service.getConnection().disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Launch.run(1500);

        new PubSubService(app, screen.service).publishBump(area, null, slug, 1700000000L, "Lost cat");
        Launch.run(1500);

        assertEquals(1, screen.synced.size());
        assertEquals(slug, screen.synced.get(0).getPayload().profile.getChatId());
    }

    @Test
    public void locationListenerSendsAnAccurateFixAndSetsAppState() throws Exception {
        ChatServer.account("Ada", "Lovelace");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppState.setLatitude(null);
        ChatServer.connected();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        double[] place = Backend.place();

        locations.simulateLocation(fix(place, 50));
        Launch.run(500);
        assertNull(AppState.getLatitude());

        locations.simulateLocation(fix(place, 5));
        Launch.run(1000);
        assertEquals(place[0], AppState.getLatitude(), 1e-9);
        assertEquals(place[1], AppState.getLongitude(), 1e-9);
    }

    @Test
    public void aFailedLoginIsClosedOnTheNextTryAndTheDestroyReleasesAll() throws Exception {
        String[] account = ChatServer.account("Ada", "Lovelace");
        account[1] = "wrong";
        ChatServer.signIn(account);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.seltavia.android.androidx-startup");
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
        Launch.run(2000);
        XMPPTCPConnection first = service.get().getConnection();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Launch.run(2000);
        XMPPTCPConnection second = service.get().getConnection();
        assertNotSame(first, second);
        assertFalse(first.isConnected());

        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Launch.run(1000);
        assertFalse(second.isConnected());
        assertNull(service.get().getConnection());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(double[] place, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
