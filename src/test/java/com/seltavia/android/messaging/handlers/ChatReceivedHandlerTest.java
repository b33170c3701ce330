package com.seltavia.android.messaging.handlers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ChatAdapter;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.config.CustomSettingsDb;
import com.seltavia.android.data.ChatDatabase;
import com.seltavia.android.model.Conversation;
import com.seltavia.android.model.Order;
import com.seltavia.android.model.Product;
import com.seltavia.android.service.ChatServer;
import com.seltavia.android.view.activity.ChatActivity;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatReceivedHandlerTest {

    private Context app = RuntimeEnvironment.getApplication();
    private String[] other, user;
    private XMPPTCPConnection peer;

    @Before
    public void setUp() throws Exception {
        ChatServer.reset();
        other = ChatServer.account("Grace", "Hopper");
        peer = ChatServer.peer(other);
        user = ChatServer.account("Ada", "Lovelace");
        ChatServer.connected();
    }

    @After
    public void tearDown() {
        peer.disconnect();
        ChatServer.reset();
    }

    private void receive(String text) throws Exception {
        ChatManager.getInstanceFor(peer).createChat(user[0]).sendMessage(text);
        Launch.run(1500);
    }

    private ChatActivity open(String[] account) throws Exception {
        Product with = new Product();
        with.setName(account[0]);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("Detail", (java.io.Serializable) with)).setup().get();
        Launch.run(500);
        return chat;
    }

    private List<Order> stored() {
        return ChatDatabase.getInstance(app).getMessages(ChatDatabase.getInstance(app).findProfile(other[0]));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void deliver(String from, String... texts) throws Exception {
        Chat chat = ChatManager.getInstanceFor(peer).createChat(from);
        new ChatReceivedHandler(app, null, (key, value) -> { }).chatCreated(chat, true);
        for (String text : texts) {
            Message message = new Message(user[0], text);
            message.setFrom(from);
            chat.getListeners().iterator().next().processMessage(chat, message);
        }
        Launch.run(1500);
    }

    @Test
    public void messagesComingTogetherAreAllStoredAndTheServersIsNotified() throws Exception {
        deliver(other[0], "One", "Two");
        assertEquals(2, stored().stream().map(Order::getBody).distinct().count());
        int shown = notifications().size();

        deliver(user[0].split("@")[1], "Maintenance tonight");
        assertEquals(shown + 1, notifications().size());
    }

    @Test
    public void storedWhenTheSendersProfileCannotBeHad() throws Exception {
        String url = ApiUrls.userUrl;
        ApiUrls.userUrl = url + "/none";   // the stand-in answers 404
        try {
            receive("Hi from nowhere");
        } finally {
            ApiUrls.userUrl = url;
        }
        assertEquals("Hi from nowhere", stored().get(0).getBody());
    }

    @Test
    public void storesWithTheFetchedProfileAndPassesItToTheOpenChat() throws Exception {
        ChatActivity chat = open(other);

        receive("Hi Ada");

        Order message = stored().get(0);
        assertEquals("Hi Ada", message.getBody());
        assertEquals("false", message.getOutgoing());
        assertEquals("Hopper", ChatDatabase.getInstance(app).findProfile(other[0]).getLastName());
        ChatAdapter shown = (ChatAdapter) ((RecyclerView) chat.findViewById(R.id.messagesContainerRV)).getAdapter();
        assertEquals("Hi Ada", shown.getMessage(shown.getItemCount() - 1).getBody());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notifiesWhenAnotherUsersChatIsOpen() throws Exception {
        open(ChatServer.account("Alan", "Turing"));
        ChatServer.signIn(user);

        receive("Are you there?");

        assertEquals("Are you there?", stored().get(0).getBody());
        assertEquals(1, notifications().size());
    }

    @Test
    public void mutedChatIsNotNotified() throws Exception {
        Conversation mute = new Conversation();
        mute.setEntityType(Conversation.ConversationField.USERNAME);
        mute.setEntityValue(other[0]);
        mute.setStatusFlagType(Conversation.MuteState.MUTE);
        mute.setStatusFlagValue("true");
        mute.setOriginatingClass(ChatActivity.class.getName());
        CustomSettingsDb.getInstance(app).insertSetting(mute);

        receive("Quiet please");

        assertEquals("Quiet please", stored().get(0).getBody());
        assertTrue(notifications().isEmpty());
    }
}
