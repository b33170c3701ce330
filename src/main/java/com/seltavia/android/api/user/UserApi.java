package com.seltavia.android.api.user;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
	/**
	 * Holds areaUrl until the first call replaces it with that call's URL.
	 */
	public String requestUrl = ApiUrls.areaUrl;
	Context context;
	private final String TAG = "UserAPI";
	
	public UserApi(Context context)
	{
		this.context = context;
	}
	
	
	public void updateLocation(Location location, final UserCallback callback)
	{
		// A null location leaves params null, so the URL carries no lat or long.
		Map<String, String> params = null;
		if (location != null)
		{
			params = new HashMap<String, String>();
		    // Doubles are formatted by String.valueOf, for example 51.5 becomes "51.5".
		    params.put("lat", String.valueOf(location.getLatitude()));
		    params.put("long", String.valueOf(location.getLongitude()));
		}
		String url = ApiUrls.userUrl + "/update/enclosure";
		this.requestUrl = new UrlBuilder().buildUrl(url, params);
		
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(Method.POST, this.requestUrl, null, 
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
	            		try {
							// The callback fires only when "success" is true. A false or missing
							// flag, a JSONException, or a network error never calls it, so callers
							// must not wait on it.
							if (response.has("success") && response.getBoolean("success")) callback.onResult("List of area names",response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// Errors are ignored
            }
        });

        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}

	public void deleteUser(final UserCallback callback)
	{
		this.requestUrl = new UrlBuilder().buildUrl(ApiUrls.userUrl, null);
        
		// DELETE on the bare user URL. The server decides which user from the request itself.
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(Method.DELETE, this.requestUrl, null, 
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callback.onResult("Delete user", response);	
                    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onResult("Delete user", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}

	
	public void fetchProfile(String uname, final UserCallback callback)
	{
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("uname", uname);
		this.requestUrl = new UrlBuilder().buildUrl(ApiUrls.userUrl, params);
		
		// A null body makes this a GET.
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(this.requestUrl, null, 
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
	            		try {
							// Unlike updateLocation, a false or missing flag reports null here. A
							// JSONException still skips the callback.
							if (response.has("success") && response.getBoolean("success")) callback.onResult("List of area names",response);
							else callback.onResult("List of area names", null);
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

        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}
}
