/*
 * Sends campaign actions to the server: rating, deleting, and reporting a campaign either through
 * the regular or the admin report URL. Each method puts the campaign slug into the URL query via
 * UrlBuilder, records the URL in url, queues a JsonObjectRequest on the shared VolleyManager queue
 * and returns. The reply arrives through UserCallback.onResult, with null in place of the response
 * on a network or HTTP failure. No reply is checked for a success flag here.
 */
package com.seltavia.android.network.api.campaign;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;
import com.seltavia.android.view.activity.ReportPopupActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignApi {
    Context context;
    /**
     * Starts as the area URL but is replaced by every request method, so it only shows the last
     * URL built.
     */
    public String url = ApiUrls.areaUrl;
    private final String logTag = "CampaignAPI";

    public CampaignApi(Context context) {
        this.context = context;
    }

    /**
     * Both slug and rating go in the query string and the POST carries no JSON body; for example
     * slug abc and rate 4 give the parameters slug=abc and rating=4.
     */
    public void rateCampaign(String campaignSlug, int rate, final UserCallback callback){
        Map<String, String> param = new HashMap<>();
        param.put("slug", campaignSlug);
        param.put("rating", String.valueOf(rate));
        url = new UrlBuilder().buildUrl(ApiUrls.rateUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("Rate campaign", response);
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("Rate campaign", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Issues a DELETE with the slug as the only query parameter and no body; the reply, or null,
     * comes back under the tag Delete campaign.
     */
    public void deleteCampaign(String slug, final UserCallback callback){
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        url = new UrlBuilder().buildUrl(ApiUrls.campaignUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("Delete campaign", response);
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("Delete campaign", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Sends the report kind and free text as a JSON body with keys type and review, while the slug
     * travels in the query; results come back under the tag List of area names, with null meaning
     * failure.
     */
    public void reportCampaign(String slug, ReportPopupActivity.ReportType type, String review, final UserCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            // The ReportType enum value is stored as an object, so its string form is what the
            // serialized body carries.
            requestJson.put("type", type);
            requestJson.put("review", review);
            // Logs the full body, including the review text, at debug level.
            Log.d(logTag, "requestJson: " + requestJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        url = new UrlBuilder().buildUrl(ApiUrls.reportUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("List of area names", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("List of area names", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Same request as reportCampaign, with the same body, tag and null-on-failure handling, but
     * sent to ApiUrls.reportAdminUrl.
     */
    public void reportCampaignAdmin(String slug, ReportPopupActivity.ReportType type, String review, final UserCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("type", type);
            requestJson.put("review", review);
            Log.d(logTag, "requestJson: " + requestJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        url = new UrlBuilder().buildUrl(ApiUrls.reportAdminUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("List of area names", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("List of area names", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }
}
