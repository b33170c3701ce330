/*
 * Runs the launch sequence and then sends the user to registration, the home screen, a shared
 * campaign, or a relaunch of the original intent. Once BaseActivity delivers onResult, the steps
 * run in a fixed order: push token update, then deep-link handling, then checkAuthAndLoad. When
 * the device is online, the server's action reply decides the route. A successful reply stores the
 * notification count and loads one config per known pending code before relaunching. When the
 * device is offline, a stored client key alone decides between registration and the next screen.
 * The pendingCodes list is shared between the load loop and the loader callbacks, and it gates the
 * relaunch.
 */
package com.seltavia.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;

import com.android.volley.Request;
import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.ConnectionStateListener.ConnectionState;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.ConfigLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    public final String modLogTag = "SplashActivityMod";
    private Context context;
    /**
     * Stays null until the server sends a non-empty "codes" array. It then holds only the codes
     * this app recognises.
     */
    List<String> pendingCodes;

    /**
     * Relaunches from the original intent only when no config loads are still outstanding. Each
     * loader callback calls this, so only the call that finds the list empty acts.
     */
    private void routeFromIntent() {

        if (pendingCodes == null || pendingCodes.isEmpty()) {

            AppUtils.relaunchActivity(this, getIntent());

        }
    }


    private void openNextScreen() {
        // A non-empty value is a campaign chat id left by deep-link handling.
        String sharedSlug = preferences.getString("recent_deep_link_shared_content", null);
        if (sharedSlug == null || sharedSlug.equalsIgnoreCase("")) {
            Intent i = new Intent(context, HomeActivity.class);
            finish();
            startActivity(i);
        } else {
            // The detail screen gets a ChatInfo that has only its chat id set.
            ChatInfo candidate = new ChatInfo();
            candidate.setChatId(sharedSlug);
            Intent intent = new Intent(SplashActivity.this, DetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Campaign", candidate);
            intent.putExtras(bundle);

            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // The slug is removed before leaving, so the next launch goes to the home screen
            // unless a new link arrives.
            preferencesEditor.remove("recent_deep_link_shared_content");
            preferencesEditor.commit();

            finish();
            startActivity(intent);
        }
    }

    private void checkAuthAndLoad() {
        // Offline launches skip the server and use the stored client key.
        if (AppUtils.isNetworkConnected(context)) {
            ApiClient.sendRequest(Request.Method.GET, ApiUrls.actionUrl, null, new UserCallback() {
                @Override
                public void onResult(String key, Object result) {
                    if (result != null && result instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) result;
                        try {
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                // The stored referral is submitted only after the server confirms
                                // success.
                                AppUtils.submitStoredReferral(preferences);
                                if (jsonObject.has("noti_count")) {
                                    try {
                                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                                        preferencesEditor.putInt("new_notiication_counter", jsonObject.getInt("noti_count"));
                                        preferencesEditor.commit();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (jsonObject.has("codes")) {
                                    try {
                                        JSONArray codes = jsonObject.getJSONArray("codes");
                                        // An empty "codes" array goes straight to the relaunch,
                                        // because pendingCodes is still null.
                                        if (codes != null && codes.length() > 0) {
                                            // load configs.

                                            pendingCodes = new ArrayList<String>();
                                            for (int i = 0; i < codes.length(); i++) {
                                                try {
                                                    // Codes that are not PendingAction names throw
                                                    // IllegalArgumentException and are left out.
                                                    pendingCodes.add(ApiUrls.PendingAction.valueOf(codes.getString(i)).name());
                                                } catch (IllegalArgumentException e) {
                                                    // a newer server's code, which this version has nothing to load for
                                                }
                                            }
                                            // If every code was unknown, nothing will load, so it
                                            // moves on to the next screen instead.
                                            if (pendingCodes.isEmpty()) openNextScreen();

                                            for (int i = 0; i < codes.length(); i++) {
                                                // Skips codes that were filtered out above, so
                                                // valueOf below cannot throw. A duplicate code is
                                                // loaded once per occurrence, and each callback
                                                // removes one copy.
                                                if (!pendingCodes.contains(codes.getString(i))) continue;
                                                ConfigLoader.loadConfig(SplashActivity.this.context,
                                                        ApiUrls.PendingAction.valueOf(codes.getString(i)),
                                                        SplashActivity.this.preferences,
                                                        new UserCallback() {
                                                            @Override
                                                            public void onResult(String key, Object result) {
                                                                // Removes by the key the loader reports. The
                                                                // relaunch waits until all loads have reported back.
                                                                pendingCodes.remove(key);
                                                                routeFromIntent();
                                                            }
                                                        }
                                                );
                                            }
                                        } else {
                                            routeFromIntent();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    openNextScreen();
                                }
                            } else {
                                // A response without "success": true sends the user to
                                // registration.
                                Intent i = new Intent(context, RegisterActivity.class);
                                finish();
                                startActivity(i);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            String clientKey = preferences.getString("client_key", null);
            if (clientKey == null) {
                Intent i = new Intent(context, RegisterActivity.class);
                finish();
                startActivity(i);
            } else {
                openNextScreen();
            }
        }
    }


    @Override
    public void onStateChanged(ConnectionState connectionState) {
        // Shows the new connection state in a long snackbar on the content view.
        Snackbar.make(findViewById(android.R.id.content), connectionState.toString(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResult(String key, Object result) {
        super.onResult(key, result);
        // Each step starts only in the previous step's callback, so deep links are handled after
        // the push token update and before the auth check.
        AppUtils.updatePushToken(SplashActivity.this.context, SplashActivity.this.preferences, new UserCallback() {
            @Override
            public void onResult(String key, Object result) {
                AppUtils.handleDeepLink(SplashActivity.this, new UserCallback() {
                    @Override
                    public void onResult(String key, Object result) {
                        checkAuthAndLoad();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_splash);
        // The preferences must be assigned here because the later callbacks and openNextScreen
        // read them.
        preferences = ServiceApplication.getPreferences();
    }
}
