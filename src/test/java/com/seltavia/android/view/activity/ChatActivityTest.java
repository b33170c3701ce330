package com.seltavia.android.view.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ChatAdapter;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.config.CustomSettingsDb;
import com.seltavia.android.model.Conversation;
import com.seltavia.android.data.ChatDatabase;
import com.seltavia.android.model.Order;
import com.seltavia.android.model.Product;
import com.seltavia.android.service.ChatServer;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private String[] other;
    private XMPPTCPConnection peer;
    private PacketCollector received;
    private ActivityController<ChatActivity> screen;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        ChatServer.reset();
        other = ChatServer.account("Grace", "Hopper");
        peer = ChatServer.peer(other);
        // the other user's receipts are sent by the tests, once the message shows
        DeliveryReceiptManager.getInstanceFor(peer).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        received = peer.createPacketCollector(MessageWithBodiesFilter.INSTANCE);
        ChatServer.account("Ada", "Lovelace");
        ChatServer.connected();
        Product user = new Product();
        user.setName(other[0]);
        screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("Detail", (java.io.Serializable) user));
        chat = screen.setup().get();
        Launch.run(1000);
    }

    @After
    public void tearDown() {
        peer.disconnect();
        ChatServer.reset();
    }

    private void send(String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
        Launch.run(1000);
    }

    private List<Order> stored() {
        return ChatDatabase.getInstance(chat).getMessages(ChatDatabase.getInstance(chat).findProfile(other[0]));
    }

    @Test
    public void sendsToTheOtherUserWithAReceiptRequestAndStoresIt() throws Exception {
        send("Hello Grace");

        Message message = (Message) received.nextResult(2000);
        assertEquals("Hello Grace", message.getBody());
        assertNotNull(DeliveryReceiptRequest.from(message));
        Order sent = stored().get(0);
        assertEquals("Hello Grace", sent.getBody());
        assertEquals(message.getStanzaId(), sent.getStanzaId());
        assertEquals("Grace", sent.getUser().getFirstName());
    }

    @Test
    public void sentMessageIsStoredWhenTheProfileCannotBeHad() throws Exception {
        Product unknown = new Product();
        unknown.setName(other[0]);
        ChatDatabase.getInstance(chat).saveUser(unknown);
        String url = ApiUrls.userUrl;
        ApiUrls.userUrl = url + "/none";   // the stand-in answers 404
        try {
            send("Anyone there?");
        } finally {
            ApiUrls.userUrl = url;
        }
        assertEquals("Anyone there?", stored().get(0).getBody());
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        send("");

        assertNull(received.nextResult(500));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void receiptFromTheOtherUserMarksTheSentMessageDelivered() throws Exception {
        send("Did you get this?");
        peer.sendStanza(DeliveryReceiptManager.receiptMessageFor((Message) received.nextResult(2000)));
        Launch.run(1000);

        assertEquals("true", stored().get(0).getDelivered());
        assertEquals("true", adapter().getMessage(0).getDelivered());
        RecyclerView list = chat.findViewById(R.id.messagesContainerRV);
        assertEquals(20f, ((TextView) list.getChildAt(0).findViewById(R.id.txtMessage)).getTextSize(), 0.01f);   // bound from its state
    }

    @Test
    public void receiptWithNoRowsLaidOutChangesNothing() throws Exception {
        Message receipt = new Message(ServiceApplication.getPreferences().getString("uname", null));
        receipt.addExtension(new DeliveryReceipt("no-such-message"));
        peer.sendStanza(receipt);
        Launch.run(1000);

        assertEquals(0, adapter().getItemCount());
    }

    @Test
    public void menuMutesAndUnmutesTheThread() throws Exception {
        shadowOf(chat).clickMenuItem(R.id.chat_mute);
        Launch.run(100);
        assertNotNull(menu().findItem(R.id.chat_unmute));
        assertNotNull(CustomSettingsDb.getInstance(chat).findSetting(muted()));

        shadowOf(chat).clickMenuItem(R.id.chat_unmute);
        Launch.run(100);
        assertNotNull(menu().findItem(R.id.chat_mute));
        assertNull(CustomSettingsDb.getInstance(chat).findSetting(muted()));
    }

    @Test
    public void menuDeletesAllMessages() throws Exception {
        send("One");
        send("Two");

        shadowOf(chat).clickMenuItem(R.id.chat_delete);

        assertTrue(stored().isEmpty());
        assertEquals(0, adapter().getItemCount());
    }

    @Test
    public void menuCopiesAndDeletesSelectedMessages() throws Exception {
        send("Keep me");
        send("Copy me");
        RecyclerView list = chat.findViewById(R.id.messagesContainerRV);
        list.getChildAt(1).performLongClick();
        Launch.run(100);
        assertNotNull(menu().findItem(R.id.chat_selected_copy));

        shadowOf(chat).clickMenuItem(R.id.chat_selected_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Launch.run(200);
        chat = screen.get(); // the screen recreates itself after a copy
        list = chat.findViewById(R.id.messagesContainerRV);
        list.getChildAt(1).performLongClick();
        Launch.run(100);
        shadowOf(chat).clickMenuItem(R.id.chat_selected_delete);
        assertEquals(1, stored().size());
        assertEquals("Keep me", stored().get(0).getBody());
    }

    @Test
    public void aShortNamesChatTakesAMessageBeforeItsProfileComes() {
        Product user = new Product();
        user.setName("1234@messaging.example");
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(chat, ChatActivity.class).putExtra("Detail", (java.io.Serializable) user)).create().get();
        int[] inserted = {-1};
        adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
            }
        });
        chat.addMessage(new Order());
        assertEquals(0, inserted[0]);
    }

    @Test
    public void menuOpensTheUsersProfile() {
        shadowOf(chat).clickMenuItem(R.id.open_user_profile);

        Intent profile = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(other[0], profile.getStringExtra("username"));
    }

    private ChatAdapter adapter() {
        return (ChatAdapter) ((RecyclerView) chat.findViewById(R.id.messagesContainerRV)).getAdapter();
    }

    // The options menu as the screen prepares it when opened
    private Menu menu() {
        RoboMenu menu = new RoboMenu(chat);
        chat.onPrepareOptionsMenu(menu);
        return menu;
    }

    private Conversation muted() {
        Conversation mute = new Conversation();
        mute.setEntityValue(other[0]);
        mute.setStatusFlagType(Conversation.MuteState.MUTE);
        return mute;
    }
}
