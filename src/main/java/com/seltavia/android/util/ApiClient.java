package com.seltavia.android.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.seltavia.android.connection.network.UserCallback;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends plain API requests through the Volley queue
 */
public class ApiClient {

    /**
     * Sends a request with the query parameters and the client's credentials
     *
     * @param method - The Volley Request.Method
     * @param url - The endpoint URL
     * @param params - The query parameters, or null for none
     * @param callback - Gets the JSON response; on an error the JSON the server answered with
     *                 (e.g. success false), or null when there was no answer
     */
    public static void sendRequest(int method, String url, Map<String, String> params, final UserCallback callback) {
        String requestUrl = new UrlBuilder().buildUrl(url, params);
        JsonObjectRequest request = new JsonObjectRequest(method, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("API response", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject response = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        response = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onResult("API error", response);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(request);
    }
}
