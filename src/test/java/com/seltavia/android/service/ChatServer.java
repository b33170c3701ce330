package com.seltavia.android.service;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.ChatService;
import com.seltavia.android.service.event.ServiceEvent;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.view.activity.BaseActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test host helpers for the chat on the running chat server (chat-server/prosody.sh): users signed up against the
 * backend stand-in, which makes their chat accounts; a second user's connection as the peer; a fresh AppService.
 */
public class ChatServer {

    /**
     * A user signed up through RegisterApi, named through the API as UserProfileActivity names them, and stored as the
     * app's user the way RegisterFragment and VerifyFragment store one: {uname (the jid), pass, client_key, client_secret}.
     */
    public static String[] account(String first, String last) throws Exception {
        Backend.start();
        RegisterApi api = new RegisterApi(RuntimeEnvironment.getApplication());
        String number = Backend.number();
        JSONObject reg = (JSONObject) Backend.call(cb -> api.requestRegistration(number, cb));
        String code = Backend.code(number);
        JSONObject creds = ((JSONObject) Backend.call(cb -> api.requestVerification(number, code, cb))).getJSONObject("creds");
        String[] account = {reg.getString("username"), reg.getString("password"),
                creds.getString("client_key"), creds.getString("client_secret")};
        signIn(account);
        Map<String, String> name = new HashMap<>();
        name.put("first_name", first);
        name.put("last_name", last);
        Backend.call(cb -> ApiClient.sendRequest(Request.Method.POST, ApiUrls.userNameUrl, name, cb));
        return account;
    }

    /** Makes the account the app's user. */
    public static void signIn(String[] account) {
        ServiceApplication.getPreferences().edit().putString("uname", account[0]).putString("pass", account[1])
                .putString("client_key", account[2]).putString("client_secret", account[3]).commit();
        AppState.setSessionId(account[2]);
        AppState.setAuthToken(account[3]);
    }

    /** A pubsub node on pubsub.messaging.example, made as the backend stand-in makes them (chat-server/prosody.sh node). */
    public static String node(String name) throws Exception {
        if (new ProcessBuilder("bash", "chat-server/prosody.sh", "node", name).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("no node " + name);
        }
        return name;
    }

    /** A screen bound to AppService as every screen is, noting the states reported to it. */
    public static class Screen extends BaseActivity {
        public final List<AppService.ConnectionState> states = new ArrayList<>();
        public final List<ServiceEvent> synced = new ArrayList<>();
        public ChatService service;

        @Override
        public void onServiceBound(AppService.RunState runState, ChatService service) {
            this.service = service;
        }

        @Override
        public void onServiceEvent(ServiceEvent event) {
            states.add(event.getPayload().getState());
        }

        @Override
        public void onSynced(ServiceEvent event) {
            synced.add(event);
        }
    }

    /** AppService hosted as Android hosts it, with a screen bound to it; waits (up to 10 s) for it to log in. */
    public static Screen connected() throws Exception {
        Launch.hostService();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        for (int i = 0; i < 100 && (screen.service.getConnection() == null || !screen.service.getConnection().isAuthenticated()); i++) {
            Launch.run(100);
        }
        return screen;
    }

    /** Another user's connection, logged in as the app logs in. */
    public static XMPPTCPConnection peer(String[] account) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(account[0].split("@")[0], account[1]).setServiceName(account[0].split("@")[1])
                .setHost(System.getProperty("seltavia.chat.host")).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        peer.connect();
        peer.login();
        return peer;
    }

    /** Drops what an earlier test's AppService left in its static fields (the connection, the bound screens). */
    public static void reset() {
        XMPPTCPConnection connection = ReflectionHelpers.getStaticField(AppService.class, "connection");
        if (connection != null) connection.disconnect();
        ReflectionHelpers.setStaticField(AppService.class, "connection", null);
        ReflectionHelpers.setStaticField(AppService.class, "listeners", null);
        ReflectionHelpers.setStaticField(AppService.class, "reconnecting", false);
    }
}
