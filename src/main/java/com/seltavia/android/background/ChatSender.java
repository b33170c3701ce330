package com.seltavia.android.background;

import android.content.Context;

import com.seltavia.android.api.user.UserApi;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.data.ChatDatabase;
import com.seltavia.android.model.Order;
import com.seltavia.android.model.Product;
import com.seltavia.android.util.AppUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one Order as an XMPP chat message as soon as it is constructed. It then attaches the
 * recipient's profile, reports through the callback and stores the message.
 */
public class ChatSender {

    public final String TAG="ChatSend";
    Chat chat;

    Context context;
    XMPPTCPConnection connection;

    UserCallback callback;

    private Order outgoingMessage;
    ChatDatabase chatDatabase;

    Product userProfile;

    public ChatSender(Context context, XMPPTCPConnection connection,
                      Order orderToSend, UserCallback cb){

        this.context = context;
        this.connection = connection;
        this.outgoingMessage = orderToSend;
        this.callback = cb;
        chatDatabase = ChatDatabase.getInstance(context);
        // The recipient's name is used as the chat address. If no chat comes back, the order is
        // stored unsent and reported as "Action NOT Completed".
        chat = ChatManager.getInstanceFor(connection)
                .createChat(orderToSend.getUser().getName());

        if (chat != null){
            sendMessage();
        } else {
            chatDatabase.saveMessage(orderToSend);
            callback.onResult("Action NOT Completed", orderToSend);
        }
    }

    private void sendMessage(){
        try {
            Message msg = new Message();
            msg.setBody(outgoingMessage.getBody());
            msg.setTo(outgoingMessage.getUser().getName());
            msg.setType(Message.Type.chat);

            // addTo puts a delivery receipt request on the stanza and returns the stanza id.
            // Keeping that id on the order lets a later receipt carrying the same id be matched to
            // it.
            outgoingMessage.setStanzaId(DeliveryReceiptRequest.addTo(msg));
            connection.sendStanza(msg);
            // The order is marked sent only after sendStanza returns without throwing. On
            // NotConnectedException it is reported but not saved here.
            outgoingMessage.setSent("true");

            loadUserProfile();

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            callback.onResult("Action NOT Completed", outgoingMessage);
        }
    }

    private void loadUserProfile(){

        Product p = chatDatabase.findProfile(outgoingMessage.getUser().getName());

        // A cached profile is used only if both names are present. Otherwise the profile is
        // fetched from the server.
        if (p!=null && p.getFirstName()!=null && p.getLastName()!=null) {

            userProfile = p;
            outgoingMessage.setUser(userProfile);
            // In both branches the callback runs before the message is saved, so listeners see it
            // before it reaches the database.
            callback.onResult("Action Completed 2", outgoingMessage);

            chatDatabase.saveMessage(outgoingMessage);

        } else {

            UserApi userApi = new UserApi(context);

            // The profile is not cached yet, so look it up by the recipient's id
            userApi.fetchProfile(outgoingMessage.getUser().getName(), new UserCallback() {
                @Override
                public void onResult(String result, Object values) {

                    if (values != null && values instanceof JSONObject) {

                        try {

                            JSONObject record = (JSONObject) values;

                            if (userProfile == null) {
                                userProfile = new Product();
                            }

                            userProfile.setName(outgoingMessage.getUser().getName());
                            userProfile.setJoinTime(record.getLong("time_of_joining"));
                            userProfile.setImageUrl(record.getString("img_src_url"));
                            userProfile.setUserType(record.getString("user_type"));
                            userProfile.setPerformanceIndex(record.getInt("performance_index"));
                            userProfile.setUpdatedTime(record.getLong("updated_time"));
                            userProfile.setCachedTime(AppUtils.nowInSeconds());
                            userProfile.setFirstName(record.getString("first_name"));
                            userProfile.setLastName(record.getString("last_name"));


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        outgoingMessage.setUser(userProfile);
                    }

                    // This also runs when the result is null or not a JSONObject. The order then
                    // keeps its original user and is still reported and saved.
                    callback.onResult("Action Completed 1", outgoingMessage);

                    chatDatabase.saveMessage(outgoingMessage);
                }
            });
        }
    }

}
