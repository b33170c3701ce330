package com.seltavia.android.api.image;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call rebuilds requestUrl, so the field holds the URL of the most recent request. Callbacks
 * run after this method returns.
 */
public class ImageApi {
	public String requestUrl = ApiUrls.areaUrl;
	Context context;
	private final String TAG = "ImageAPI";
	
	public ImageApi(Context context)
	{
		this.context = context;
	}
	
	public void deleteImage(String imageId, final UserCallback callback)
	{
		Map<String, String> params = new HashMap<String, String>();
	    params.put("image_id", imageId);
		this.requestUrl = new UrlBuilder().buildUrl(ApiUrls.imageUrl, params);
		
        StringRequest updateLocationRequest = new StringRequest(Method.DELETE, this.requestUrl, 
    			new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject responseObj = new JSONObject(response);
							// The text is the same on every path. Only the output tells them
							// apart: a parsed JSONObject, or null when parsing or the request
							// fails.
							callback.onResult("Image not deleted", responseObj);
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onResult("Image not deleted", null);
						}
                        
                    }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onResult("Image not deleted with error", null);
            }
        });
        // The request is only queued here. The listeners fire later, once Volley delivers the
        // response.
        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}
}
