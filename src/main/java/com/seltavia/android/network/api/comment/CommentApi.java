/*
 * Sends comment actions for a campaign: adding a comment, deleting one, and reporting one through
 * a user or an admin URL. Every method puts the campaign slug, and for a targeted comment its
 * cmt_slug, into the query via UrlBuilder, overwrites url, and queues a Volley request on the
 * VolleyManager queue. The response handlers turn the server's success flag into the callback
 * payload: the parsed reply when success is true and null otherwise. Network and HTTP errors also
 * give null.
 */
package com.seltavia.android.network.api.comment;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;
import com.seltavia.android.view.activity.ReportPopupActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentApi {
    Context context;
    /**
     * Initialized to the area URL but overwritten by each method with the URL it just built.
     */
    public String url = ApiUrls.areaUrl;
    List comments = null;
    private final String logTag = "CommentAPI";

    public CommentApi(Context context) {
        this.context = context;
    }

    /**
     * Deletes one comment with a DELETE request that carries slug and cmt_slug as query parameters
     * and has no body.
     */
    public void deleteComment(String slug, String cmtSlug, final UserCallback callback){
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        param.put("cmt_slug", cmtSlug);
        url = new UrlBuilder().buildUrl(ApiUrls.commentUrl, param);
        // A StringRequest is used and the body is parsed by hand, so a reply that isn't valid JSON
        // reaches the catch block and still produces a null callback.
        StringRequest jSObjRequest = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String stringResponse) {
                        try {
                            JSONObject response = new JSONObject(stringResponse);
                            // The two checks are disjoint, so exactly one callback runs:
                            // {"success":true} gives the response, {"success":false} or a reply
                            // without success gives null, and a value getBoolean can't read as a
                            // boolean, such as 1, throws into the catch and also gives null.
                            if (response.has("success")) {
                                if (response.getBoolean("success")) {
                                    callback.onResult("Comment deleted", response);
                                }
                            }
                            if (!response.optBoolean("success")) callback.onResult("Comment deleted", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult("Comment deleted", null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("Comment deleted", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jSObjRequest);
    }

    /**
     * Reports a comment by POSTing a body with type and review, with slug and cmt_slug in the
     * query; results use the tag Comment striked.
     */
    public void strikeComment(String slug, String cmtSlug, ReportPopupActivity.ReportType type, String reportText, final UserCallback callback){
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        param.put("cmt_slug", cmtSlug);
        JSONObject requestBody = new JSONObject();
        try {
            // The ReportType enum is stored as an object, so its string form is what the
            // serialized body carries.
            requestBody.put("type", type);
            requestBody.put("review", reportText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = new UrlBuilder().buildUrl(ApiUrls.commentReportUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Same success handling as deleteComment, except that when getBoolean
                            // throws on a non-boolean success value the exception is only printed
                            // and no callback is made.
                            if (response.has("success")) {
                                if (response.getBoolean("success")) {
                                    callback.onResult("Comment striked", response);
                                }
                            }
                            if (!response.optBoolean("success")) callback.onResult("Comment striked", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("Comment striked", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Posts {"comment": commentText} with the slug in the query; the tag passed back is List of
     * area names, and the payload is the reply only when success is true.
     */
    public void addComment(String slug, String commentText, final UserCallback callback) {
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("comment", commentText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = new UrlBuilder().buildUrl(ApiUrls.commentUrl, param);
        JsonObjectRequest jSObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // As in strikeComment, true gives the reply, false or a missing key
                            // gives null, and a non-boolean success value ends in the catch with
                            // no callback.
                            if (response.has("success")) {
                                if (response.getBoolean("success")) {
                                    callback.onResult("List of area names", response);
                                }
                            }
                            if (!response.optBoolean("success")) callback.onResult("List of area names", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("List of area names", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jSObjRequest);
    }

    /**
     * Same body, query and response handling as strikeComment, sent to
     * ApiUrls.commentReportAdminUrl instead.
     */
    public void strikeCommentAdmin(String slug, String commentSlug, ReportPopupActivity.ReportType type, String review, final UserCallback callback) {
        Map<String, String> param = new HashMap<>();
        param.put("slug", slug);
        param.put("cmt_slug", commentSlug);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("type", type);
            requestBody.put("review", review);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = new UrlBuilder().buildUrl(ApiUrls.commentReportAdminUrl, param);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("success")) {
                                if (response.getBoolean("success")) {
                                    callback.onResult("Comment striked", response);
                                }
                            }
                            if (!response.optBoolean("success")) callback.onResult("Comment striked", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("Comment striked", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(jsObjRequest);
    }
}
