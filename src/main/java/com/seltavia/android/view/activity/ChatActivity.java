/*
 * Shows one conversation thread with a single contact, kept in the local chat database and updated
 * from service events. onCreate takes the contact from the "Detail" extra and either reuses a
 * stored profile or fetches it over HTTP; each path then calls loadMessages, which replaces the
 * message list and rebuilds the adapter (the fetch only does so when it gets a JSON object back).
 * Messages from the open contact are appended, and events with no sender update the delivery state
 * of visible outgoing rows. Sending goes through the ChatService handed over in onServiceBound, so
 * the service must be bound before sendChatRV runs.
 */
package com.seltavia.android.view.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ChatAdapter;
import com.seltavia.android.config.CustomSettingsDb;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.ChatService;
import com.seltavia.android.connection.ConnectionStateListener;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.data.ChatDatabase;
import com.seltavia.android.model.Conversation;
import com.seltavia.android.model.Order;
import com.seltavia.android.model.Product;
import com.seltavia.android.app.AppState;
import com.seltavia.android.service.AppService;
import com.seltavia.android.service.event.ServiceEvent;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.NotificationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity presents one to one chat view
 */
public class ChatActivity extends BaseActivity {

    private final String tag = "ChatActivity";
    private RecyclerView messagesView;
    private EditText messageEdit;
    private String messageText;
    private Order pendingMessage;
    ChatDatabase database;
    private ChatAdapter adapter;
    /**
     * loadMessages swaps in the list read from the database, and initViews then builds a new
     * adapter over it; addMessage, the menu deletes and onMessageReceived all work on whatever
     * list this field holds at that moment.
     */
    private List<Order> messages = new ArrayList<Order>();
    private Product user;
    String username;
    Conversation muteSetting;
    ActionBar actionBar;
    /**
     * Both flags start true, so sending is allowed until a state callback says otherwise;
     * sendChatRV refuses to send unless both are true.
     */
    boolean authenticated = true;
    boolean connected = true;

    View rootView;
    private CustomSettingsDb muteManager;
    /**
     * Set by every received message event, whether or not it belongs to this thread; onPause then
     * marks the thread read.
     */
    boolean dataChanged = false;
    ClipboardManager clipboard;
    /**
     * Snapshot of the adapter's selection, taken each time the menu is prepared; the copy and
     * delete-selected actions read it and then reset it to null.
     */
    private List<Order> selectedMessages;

    private ChatService chatService;


    /**
     * Called from both onCreate and loadMessages, so it can run twice during start-up; each call
     * makes a fresh adapter over the current messages list. The adapter callback recreates the
     * whole activity, which reruns onCreate and so reloads the thread.
     */
    private void initViews() {
        messagesView = (RecyclerView) findViewById(R.id.messagesContainerRV);
        messageEdit = (EditText) findViewById(R.id.messageEdit);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end lays rows out from the bottom up, so a short thread sits against
        // the bottom edge.
        linearLayoutManager.setStackFromEnd(true);

        messagesView.setLayoutManager(linearLayoutManager);

        adapter = new ChatAdapter(this, messages, new UserCallback() {
            @Override
            public void onResult(String key, Object value) {
                recreate();//to update the view
            }
        });

        messagesView.setAdapter(adapter);
        messagesView.setItemAnimator(new DefaultItemAnimator());
    }

