package com.seltavia.android.messaging.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltavia.android.R;
import com.seltavia.android.api.user.UserApi;
import com.seltavia.android.app.AppState;
import com.seltavia.android.config.CustomSettingsDb;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.data.ChatDatabase;
import com.seltavia.android.model.Conversation;
import com.seltavia.android.model.Order;
import com.seltavia.android.model.Product;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.NotificationBuilder;
import com.seltavia.android.view.activity.ChatActivity;
import com.seltavia.android.view.activity.HomeActivity;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONException;
import org.jxmpp.util.XmppStringUtils;
import org.json.JSONObject;

public class ChatReceivedHandler implements ChatManagerListener {

    public final String tag = "ChatReceivedHandler";
    XMPPTCPConnection connection;
    UserCallback callback;
    Product contact;
    private Order message;
    ChatDatabase store;
    private CustomSettingsDb settingStore;
    Context context;

    // Constructor
    public ChatReceivedHandler(Context context, XMPPTCPConnection connection, UserCallback callback) {
        // Set the Context
        this.context = context;

        // Set the connection
        this.connection = connection;

        // Set the callback
        this.callback = callback;

        // Initialize the datastores
        this.store = ChatDatabase.getInstance(context);

        // Settings
        this.settingStore = CustomSettingsDb.getInstance(context);
    }

    private void saveMessage(){

        store.saveMessage(message);

    }

    @Override
    public void chatCreated(final Chat chat, boolean b) {

        // Add the Message based on the Jid
        chat.addMessageListener(new ChatMessageListener() {
            @Override
            public void processMessage(Chat from, Message chatMessage) {

                // Get the Delay
                DelayInformation inform = null;
                try {
                    inform = chatMessage.getExtension("delay", "urn:xmpp:delay");
                }catch (Exception e){
                    Log.e(tag, e.getMessage());
                }

                // Check if the message has a body
                if (chatMessage.getBody() != null) {

                    // Construct the contact
                    contact = new Product();
                    contact.setName(from.getParticipant().split("/")[0].toString());
                    contact.setCode("/some/url/here");

                    // See if the contact has details ( is a somebody )
                    Product storedProfile = store.findProfile(contact.getName());

                    // Construct the message
                    message = new Order();
                    message.setUser(contact);
                    message.setOutgoing(String.valueOf(false));
                    message.setBody(chatMessage.getBody());
                    if (inform != null) {
                        message.setTimestamp(inform.getStamp().getTime() / 1000);
                        Log.d(tag, "DELAY: " + (inform.getStamp().getTime() / 1000));
                    } else {
                        message.setTimestamp(System.currentTimeMillis() / 1000);
                    }

                    if (storedProfile == null || storedProfile.getFirstName() == null || storedProfile.getLastName() == null) {

                        UserApi userApi = new UserApi(context);
                        userApi.fetchProfile(contact.getName(), new UserCallback() {
                            // this message's contact and message, not those of one that arrives meanwhile
                            final Product contact = ChatReceivedHandler.this.contact;
                            final Order message = ChatReceivedHandler.this.message;

                            @Override
                            public void onResult(String error, Object result) {

                                if (result != null && result instanceof JSONObject) {

                                    try {
                                        JSONObject json = (JSONObject)result;
                                        contact.setName(contact.getName());
                                        contact.setJoinTime(json.getLong("time_of_joining"));
                                        contact.setImageUrl(json.getString("img_src_url"));
                                        contact.setUserType(json.getString("user_type"));
                                        contact.setPerformanceIndex(json.getInt("performance_index"));
                                        contact.setUpdatedTime(json.getLong("updated_time"));
                                        contact.setCachedTime(AppUtils.nowInSeconds());
                                        contact.setFirstName(json.getString("first_name"));
                                        contact.setLastName(json.getString("last_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Update the contact
                                message.setUser(contact);

                                // Save the message
                                store.saveMessage(message);
                            }
                        });

                    }else{
                        contact = storedProfile;

                        // Update the contact
                        message.setUser(contact);

                        // Save the message
                        saveMessage();
                    }

                    // Pass the message on unless it came from the server
                    if (!chatMessage.getFrom().equalsIgnoreCase(XmppStringUtils.parseDomain(chatMessage.getTo()))) {
                        callback.onResult("Chat received from a user, and not from server.", message);
                    }

                    // Pass the contact to the view
                    final Intent notificationIntent = new Intent(context, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    Product chatDetail = new Product();
                    chatDetail.setName(contact.getName());
                    bundle.putSerializable("Detail", chatDetail);
                    notificationIntent.putExtras(bundle);

                    final Intent dashIntent = new Intent(context, HomeActivity.class);

                    // Check whether or not there is already a chat served by the same user
                    if (AppState.getOpenChatUser() == null || !AppState.getOpenChatUser().equalsIgnoreCase(contact.getName())) {

                        Conversation setting = new Conversation();
                        setting.setEntityType(Conversation.ConversationField.USERNAME);
                        setting.setEntityValue(contact.getName());
                        setting.setStatusFlagType(Conversation.MuteState.MUTE);
                        setting.setStatusFlagValue(String.valueOf(true));

                        // Only notify if the conversation is not muted
                        Conversation muteSetting = settingStore.findSetting(setting);

                        if (muteSetting == null) {
                            // Build a Notification
                            new NotificationBuilder((contact.getFirstName() != null) ? contact.getFirstName() : null,
                                    (contact.getFirstName() != null) ? chatMessage.getBody() : "Message received.",
                                    context,
                                    dashIntent,
                                    notificationIntent,
                                    Integer.parseInt((contact.getName().replaceAll("[^0-9]", "") + "00000").substring(0, 5)),
                                    context.getString(R.string.noti_channel_chat_id));
                        }
                    }
                }
            }
        });
    }
}
