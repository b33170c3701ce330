package com.seltavia.android.view.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.connection.ChatService;
import com.seltavia.android.connection.ConnectionStateListener;
import com.seltavia.android.connection.ServiceBindCallback;
import com.seltavia.android.connection.ServiceEventListener;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.service.AppService;
import com.seltavia.android.service.event.ServiceEvent;

/**
 * The base of every screen: binds the AppService and passes its events on to the screen, on the UI thread
 */
public class BaseActivity extends AppCompatActivity implements ServiceBindCallback, ServiceEventListener,
        ConnectionStateListener, UserCallback {

    protected SharedPreferences preferences;
    private ChatService chatService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // the binder is null where no service answers the bind (e.g. a test host)
            if (binder != null) {
                chatService = (AppService.LocalBinder) binder;
                chatService.addEventListener(BaseActivity.this);
                // the service answers with onServiceBound
                chatService.addBindListener(BaseActivity.this);
            }
            onResult("Service bound", chatService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = ServiceApplication.getPreferences();

        Intent serviceIntent = new Intent(this, AppService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (chatService != null) {
            chatService.removeEventListener(this);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    // The service changed its connection state
    @Override
    public void onConnectionStateChanged(final ServiceEvent serviceEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onServiceStateChanged(serviceEvent);
                onServiceEvent(serviceEvent);
                AppService.ConnectionState state = serviceEvent.getPayload().getState();
                if (state == AppService.ConnectionState.CONNECTED || state == AppService.ConnectionState.AUTHENTICATED) {
                    onStateChanged(ConnectionState.CONNECTED);
                } else {
                    onStateChanged(ConnectionState.NOT_CONNECTED);
                }
            }
        });
    }

    // A message or a receipt arrived
    @Override
    public void onDataChanged(final ServiceEvent serviceEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(serviceEvent);
            }
        });
    }

    // The location was updated
    @Override
    public void onLocationUpdated(ServiceEvent serviceEvent) {
    }

    // Pubsub synced a post
    @Override
    public void onSynced(ServiceEvent serviceEvent) {
    }

    @Override
    public void onServiceBound(AppService.RunState runState, ChatService service) {
    }

    public void onServiceEvent(ServiceEvent event) {
    }

    public void onServiceStateChanged(ServiceEvent event) {
    }

    public void onMessageReceived(ServiceEvent event) {
    }

    @Override
    public void onStateChanged(ConnectionState state) {
    }

    @Override
    public void onResult(String key, Object result) {
    }
}