    private void scrollToBottom() {
        // Posted to the view's queue so the scroll runs after work already queued on the UI
        // thread, such as the insert notification in addMessage.
        messagesView.post(new Runnable() {
            @Override
            public void run() {
                messagesView.scrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    private void loadMessages() {
        // Needs user to be set with first and last name; the title is those two joined by one
        // space.
        actionBar.setTitle(user.getFirstName() + " " + user.getLastName());

        // Replaces the list reference rather than refilling it, which is why the adapter is
        // rebuilt right after.
        messages = database.getMessages(user);
        initViews();
    }

    @Override
    public void onStateChanged(ConnectionStateListener.ConnectionState state) {
        super.onStateChanged(state);
        // Every state other than NOT_CONNECTED counts as connected.
        if (state == ConnectionStateListener.ConnectionState.NOT_CONNECTED) {
            connected = false;
        } else {
            connected = true;
        }
    }

    public void addMessage(Order message) {
        // Result code 2123, with the launching intent as data, is set here as well as in onCreate
        // and onPause.
        setResult(2123, getIntent());

        // Inserting at index size() appends, so the new message becomes the last row.
        messages.add(messages.size(), message);
        // The adapter is notified through runOnUiThread so callers on other threads can use this
        // method; the index is computed when the runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemInserted(messages.size() - 1);
            }
        });

        scrollToBottom();
    }

    @Override
    public void onServiceBound(AppService.RunState runState, ChatService chatService) {
        super.onServiceBound(runState, chatService);
        // Kept for sendChatRV; until this callback arrives the field is null.
        this.chatService = chatService;
    }

    @Override
    public void onServiceEvent(ServiceEvent event) {
        super.onServiceEvent(event);
        // CONNECTED only shows a notice and leaves authenticated unchanged; AUTHENTICATED sets it;
        // any other state clears it, which blocks sending.
        if (event.getPayload().getState() == AppService.ConnectionState.CONNECTED) {
            Snackbar.make(rootView, "Connecting", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        } else if (event.getPayload().getState() == AppService.ConnectionState.AUTHENTICATED) {
            authenticated = true;
            Snackbar.make(rootView, "Connected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        } else {
            authenticated = false;
        }
    }

    public void fetchUserInfo(final String uname) {
        // The username goes out as the "uname" parameter of a GET to the user endpoint.
        Map<String, String> par = new HashMap<String, String>();
        par.put("uname", uname);
        ApiClient.sendRequest(Request.Method.GET, ApiUrls.userUrl, par, new UserCallback() {
            @Override
            public void onResult(String key, Object response) {
                // Anything other than a JSON object, including null, leaves no profile: user is
                // set to null and no messages are loaded.
                if (response != null && response instanceof JSONObject) {
                    // An existing user object is reused, so fields the response does not reach
                    // keep their old values.
                    if (user == null)
                        user = new Product();
                    JSONObject jo = (JSONObject) response;

                    // Set before the try block, so the name is kept even if parsing fails.
                    user.setName(uname);
                    // The getters throw on the first missing or mistyped key, which skips every
                    // later field: if "user_type" is absent, join time and image URL are set but
                    // type, index, names and block flag are not. The profile is still saved and
                    // loaded below.
                    try {
                        user.setJoinTime(jo.getLong("time_of_joining"));
                        user.setImageUrl(jo.getString("img_src_url"));
                        user.setUserType(jo.getString("user_type"));
                        user.setPerformanceIndex(jo.getInt("performance_index"));
                        user.setUpdatedTime(jo.getLong("updated_time"));
                        user.setFirstName(jo.getString("first_name"));
                        user.setLastName(jo.getString("last_name"));
                        user.setUpdatedTime(jo.getLong("updated_time"));
                        // is_blocked is optional and only read when present.
                        if (jo.has("is_blocked"))
                            user.setBlocked(jo.getInt("is_blocked"));
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    user.setUsername(uname);
                    // Stamped with the current time from AppUtils before saving.
                    user.setCachedTime(AppUtils.nowInSeconds());

                    database.saveUser(user);

                    // loadMessages runs only on this success path, so a failed fetch leaves the
                    // title and message list as they were.
                    loadMessages();

                } else {
                    user = null;
                }
            }
        });
    }

    @Override
    public void onMessageReceived(ServiceEvent event) {
        super.onMessageReceived(event);
        // Set before any filtering, so even events for other contacts make onPause mark this
        // thread read.
        dataChanged = true;

        Product from = event.getPayload().getData().getUser();
        // A sender whose name matches this chat's username, ignoring case, means a new incoming
        // message for this thread.
        if (from != null && from.getName().equalsIgnoreCase(username)) {
            addMessage(event.getPayload().getData());
            return;
        }
        if (from != null) return; // another user's message, not this chat's

        // From here the event has no sender and is handled as a status update for one of our own
        // outgoing messages, looked up only among rows currently on screen; off-screen rows are
        // not updated.
        final Order message = event.getPayload().getData();
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) messagesView.getLayoutManager();
        final int first = linearLayoutManager.findFirstVisibleItemPosition();
        final int last = linearLayoutManager.findLastVisibleItemPosition();
        if (first < 0) return; // no row is laid out: nothing to update
        //find the position of message in the bound
        for (int pos = first; pos <= last; ++pos) {
            scanIndex = pos;
            final Order temp = adapter.getMessage(pos);
            // A row is skipped unless it has the same stanza id, ignoring case, and is outgoing;
            // each skipped row also schedules a scroll to the bottom.
            if (!message.getStanzaId().equalsIgnoreCase(temp.getStanzaId()) || !temp.getOutgoing().equalsIgnoreCase("true")) {
                scrollToBottom();
                continue;
            }

            //update the status of our own sent message
            final View view = linearLayoutManager.getChildAt(pos - first);
            // The row's view is found by offset from the first visible row: with first at 10 and a
            // match at 12, child 2. A delivered receipt marks the message both sent and delivered
            // and sets the text to 20sp; a sent-only receipt marks it sent and sets 25sp; any
            // other state changes no flag.
            if (message.getDelivered().equalsIgnoreCase("true")) {
                temp.setSent("true");
                temp.setDelivered("true");
                messagesView.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView content = (TextView) view.findViewById(R.id.txtMessage);
                        content.setTextSize(20f);
                    }
                });
            } else if (message.getSent().equalsIgnoreCase("true") && !message.getDelivered().equalsIgnoreCase("true")) {
                temp.setSent("true");
                messagesView.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView content = (TextView) view.findViewById(R.id.txtMessage);
                        content.setTextSize(25f);
                    }
                });

            }
            // Asks the adapter to rebind the matched row; the loop stops at the first match.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(scanIndex);
                }
            });
            break;
        }

    }
    /**
     * A field rather than a local so the runnable posted in onMessageReceived can read it; since
     * the loop breaks right after a match, it ends up holding the matched row.
     */
    int scanIndex;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from any launched activity restarts this screen with the same intent, so
        // it reloads the contact and thread.
        if (resultCode == 1)
            AppUtils.relaunchActivity(this, getIntent());
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        muteManager = CustomSettingsDb.getInstance(this);

        setContentView(R.layout.activity_chat);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        rootView = findViewById(R.id.chat_activity_root);
        database = ChatDatabase.getInstance(this);
        // The contact comes from the "Detail" extra; the lines below read its name, unread count
        // and names from it.
        user = (Product) getIntent().getSerializableExtra("Detail");

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        username = user.getName();

        // Opening a thread with unread messages marks it read at once.
        if (user != null && user.getUnreadCount() > 0)
            database.markAsRead(user);

        if (username != null) {

            // The notification id is the first five digits of the username, padded with zeros:
            // "ab12c3" gives "123" + "00000", cut to "12300", so 12300; a name with no digits
            // gives 0. onResume clears the same id.
            int onlyDigits = Integer.parseInt((username.replaceAll("[^0-9]", "") + "00000")
                    .substring(0,5));
            NotificationBuilder.clearNotification(onlyDigits);
        }

        // With both names present the stored profile replaces the intent's copy, and only a
        // missing stored profile triggers a fetch; without names the profile is always fetched. On
        // the fetch path, messages load later, when the response arrives.
        if (user.getFirstName() != null && user.getLastName() != null) {
            user = database.findProfile(username);
            if (user == null)
                fetchUserInfo(username);
            else
                loadMessages();
        } else
            fetchUserInfo(username);

        setResult(2123, getIntent());
        // Builds the list views even when loadMessages has already done so, so the screen has an
        // adapter while a fetch is still pending.
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything; every item is added in onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Settings returns true directly; every other branch falls through to the superclass
            // call at the end.
            return true;
        } else if (id == R.id.chat_delete) {
            // Clears the stored thread and the in-memory list, then redraws the whole list.
            database.deleteMessages(user);
            messages.clear();
            adapter.notifyDataSetChanged();
        } else if (id == R.id.chat_mute) {
            // muteSetting was prepared by onPrepareOptionsMenu: the new record when none was
            // stored, the stored one otherwise; invalidating re-runs that method, so the menu
            // swaps between mute and unmute.
            muteManager.insertSetting(muteSetting);
            invalidateOptionsMenu();
        } else if (id == R.id.chat_unmute) {
            muteManager.deleteSetting(muteSetting);
            invalidateOptionsMenu();
        } else if (id == R.id.chat_selected_delete) {
            // Each selected message is removed from storage and from the list; recreate then
            // rebuilds the screen with a new adapter, which drops the selection.
            if (selectedMessages != null) {
                for (Order msg : selectedMessages) {
                    database.deleteMessage(msg);
                    messages.remove(msg);
                }
            }
            selectedMessages = null;
            recreate();
        } else if (id == R.id.open_user_profile) {
            if (user != null) {
                //open user profile activity
                Intent i = new Intent(this, UserProfileActivity.class);
                i.putExtra("username", username);
                // Request code 1; onActivityResult acts on result code 1, not on this request
                // code.
                startActivityForResult(i, 1);
            }
        } else if (id == R.id.chat_selected_copy) {
            // Bodies are joined one per line and trimmed, so "hi" and "ok" give "hi\nok\n" and
            // then "hi\nok"; trim also strips spaces at the very start or end.
            String data = "";
            if (selectedMessages != null) {
                for (Order msg : selectedMessages) {
                    data += msg.getBody() + "\n";
                }
            }
            selectedMessages = null;
            data = data.trim();

            // The text goes to the clipboard under the label "copy_chat".
            ClipData dataToCopy = ClipData.newPlainText("copy_chat", data);
            clipboard.setPrimaryClip(dataToCopy);

            recreate();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the open-chat marker only when it still names this contact, leaving a marker that
        // names someone else untouched.
        if (AppState.getOpenChatUser().equalsIgnoreCase(username))
            AppState.setOpenChatUser(null);
        // Marks the thread read if any message event arrived while this screen was open.
        if (dataChanged) {
            database.markAsRead(user);
        }

        setResult(2123, getIntent());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The lookup key is the username with the MUTE flag set to "true" and this class's name as
        // origin.
        Conversation mute = new Conversation();
        mute.setEntityType(Conversation.ConversationField.USERNAME);
        mute.setEntityValue(username);
        mute.setStatusFlagType(Conversation.MuteState.MUTE);
        mute.setStatusFlagValue("true");
        mute.setOriginatingClass(this.getClass().getName());

        // Read fresh on each preparation, so the menu follows the adapter's current selection.
        selectedMessages = adapter.getSelectedMessages();

        // The menu is built from scratch each time: copy and delete for a non-empty selection,
        // otherwise profile, mute or unmute, and delete all.
        menu.clear();

        if (selectedMessages != null && selectedMessages.size() > 0) {
            menu.add(0, R.id.chat_selected_copy, 0, R.string.copy_selected_chat);
            menu.add(0, R.id.chat_selected_delete, 0, R.string.delete_selected_chat);
        } else {

            menu.add(0, R.id.open_user_profile, 0, R.string.open_user_profile);

            // A stored record means the thread is muted, and that record is what unmute deletes;
            // otherwise the new key is kept for mute to insert.
            muteSetting = muteManager.findSetting(mute);
            if (muteSetting != null)
                menu.add(0, R.id.chat_unmute, 0, R.string.unmute_chat_thread);
            else {
                muteSetting = mute;
                menu.add(0, R.id.chat_mute, 0, R.string.mute_chat_thread);
            }


            menu.add(0, R.id.chat_delete, 0, R.string.delete_all_chats);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the same notification id as onCreate each time the screen comes to the front.
        if (username != null) {
            int onlyDigits = Integer.parseInt((username.replaceAll("[^0-9]", "") + "00000")
                    .substring(0, 5));

            NotificationBuilder.clearNotification(onlyDigits);
        }

        // Records this contact as the open chat; onPause clears it.
        AppState.setOpenChatUser(username);
    }


    public void sendChatRV(View view) {
        // Sending is refused with a notice while either flag is false.
        if (!authenticated || !connected) {
            Snackbar.make(rootView, "Try again in some time.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        messageText = messageEdit.getText().toString();
        // Empty input just clears the box; text made only of spaces is not empty and is sent.
        if (TextUtils.isEmpty(messageText)) {
            messageEdit.setText("");
            return;
        }

        // The outgoing message starts unsent, stamped in whole seconds since the epoch.
        pendingMessage = new Order();
        pendingMessage.setUser(user);

        pendingMessage.setOutgoing("true");
        pendingMessage.setBody(messageText);
        pendingMessage.setTimestamp(System.currentTimeMillis() / 1000L);
        pendingMessage.setSent("false");
        // The message is appended and the box cleared only in the callback, with the object the
        // service returns replacing the one built here, so the typed text stays until the service
        // answers.
        chatService.sendMessage(this, pendingMessage, new UserCallback() {
            @Override
            public void onResult(String key, Object value) {
                pendingMessage = (Order) value;
                addMessage(pendingMessage);
                messageEdit.setText("");
            }
        });


    }

}
