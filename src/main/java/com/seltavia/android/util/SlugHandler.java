package com.seltavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.view.activity.DetailsActivity;
import com.seltavia.android.view.activity.HomeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a campaign slug bumped over pubsub: loads the campaign, counts it as a new post and notifies the user
 */
public class SlugHandler {

    public void handle(final Context context, String slug, final UserCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("slug", slug);
        ApiClient.sendRequest(Request.Method.GET, ApiUrls.campaignUrl, params, new UserCallback() {
            @Override
            public void onResult(String key, Object data) {
                ChatInfo campaign = null;
                if (data != null && data instanceof JSONObject) {
                    JSONObject response = (JSONObject) data;
                    try {
                        if (response.getBoolean("success")) {
                            campaign = new ChatInfo();
                            campaign.setChatId(response.getString("slug"));
                            campaign.setJid(response.getString("header"));
                            campaign.setDisplayName(response.getString("description"));
                            campaign.setJoinTime(response.getLong("created_date_epoch"));
                            campaign.setUpdatedTime(response.getLong("updated_date_epoch"));

                            // Count the new post
                            SharedPreferences preferences = ServiceApplication.getPreferences();
                            preferences.edit()
                                    .putInt("new_posts_counter", preferences.getInt("new_posts_counter", 0) + 1)
                                    .commit();

                            // Notify unless the user switched post notifications off
                            if (PreferenceManager.getDefaultSharedPreferences(context)
                                    .getBoolean("PREFS_KEY_SHOW_POST_NOTIFICATIONS", true)) {
                                Intent detailsIntent = new Intent(context, DetailsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("Campaign", campaign);
                                detailsIntent.putExtras(bundle);

                                new NotificationBuilder(campaign.getJid(), campaign.getDisplayName(), context,
                                        new Intent(context, HomeActivity.class), detailsIntent,
                                        campaign.getChatId().hashCode(),
                                        context.getString(R.string.noti_channel_post_id));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onResult("Bumped campaign", campaign);
            }
        });
    }
}
