package com.seltavia.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in (stubs/backend/server.py) for tests: started on the port of seltavia.api.host unless
 * something listens there already, its output (the SMS texts) in a log file beside the JVM's temp files.
 */
public class Backend {

    public static final Object NONE = new Object();
    static final int PORT = Integer.parseInt(System.getProperty("seltavia.api.host").replaceAll(".*:", ""));
    static final File LOG = new File(System.getProperty("java.io.tmpdir"), "seltavia-backend-" + PORT + ".log");

    public static void start() throws Exception {
        if (listening()) return;
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", String.valueOf(PORT));
        String prosodyctl = System.getProperty("seltavia.prosodyctl", System.getenv("SELTAVIA_PROSODYCTL"));
        if (prosodyctl != null) builder.environment().put("SELTAVIA_PROSODYCTL", prosodyctl);
        Process server = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("The backend stand-in did not start: see " + LOG);
    }

    static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs an app call and the main looper until its callback gets a result (NONE when none came in 3 s). */
    public static Object call(Call call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>(NONE);
        call.send((key, value) -> result.set(value));
        for (int i = 0; i < 60 && result.get() == NONE; i++) Launch.run(50);
        return result.get();
    }

    public interface Call {
        void send(UserCallback callback) throws Exception;
    }

    /** A phone number no test has used. */
    public static String number() {
        return "+1" + (1000000000L + (long) (new Random().nextDouble() * 8999999999L));
    }

    /** The code in the last SMS the stand-in sent to the number, read as VerifyFragment reads an SMS. */
    public static String code(String number) throws IOException {
        List<String> lines = Files.readAllLines(LOG.toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("SMS to " + number + ": ")) {
                Matcher code = Pattern.compile("\\d{5}").matcher(lines.get(i).substring(("SMS to " + number).length()));
                if (code.find()) return code.group();
            }
        }
        return null;
    }

    /** A place far from any other test's. */
    public static double[] place() {
        Random random = new Random();
        return new double[]{random.nextDouble() * 120 - 60, random.nextDouble() * 340 - 170};
    }

    /** The current user posts at the place, as AddPostActivity does; gives the post's slug. */
    public static String post(String header, double[] place) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("header", header);
        params.put("description", "About " + header);
        params.put("lat", String.valueOf(place[0]));
        params.put("long", String.valueOf(place[1]));
        return ((JSONObject) call(cb -> ApiClient.sendRequest(Request.Method.POST, ApiUrls.campaignUrl, params, cb))).getString("slug");
    }

    /** An enclosure around the place, as MapsActivity submits it: a GeoJSON Feature with a square Polygon. */
    public static JSONObject enclosure(String name, double[] place) throws Exception {
        double d = 0.01, lat = place[0], lon = place[1];
        JSONArray ring = new JSONArray();
        for (double[] corner : new double[][]{{lon - d, lat - d}, {lon + d, lat - d}, {lon + d, lat + d}, {lon - d, lat + d}, {lon - d, lat - d}}) {
            ring.put(new JSONArray().put(corner[0]).put(corner[1]));
        }
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject().put("area_name", name))
                .put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring)));
    }

    /** A signed-up user: registered and verified through RegisterApi, with the creds stored as VerifyFragment does. */
    public static class User {
        public String number = number(), uname, key, secret;

        public User(Context context) throws Exception {
            RegisterApi api = new RegisterApi(context);
            uname = ((JSONObject) call(cb -> api.requestRegistration(number, cb))).getString("username");
            String code = code(number);
            JSONObject creds = ((JSONObject) call(cb -> api.requestVerification(number, code, cb))).getJSONObject("creds");
            key = creds.getString("client_key");
            secret = creds.getString("client_secret");
            use();
        }

        /** Makes this user the app's user. */
        public User use() {
            SharedPreferences.Editor edit = ServiceApplication.getPreferences().edit();
            edit.putString("uname", uname).putString("client_key", key).putString("client_secret", secret).commit();
            AppState.setSessionId(key);
            AppState.setAuthToken(secret);
            return this;
        }
    }
}
