/*
 * Keeps a single static Smack XMPP TCP connection logged in with the account stored in the "Creds"
 * preferences, and tracks the device location for the user API. A handler loop runs
 * checkConnection every five seconds. The loop reschedules itself while the connection is
 * authenticated or a connect is in progress; otherwise setupConnection builds a new connection and
 * ConnectTask connects and logs in off the main thread, queuing the next check when it finishes.
 * The connection listener's authenticated callback attaches the chat, receipt and pubsub listeners
 * and reports AUTHENTICATED. Clients reach the service through LocalBinder and receive
 * ServiceEvent callbacks from the static listener set.
 */
package com.seltavia.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.connection.ChatService;
import com.seltavia.android.connection.ServiceBindCallback;
import com.seltavia.android.connection.ServiceEventListener;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.messaging.handlers.ChatReceivedHandler;
import com.seltavia.android.messaging.handlers.ReceiptReceivedHandler;
import com.seltavia.android.location.LocationTracker;
import com.seltavia.android.background.ChatSender;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Order;
import com.seltavia.android.api.user.UserApi;
import com.seltavia.android.pubsub.PubSubService;
import com.seltavia.android.service.event.ServiceEvent;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.NotificationBuilder;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class AppService extends Service {

    /**
     * Shared by every instance of the service; it stays null until setupConnection builds one, and
     * onDestroy nulls it again.
     */
    private static XMPPTCPConnection connection;
    private static int notificationId = 7654;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that initialises
     * the class, so scheduled checks run on that thread.
     */
    private static Handler syncHandler = new Handler();
    private static Handler reconnectHandler = new Handler();

    /**
     * Milliseconds between connection checks: 5 * 1000 = 5000 ms.
     */
    private static int syncDelay = 5 * 1000;

    private static long reconnectDelay = 5 * 1000;

    /**
     * True while ConnectTask or a Smack-reported reconnection is in progress; checkConnection only
     * reschedules while it is set, and onPostExecute and the listener callbacks clear it.
     */
    private static boolean reconnecting = false;

    private XMPPTCPConnectionConfiguration.Builder connectionConfigBuilder;

    /**
     * Serialises connect and login so two ConnectTask runs never drive the same connection at
     * once.
     */
    private static Object connectLock = new Object();

    ServiceApplication application;
    private Location lastLocation;
    private static LocationManager locationManager;
    private static AppLocationListener locationListener;
    Order data;
    /**
     * Static and created lazily by either constructor, so every instance shares one set; it is
     * changed and iterated only inside synchronized methods of the service.
     */
    private static Set<ServiceEventListener> listeners;
    PubSubService pubSubService;

    public enum ConnectionState {
        CONNECTED, AUTHENTICATED, NOT_CONNECTED, CREDENTIALS_INVALID, SERVER_NOT_REACHABLE, INTERNET_DOWN
    }

    public enum RunState {
        RUNNING, NOT_RUNNING
    }

    public final String tag = "AppCollective";
    /**
     * Last state passed to setState; listeners read it through getState after a connection-state
     * event.
     */
    private ConnectionState state = ConnectionState.NOT_CONNECTED;
    /**
     * Returned from onBind and also handed, as a ChatService, to PubSubService and
     * ReceiptReceivedHandler.
     */
    private final Binder binder = new LocalBinder();

    /**
     * Read through the application context when the object is built; setupConnection loads it
     * again from the service's own context before each use.
     */
    SharedPreferences prefs = ServiceApplication.getAppContext().getSharedPreferences("Creds", Context.MODE_PRIVATE);

    /**
     * Holds only the most recent bind callback; each addBindListener call replaces it.
     */
    private ServiceBindCallback appListener = null;

    ChatManager chatManager;
    ChatManagerListener chatListener;

    ChatInfo profile;
    DeliveryReceiptManager receiptManager;
    ReceiptReceivedListener receiptListener;

    /*
            register provider extensions for stanza extensions that we would like the library
            to parse for us.
     */

    {

        // Runs for every new instance before either constructor body; with the mode set to always,
        // each DeliveryReceiptManager created afterwards answers incoming receipt requests on its
        // own.
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);


        //add delivery receipts stanza extension provider
        ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE,
                new DeliveryReceipt.Provider());
        //  add delivery receipt request extension provider
        ProviderManager.addExtensionProvider(DeliveryReceiptRequest.ELEMENT,
                new DeliveryReceiptRequest().getNamespace(),
                new DeliveryReceiptRequest.Provider());
    }


    /**
     * Sets only the state and the listener set; it prepares no location tracking, pubsub service
     * or application, so onCreate and the connection listener cannot rely on those fields after
     * this constructor.
     */
    public AppService(ConnectionState state) {
        this.state = state;

        if (listeners == null) {
            listeners = new HashSet<ServiceEventListener>();
        }
    }

    /**
     * Runs before the service has its own context, so every context here comes from
     * ServiceApplication; it prepares the location store and pubsub service, then registers
     * location updates on the best matching provider.
     */
    public AppService() {
        if (listeners == null) {
            listeners = new HashSet<ServiceEventListener>();
        }
        locationStore = LocationTracker.getInstance(ServiceApplication.getAppContext());

        // Only ChatInfo results are kept, as profile, and broadcast through notifySynced; null or
        // other results are ignored.
        pubSubService = new PubSubService(ServiceApplication.getAppContext(), (ChatService) binder, new UserCallback() {
            @Override
            public void onResult(String message, Object result) {
                if (result != null) {
                    if (result instanceof ChatInfo) {
                        profile = (ChatInfo) result;
                        notifySynced();
                    }
                }
            }
        });

        application = ServiceApplication.getInstance();

        locationListener = new AppLocationListener();
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Fine accuracy at low power, with no altitude, bearing or speed, and cost allowed;
        // getBestProvider is called with enabledOnly false, so it can return a provider that is
        // turned off.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setSpeedRequired(false);
        String provider = locationManager.getBestProvider(criteria, false);

        //check permissions

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, permissions are granted at run time, so updates are requested only
            // when fine or coarse permission is held; older versions grant them at install and
            // request unconditionally.
            if ((ActivityCompat.checkSelfPermission(ServiceApplication.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(ServiceApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                Log.d("AppCollective", provider + "HERE1");
                // Asks for fixes no more often than every 1000 ms and after at least 2 m of
                // movement.
                locationManager.requestLocationUpdates(provider, 1000, 2, locationListener);

            }
        } else {
            Log.d("AppCollective", provider + "HERE2");
            locationManager.requestLocationUpdates(provider, 1000, 2, locationListener);
        }
    }


    /**
     * The caller number only tags the log line with the path that rescheduled, and syncCount grows
     * by one per call. Removing pending callbacks before posting keeps at most one check queued,
     * so repeated calls never pile up parallel loops.
     */
    private void scheduleSync(int caller) {

        Log.d("AppCollectiveRefresh", "syncHandler(): " + caller + " : " + syncCount);
        Log.d(tag, "syncHandler() called: " + syncCount++);

        syncHandler.removeCallbacks(syncRunnable);
        syncHandler.postDelayed(syncRunnable, syncDelay);
    }

    /**
     * Closes the loop: each run checks the connection, and every path of that check ends by
     * calling scheduleSync again.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnection();
        }
    };

    private static Handler foregroundHandler = new Handler();

    private static int foregroundDelay = 5 * 1000;
    /**
     * Posted from onCreate foregroundDelay (5000 ms) after startForeground; on API 26 and later it
     * removes the notification and foreground status, and it clears any further queued copies of
     * itself.
     */
    private final Runnable foregroundStopRunnable = new Runnable() {
        @Override
        public void run() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }

            foregroundHandler.removeCallbacks(foregroundStopRunnable);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        // On API 26 and later, when the app is not in the foreground and no authenticated
        // connection exists, the service is promoted to the foreground with a notification, and
        // the stop runnable is queued to undo that after 5 s.
        if (!AppUtils.isAppInForeground(ServiceApplication.getAppContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (connection == null || (connection != null && !connection.isAuthenticated())) {
                    startForeground(notificationId, new NotificationBuilder(this).build("miscellaneous"));
                    foregroundHandler.postDelayed(foregroundStopRunnable, foregroundDelay);
                }

            }
        }
        // A check is only started here when no connection exists yet; an existing connection from
        // an earlier instance gets no new check from this method.
        if (connection == null) {
            checkConnection();
        }
        // The handlers must exist before authenticated fires, because that callback registers
        // whatever objects these fields hold at that moment; onStartCommand replaces both again.
        chatListener = new ChatReceivedHandler(this, connection, new UserCallback() {

            @Override
            public void onResult(String message, Object result) {

                // The result is cast to Order without a check, stored as the latest data, and
                // broadcast as onDataChanged.
                data = (Order) result;
                notifyDataChanged();

            }
        });

        receiptListener = new ReceiptReceivedHandler(binder, new UserCallback() {

            @Override
            public void onResult(String message, Object result) {

                data = (Order) result;
                notifyDataChanged();

            }
        });
    }

    /**
     * Adapts the update rate to fix quality. Each fix first unregisters the listener, then
     * registers it again on GPS: slowly after an accurate fix, which is also saved, and every
     * second after a rough one. Without fine location permission it stays unregistered after the
     * first fix.
     */
    private class AppLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            // Dropping the current registration first leaves only the one request made below
            // active for this listener.
            locationManager.removeUpdates(this);
            Log.d("AppCollective", "AppLocationListener + onLocationChanged");
            if (loc != null) {

                Log.d("AppCollective", "AppLocationListener + onLocationChanged + loc != null");
                lastLocation = loc;
                // getAccuracy is in metres: a fix with accuracy 6.5 takes the slow path and is
                // saved, while one with 25 switches to one-second updates to refine it.
                if (loc.getAccuracy() < 10) {
                    //check permissions

                    if (ActivityCompat.checkSelfPermission(ServiceApplication.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // accurate fix: switch to infrequent GPS updates
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 60 * 1000, 50, this);

                        saveLocation();
                    }
                } else {
                    //check permissions


                    if (ActivityCompat.checkSelfPermission(ServiceApplication.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // A rough fix asks GPS for updates every 1000 ms or 1 m until one arrives
                        // with accuracy below 10 m.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
                    }

                }
            }


        }

        @Override
        public void onProviderDisabled(String arg0) {
            // nothing to write here
        }

        /**
         * When GPS is turned on and fine permission is held, the last known GPS fix is reported
         * straight through onLocationUpdated, skipping the movement check in saveLocation;
         * lastLocation becomes null when no GPS fix is known.
         */
        @Override
        public void onProviderEnabled(String provider) {

            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {

                //check permissions
                if (ActivityCompat.checkSelfPermission(ServiceApplication.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    lastLocation = locationManager.getLastKnownLocation("gps");

                    if (lastLocation != null) {
                        onLocationUpdated(lastLocation);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // nothing to write here
        }

    }

    /**
     * Performs the blocking connect and login on a background thread. Both are skipped unless the
     * socket is closed or the connection is down, so a connected but unauthenticated connection is
     * not logged in here. Every outcome queues the next check in finally.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Set before taking the lock, so checks that run while this task waits or works
                // only reschedule.
                reconnecting = true;
                synchronized (connectLock) {
                    if (connection != null && (connection.isSocketClosed() || !connection.isConnected())) {
                        connection.connect();
                        connection.login();
                    }
                }
            } catch (IllegalStateException e) {
                Log.e(tag, "IllegalStateException 1-->" + e.getMessage());
                e.printStackTrace();
            } catch (XMPPException e) {
                // Any XMPPException, not only a SASL failure, is reported as CREDENTIALS_INVALID;
                // the other exceptions are only logged.
                setState(ConnectionState.CREDENTIALS_INVALID);
                Log.e(tag, "XMPPException 2-->" + e.getCause() + " <<< " + e.getMessage() + ">>>" + SASLError.fromString(e.getMessage()));
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e(tag, "NullPointerException 3-->" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(tag, "Exception 4-->" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Posting to a Handler works from any thread, so the loop continues from this
                // background thread even after a failure.
                scheduleSync(3);
            }

            return null;
        }


        /**
         * Runs on the main thread and clears reconnecting on every path so the next check may try
         * again. State changes only when the connection is down: NOT_CONNECTED if a network is up,
         * else INTERNET_DOWN; AUTHENTICATED is reported by the connection listener instead.
         */
        @Override
        protected void onPostExecute(Void result) {

            if (connection != null) {

                if (connection.isConnected() && connection.isAuthenticated() && !connection.isSocketClosed()) {

                    Log.d(tag, "Logged in to XMPP Server and Authenticated");
                    reconnecting = false;
                } else if (connection.isConnected() && !connection.isAuthenticated()) {

                    Log.d(tag, "Unable to log into XMPP Server.");
                    reconnecting = false;
                } else if (!connection.isConnected()) {
                    reconnecting = false;
                    if (isNetworkAvailable()) {
                        setState(ConnectionState.NOT_CONNECTED);
                    } else {
                        setState(ConnectionState.INTERNET_DOWN);
                    }
                    return;
                } else {
                    reconnecting = false;
                }
            } else {
                Log.d(tag, "Xmpp Connection object is null");
                reconnecting = false;
            }
        }
    }

    /**
     * syncCount only numbers scheduleSync calls in the log; locationFailures counts saveLocation
     * calls whose fix was missing or too close to the stored one.
     */
    static int syncCount = 0;
    static long locationFailures = 0;

    /**
     * Assigned in the no-argument constructor; saveLocation relies on it.
     */
    private static LocationTracker locationStore;

    /**
     * Reports and stores a fix only when locationStore says it moved significantly from the stored
     * one; the fix is reported before it is stored, so the next comparison uses it.
     */
    private void saveLocation() {


        if (lastLocation == null || !locationStore.isMovedSignificantly(lastLocation)) {
            //move location failures count forward
            locationFailures++;
        } else {
            onLocationUpdated(lastLocation);
            locationStore.saveLocation(lastLocation);

        }
    }


    /**
     * Three outcomes: a connect already in progress or an authenticated connection just queues the
     * next check, and anything else goes to setupConnection, which queues the next check itself or
     * through ConnectTask. The loop therefore runs until onDestroy removes the callbacks.
     */
    private void checkConnection() {


        Log.d(tag, "Checking Xmpp connection status");
        if (reconnecting == false) {

            //checking if connection is authenticated
            if (connection != null && connection.isAuthenticated()) {
                //dont proceed to reconnect or attempt new connection

                Log.d(tag, "Xmpp Connection still valid");
                scheduleSync(1);
            } else {
                Log.d(tag, "No connection. Attempting to connect.");
                setupConnection();
            }


        } else {
            Log.d(tag, "Already checking.");
            scheduleSync(4);
        }
    }

    /**
     * The "uname" preference must look like user@service: "u1@svc" gives user "u1" and service
     * name "svc". A value without "@" throws at index 1, which the catch below turns into a retry
     * in 5 s.
     */
    private void setupConnection() {
        try {

            Log.d("AppCollectiveRefresh", "setupConnection()");
            // raw stanza logging would expose the login credentials
            SmackConfiguration.DEBUG = false;

            prefs = getSharedPreferences("Creds", MODE_PRIVATE);
            if (prefs.getString("uname", null) != null && prefs.getString("pass", null) != null) {
                String uname = prefs.getString("uname", null).split("@")[0];
                String host = prefs.getString("uname", null).split("@")[1];

                String pass = prefs.getString("pass", null);

                // An authenticated connection is never rebuilt; the check is just queued again.
                if (connection != null && connection.isAuthenticated()) {
                    scheduleSync(5);
                    return;
                } else {

                    //set timeout to 10 seconds
                    SmackConfiguration.setDefaultPacketReplyTimeout(10000);
                    connectionConfigBuilder = XMPPTCPConnectionConfiguration.builder();
                    // TLS is required, so the connection fails instead of falling back to plain
                    // text.
                    connectionConfigBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                    connectionConfigBuilder.setUsernameAndPassword(uname, pass);
                    connectionConfigBuilder.setServiceName(host);
                    // Host and port come from system properties, with 5222, the standard XMPP
                    // client port, as the port default.
                    connectionConfigBuilder.setHost(System.getProperty("seltavia.chat.host", "xmpp.messaging.example"));
                    connectionConfigBuilder.setPort(Integer.getInteger("seltavia.chat.port", 5222));

                    // The old connection is closed before it is replaced, so only one stays open.
                    // The listener is removed before it is added, so it is registered only once on
                    // the new connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    connection = new XMPPTCPConnection(connectionConfigBuilder.build());
                    connection.removeConnectionListener(connectionListener);
                    connection.addConnectionListener(connectionListener);

                    new ConnectTask().execute();
                }

            } else {
                // Missing credentials report CREDENTIALS_INVALID and retry in 5 s, so credentials
                // saved later are picked up by a following check.
                setState(ConnectionState.CREDENTIALS_INVALID);
                scheduleSync(2);
                return;
            }


        } catch (Exception e) {
            Log.e(tag, "setupConnection() block could not run successfully. " + e.getMessage());
            scheduleSync(6);

        }

    }

    /**
     * Shares this instance's monitor with addListener and removeListener, so those calls cannot
     * change the set during the loop.
     */
    protected synchronized void notifyDataChanged() {

        ServiceEvent event = new ServiceEvent(this);

        for (ServiceEventListener listener : listeners) {
            listener.onDataChanged(event);
        }

    }

    /**
     * Sends the fix to the user API; AppState is updated only when the JSON reply has success
     * true. Listeners are told at once, without waiting for that reply.
     */
    protected synchronized void onLocationUpdated(final Location location) {

        UserApi userApi = new UserApi(this.getApplicationContext());
        userApi.updateLocation(location, new UserCallback() {
            @Override
            public void onResult(String message, Object result) {

                if (result != null && result instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) result;
                    try {
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            AppState.setLatitude(location.getLatitude());
                            AppState.setLongitude(location.getLongitude());
                            AppState.setLocation(location);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ServiceEvent event = new ServiceEvent(this);

        for (ServiceEventListener listener : listeners) {
            listener.onLocationUpdated(event);
        }


    }

    /**
     * The event carries only the service; listeners read the new value through getState.
     */
    protected synchronized void setState(ConnectionState state) {
        this.state = state;

        // Report the state change.
        ServiceEvent event = new ServiceEvent(this);

        for (ServiceEventListener listener : listeners) {
            listener.onConnectionStateChanged(event);
        }
    }

    /**
     * Keeps reconnecting in step with Smack's callbacks: reconnectingIn sets it so checks only
     * reschedule during a pending reconnection, and every other callback clears it.
     */
    ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connected(final XMPPConnection connection) {
            Log.d(tag, "CONNECTED");
            reconnecting = false;

        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {

            // The managers come from getInstanceFor on this connection, so a rebuilt connection
            // gets its own managers and fresh registrations here. Foreground status is dropped on
            // API 26 and later.
            Log.d(tag, "AUTHENTICATED as: " + connection.getUser() + " : is resumed: " + resumed);
            reconnecting = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }

            receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
            receiptManager.addReceiptReceivedListener(receiptListener);

            chatManager = ChatManager.getInstanceFor(connection);
            chatManager.addChatListener(chatListener);
            pubSubService.registerStanzaListener();
            pubSubService.reattachListeners();
            // Reported last, so subscribers are told only after the chat, receipt and pubsub
            // listeners are attached.
            setState(ConnectionState.AUTHENTICATED);
        }

        @Override
        public void connectionClosed() {

            Log.d(tag, "Xmpp connection closed");
            reconnecting = false;
            setState(ConnectionState.NOT_CONNECTED);
        }

        // The state is left unchanged here; the next check finds the connection unauthenticated
        // and rebuilds it.
        @Override
        public void connectionClosedOnError(Exception e) {

            Log.e(tag, "Xmpp connection closed with error: " + e);
            reconnecting = false;
        }

        @Override
        public void reconnectingIn(int seconds) {

            Log.d(tag, "Xmpp connection, reconnecting in " + seconds + " seconds");
            reconnecting = true;
        }

        @Override
        public void reconnectionFailed(Exception e) {

            Log.e(tag, "Xmpp reconnection failed: " + e);
            reconnecting = false;

            // The guard keeps listeners from getting a second NOT_CONNECTED event in a row.
            if (state != ConnectionState.NOT_CONNECTED) setState(ConnectionState.NOT_CONNECTED);
        }

        @Override
        public void reconnectionSuccessful() {

            Log.d(tag, "Xmpp reconnected successfully");
            reconnecting = false;
        }
    };

    public ConnectionState getState() {
        return this.state;
    }

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public Order getData() {

        return data;
    }

    /**
     * The in-process binder returned by onBind; it delegates to the service, so any caller holding
     * it shares the single static connection.
     */
    public class LocalBinder extends Binder implements ChatService {
        @Override
        public XMPPTCPConnection getConnection() {
            return AppService.this.getConnection();
        }

        @Override
        public void sendMessage(Context context, Order data, UserCallback listener) {

            // Without an active network the callback fires at once with "Action NOT Completed" and
            // the unsent order.
            if (isNetworkAvailable()) {
                new ChatSender(context, AppService.this.getConnection(), data, listener);
            } else {
                listener.onResult("Action NOT Completed", data);
            }
        }

        @Override
        public void addBindListener(ServiceBindCallback bindListener) {
            // Only one bind callback is kept, and it is invoked immediately with RUNNING and this
            // binder.
            appListener = bindListener;
            appListener.onServiceBound(RunState.RUNNING, this);
        }

        @Override
        public void addEventListener(ServiceEventListener listener) {
            AppService.this.addListener(listener);
        }

        @Override
        public void removeEventListener(ServiceEventListener listener) {
            AppService.this.removeListener(listener);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Stops location updates and the check loop, then closes and nulls the static connection so
     * the next instance builds a new one, and finally schedules the remote worker once through
     * AppUtils.
     */
    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        syncHandler.removeCallbacks(syncRunnable);
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        AppUtils.scheduleRemoteWorkerOnce();
    }

    /**
     * Rebuilds both handlers on every start, then starts a check only if no connection exists;
     * START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        chatListener = new ChatReceivedHandler(this, connection, new UserCallback() {

            @Override
            public void onResult(String message, Object result) {

                data = (Order) result;
                notifyDataChanged();

            }
        });

        receiptListener = new ReceiptReceivedHandler(binder, new UserCallback() {

            @Override
            public void onResult(String message, Object result) {

                data = (Order) result;
                notifyDataChanged();

            }
        });


        if (connection == null) {
            checkConnection();
        }

        return START_STICKY;
    }

    /**
     * A HashSet ignores adding a listener that is already present.
     */
    private synchronized void addListener(ServiceEventListener listener) {

        listeners.add(listener);
    }

    private synchronized void removeListener(ServiceEventListener listener) {

        listeners.remove(listener);
    }

    /**
     * Sent when the pubsub service delivers a ChatInfo profile.
     */
    protected synchronized void notifySynced() {

        ServiceEvent event = new ServiceEvent(this);

        for (ServiceEventListener listener : listeners) {
            listener.onSynced(event);
        }
    }
}
