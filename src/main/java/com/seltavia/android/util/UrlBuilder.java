package com.seltavia.android.util;

import android.content.SharedPreferences;
import android.net.Uri;

import com.seltavia.android.app.ServiceApplication;

import java.util.Map;

/**
 * Builds the URLs of API requests: the query parameters and the client's credentials
 */
public class UrlBuilder {

    /**
     * Appends the URL-encoded query parameters and the stored client credentials to the url
     *
     * @param url - The endpoint URL (it may already carry a query)
     * @param params - The query parameters, or null for none
     * @return - The full request URL
     */
    public String buildUrl(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }

        // The credentials saved on verification (none before the client is registered)
        SharedPreferences preferences = ServiceApplication.getPreferences();
        String clientKey = preferences.getString("client_key", null);
        String clientSecret = preferences.getString("client_secret", null);
        if (clientKey != null && clientSecret != null) {
            builder.appendQueryParameter("client_key", clientKey);
            builder.appendQueryParameter("client_secret", clientSecret);
        }
        return builder.build().toString();
    }
}
