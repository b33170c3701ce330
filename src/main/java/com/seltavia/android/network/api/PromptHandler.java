package com.seltavia.android.network.api;

import android.content.Context;

import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.UrlBuilder;

import java.net.URI;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a prompt in a response: the backend asks the user to confirm something (e.g. a number already
 * registered on another device) and names the URL to follow once confirmed.
 * A prompt comes as "prompt": {"msg": the question, "url": the URL to follow, on the request's host or relative to the request}
 */
public class PromptHandler {
    private Context context;
    private String requestUrl;
    private Map<String, String> params;
    private UserCallback callback;

    public PromptHandler(Context context, String requestUrl, Map<String, String> params, UserCallback callback) {
        this.context = context;
        this.requestUrl = requestUrl;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Confirms the response's prompt with the user; the callback gets the URL to follow (with the request's
     * parameters and the client's credentials) as a String once confirmed, or null without a prompt, when cancelled
     * or when the URL is on another host
     *
     * @param response - The response of the request
     */
    public void handle(JSONObject response) {
        try {
            if (!response.has("prompt")) {
                callback.onResult("No prompt", null);
                return;
            }
            JSONObject prompt = response.getJSONObject("prompt");
            String promptUrl = URI.create(requestUrl).resolve(prompt.getString("url")).toString();
            if (!promptUrl.startsWith(URI.create(requestUrl).resolve("/").toString())) {
                callback.onResult("No prompt", null);
                return;
            }
            final String followUrl = new UrlBuilder().buildUrl(promptUrl, params);
            AppUtils.showConfirmDialog(context, prompt.getString("msg"), new UserCallback() {
                @Override
                public void onResult(String key, Object confirmed) {
                    callback.onResult("Prompt answered", Boolean.TRUE.equals(confirmed) ? followUrl : null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult("No prompt", null);
        }
    }
}
