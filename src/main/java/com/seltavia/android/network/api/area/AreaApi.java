/*
 * Wraps the area endpoints in Volley requests: fetching nearby areas, calling the enlist-all URL,
 * subscribing to or unsubscribing from a node, and posting geo data. It also has two helpers that
 * turn area JSON into AreaNode objects or name strings. Each request method builds its URL with
 * UrlBuilder, stores it in url, queues the request on the VolleyManager queue and returns at once.
 * The outcome reaches the caller later through UserCallback.onResult as a tag and a payload, with
 * null on failure.
 */
package com.seltavia.android.network.api.area;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.AreaNode;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaApi {
    Context context;
    /**
     * Every request method overwrites this field, but each request keeps the string it was built
     * with, so a later call changes only the field and not requests already queued.
     */
    public String url = ApiUrls.areaUrl;
    private final String verifiedKey = "is_verified";
    List areaNames = null;
    JSONArray nodes;
    private final String logTag = "AreaAPI";

    public AreaApi(Context context) {
        this.context = context;
    }

    /**
     * Reads the array under key type into AreaNode objects grouped by type; a missing key gives an
     * empty list, and an element missing area_name, node_name or is_verified is dropped on its
     * own. For example type near with [{"area_name":"A","node_name":"n1","is_verified":"0"}] gives
     * one unverified node in group near.
     */
    public ArrayList parseAreas(JSONObject json, String type) {
        ArrayList<AreaNode> areas = new ArrayList<>();
        if (json.has(type)) {
            try {
                JSONArray jsonAreas = json.getJSONArray(type);
                if(jsonAreas != null){
                    for(int i=0; i<jsonAreas.length(); i++){
                        try {
                            JSONObject area = jsonAreas.getJSONObject(i);
                            AreaNode aNode = new AreaNode();
                            aNode.setAreaName(area.getString("area_name"));
                            aNode.setNodeName(area.getString("node_name"));
                            // Only the text 0, compared ignoring case, means unverified; "1",
                            // "true" and any other text count as verified, and a numeric 0 is read
                            // as "0" too.
                            aNode.setVerified(!area.getString(verifiedKey).equalsIgnoreCase("0"));
                            aNode.setGroup(type);
                            areas.add(aNode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return areas;
    }

    /**
     * Returns a new list of each object's area_name in array order; entries that aren't objects or
     * lack area_name are skipped, so the list may be shorter than the array.
     */
    public List parseAreaNames(JSONArray json){
        List<String> areaNames = new ArrayList<>();
        for(int i=0;i<json.length();i++){
            try {
                areaNames.add(json.getJSONObject(i).getString("area_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return areaNames;
    }

    // fetch a list of areas near the provided location
    public void fetchAreas(Location location, final UserCallback callback) {
        // A null location leaves param null and the URL carries no location query; otherwise lat
        // and long are always sent, and acc only when the location reports a non-zero accuracy.
        Map<String, String> param = null;
        if(location != null) {
            param = new HashMap<>();
            param.put("lat", String.valueOf(location.getLatitude()));
            param.put("long", String.valueOf(location.getLongitude()));
            if(location.getAccuracy() != 0)
                param.put("acc", String.valueOf(location.getAccuracy()));
        }
        url = new UrlBuilder().buildUrl(ApiUrls.areaUrl, param);
        // The body is parsed by hand, and the callback receives one of three shapes: the raw nodes
        // JSONArray when success is true, an empty ArrayList when it is false, or null after a
        // parse failure, a missing nodes array or a network error.
        StringRequest jsObjRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A reply with no success key matches neither branch, so in that case the
                    // callback is never invoked.
                    if(jsonResponse.has("success")) {
                        if (jsonResponse.getBoolean("success")) {
                            nodes = jsonResponse.getJSONArray("nodes");
                            callback.onResult("List of area names", nodes);
                        }
                        else callback.onResult("List of area names", new ArrayList<>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult("List of area names", null);
                }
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
     * Posts {"node_name": nodeName} to the subscribe URL and hands the raw JSON reply to the
     * callback under the tag subscription, without checking any success flag; a network or HTTP
     * failure reports the tag exception with null.
     */
    public void subscribe(final String nodeName, final UserCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("node_name", nodeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = new UrlBuilder().buildUrl(ApiUrls.subscribeUrl, null);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("subscription", response);
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("exception", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Posts the caller-built JSON body unchanged, with no query parameters, to the same area URL
     * that fetchAreas reads with GET; success and failure share the tag Submit Geo JSON, and
     * failure passes null.
     */
    public void submitGeo(JSONObject requestJson, final UserCallback callback){
        url = new UrlBuilder().buildUrl(ApiUrls.areaUrl, null);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("Submit Geo JSON", response);
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("Submit Geo JSON", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Sends the same lat, long and acc query as fetchAreas, but as a JSON GET to
     * ApiUrls.enlistAllUrl, and reports through the subscription and exception tags as subscribe
     * does.
     */
    public void fetchEnlistAll(Location location, final UserCallback callback){
        Map<String, String> param = null;
        if(location != null) {
            param = new HashMap<>();
            param.put("lat", String.valueOf(location.getLatitude()));
            param.put("long", String.valueOf(location.getLongitude()));
            if(location.getAccuracy() != 0)
                param.put("acc", String.valueOf(location.getAccuracy()));
        }
        url = new UrlBuilder().buildUrl(ApiUrls.enlistAllUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("subscription", response);
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("exception", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Mirrors subscribe against the unsubscribe URL, with the same body shape and the same
     * subscription and exception tags, so a callback shared by both can't tell them apart by tag.
     */
    public void unsubscribe(String nodeName, final UserCallback callback){
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("node_name", nodeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = new UrlBuilder().buildUrl(ApiUrls.unsubscribeUrl, null);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("subscription", response);
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("exception", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }
}
