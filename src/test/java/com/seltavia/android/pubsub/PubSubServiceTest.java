package com.seltavia.android.pubsub;

import android.content.Context;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.service.ChatServer;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PubSubServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final String area = "area-" + new Random().nextInt(1000000);
    private final List<Object> bumped = new ArrayList<>();
    private ChatServer.Screen screen;
    private PubSubService pubsub;

    @Before
    public void setUp() throws Exception {
        ChatServer.reset();
        ChatServer.account("Ada", "Lovelace");
        screen = ChatServer.connected();
        pubsub = new PubSubService(app, screen.service, (message, result) -> bumped.add(result));
    }

    @After
    public void tearDown() {
        ChatServer.reset();
    }

    @Test
    public void subscribesChecksAndUnsubscribesANode() throws Exception {
        ChatServer.node(area);

        assertTrue(pubsub.subscribeNode(area));
        assertTrue(pubsub.isSubscribed(area));
        assertTrue(pubsub.unsubscribeNode(area));
        assertFalse(pubsub.isSubscribed(area));
    }

    @Test
    public void subscribingToAMissingNodeFails() {
        assertFalse(pubsub.subscribeNode(area));
        assertFalse(pubsub.isSubscribed(area));
    }

    @Test
    public void updateLocalSubscriptionSubscribesTheLocalNodeAndAFreshOneDropsTheOthers() throws Exception {
        ChatServer.node(area);
        ChatServer.node(area + "/local");
        pubsub.subscribeNode(area);

        assertTrue(pubsub.updateLocalSubscription(area, false));
        assertTrue(pubsub.isSubscribed(area + "/local"));
        assertTrue(pubsub.isSubscribed(area));

        assertTrue(pubsub.updateLocalSubscription(area, true));
        assertTrue(pubsub.isSubscribed(area + "/local"));
        assertFalse(pubsub.isSubscribed(area));
    }

    @Test
    public void bumpReachesTheSubscribersListenerThroughSlugHandler() throws Exception {
        ChatServer.node(area + "/posts");
        String slug = Backend.post("Lost cat", Backend.place());

        assertTrue(pubsub.publishBump(area, "posts", slug, 1700000000L, "Lost cat"));
        Launch.run(1500);

        assertEquals(1, bumped.size());
        ChatInfo campaign = (ChatInfo) bumped.get(0);
        assertEquals(slug, campaign.getChatId());
        assertEquals("Lost cat", campaign.getJid());
    }

    @Test
    public void failedRequestsGiveFalseAndListenersAreNotDoubled() throws Exception {
        assertFalse(new PubSubService(app, screen.service).updateLocalSubscription(area, true));
        assertFalse(pubsub.updateLocalSubscription(area, false));
        assertFalse(pubsub.publishBump(area, "posts", "none", 1700000000L, "Lost cat"));
        ChatServer.node(area + "/posts");
        assertTrue(pubsub.subscribeNode(area + "/posts"));
        assertTrue(pubsub.unsubscribeNode(area + "/posts"));
        assertTrue(pubsub.subscribeNode(area + "/posts"));
        pubsub.reattachListeners();
        pubsub.reattachListeners();

        assertTrue(pubsub.publishBump(area, "posts", Backend.post("Lost cat", Backend.place()), 1700000000L, "Lost cat"));
        Launch.run(1500);
        assertEquals(1, bumped.size());
    }

    @Test
    public void reattachListenersListensOnEarlierSubscriptions() throws Exception {
        ChatServer.node(area + "/local");
        PubSubService earlier = new PubSubService(app, screen.service);
        earlier.subscribeNode(area + "/local");
        String slug = Backend.post("Found keys", Backend.place());

        pubsub.reattachListeners();
        earlier.publishBump(area, null, slug, 1700000000L, "Found keys");
        Launch.run(1500);

        assertEquals(slug, ((ChatInfo) bumped.get(0)).getChatId());
    }

    @Test
    public void privacyListDenyingAUserStopsTheirMessages() throws Exception {
        String[] other = ChatServer.account("Mallory", "Spam");
        XMPPTCPConnection peer = ChatServer.peer(other);
        XMPPTCPConnection connection = screen.service.getConnection();
        PacketCollector received = connection.createPacketCollector(MessageWithBodiesFilter.INSTANCE);
        Chat chat = ChatManager.getInstanceFor(peer).createChat(connection.getUser().split("/")[0]);
        chat.sendMessage("Before");
        assertEquals("Before", ((Message) received.nextResult(2000)).getBody());

        assertTrue(pubsub.createPrivacyList("blocked", other[0], false));
        chat.sendMessage("After");

        assertNull(received.nextResult(1000));
        peer.disconnect();
    }
}
