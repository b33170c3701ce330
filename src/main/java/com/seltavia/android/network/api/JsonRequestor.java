package com.seltavia.android.network.api;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Sends blocking JSON requests, for use from background threads
 */
public class JsonRequestor {

    /**
     * Sends a GET request and waits for its response
     *
     * @param requestQueue - The Volley queue to send the request through
     * @param query - A query to append to the endpoint, or null
     * @param endpoint - The request URL (built by UrlBuilder, so with the client's credentials)
     * @return - The JSON response, or null when the request failed
     */
    public static JSONObject sendJsonRequest(RequestQueue requestQueue, String query, String endpoint) {
        String url = (query == null) ? endpoint : endpoint + query;
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, future, future));
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }
}
