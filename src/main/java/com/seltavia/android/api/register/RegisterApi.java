package com.seltavia.android.api.register;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.network.api.PromptHandler;
import com.seltavia.android.util.UrlBuilder;
import com.seltavia.android.util.VolleyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each method queues one Volley request and reports through the callback. A null output means the
 * request or the parse failed.
 */
public class RegisterApi {
	public String requestUrl;
	Context context;
	private final String TAG = "RegisterAPI";
	
	List cachedList = null;
	public RegisterApi(Context context)
	{
		this.context = context;
	}
	
	public void verifyCredentials(final UserCallback callback)
	{		
		this.requestUrl = new UrlBuilder().buildUrl(ApiUrls.credsUrl, null);
		// No method is given and the body is null, so Volley sends this as a GET.
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(this.requestUrl, null, 
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callback.onResult("verify credentials", response);	
                    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onResult("verify credentials", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}
	
	/**
	 * The URL is used exactly as given by the prompt result, not built from ApiUrls. It is sent as
	 * a POST with no body.
	 */
	public void handleDuplicateUser(String redirectRequestURL, final UserCallback callback)
	{		
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(Method.POST, redirectRequestURL, null, 
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callback.onResult("handle duplicate user", response);	
                    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onResult("handle duplicate user", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}
	
	public void requestVerification(final String phoneNumber, final String verificationCode, final UserCallback callback)
	{ 
	    // Final because the listener below hands these params to PromptHandler.
	    final Map<String, String> params = new HashMap<String, String>();
	    params.put("ph_num", phoneNumber);
	    params.put("ver_code", verificationCode);
		this.requestUrl = new UrlBuilder().buildUrl(ApiUrls.verifyUrl, params);
		
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(Method.POST, this.requestUrl, null, 
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						Log.d(TAG, "requestVerification API onResponse.");
						// requestUrl is read from the field when the response arrives, not when
						// this request was built. Another call on the same instance in between
						// changes what PromptHandler receives.
						PromptHandler ph = new PromptHandler(context, requestUrl, params, new UserCallback()
						{
							@Override
							public void onResult(String text, Object output)
							{
								// A String result is the URL to follow for a duplicate user
								if (output != null && output instanceof String)
								{
									String redirectRequestURL = (String) output;
									if (redirectRequestURL != null)
									{
										Log.d(TAG, "RECEIVED redirectRequestURL: " + redirectRequestURL);
										// On this path the caller's callback gets the
										// duplicate-user response, not the verification response.
										handleDuplicateUser(redirectRequestURL, callback);
									}
								}
								else
								{
									// Any output that is not a String, null included, ends here
									// with the original verification response.
									callback.onResult("No prompt present", response);	
								}
							}
						});
						// The outer callback is reached only through the one given to
						// PromptHandler, so it fires only if handle() invokes it.
						ph.handle(response);
                    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// This text differs from the success paths, so callers can tell a network error
            	// from a missing prompt.
            	callback.onResult("error before parse", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}
	
	public void requestRegistration(String phoneNumber, final UserCallback callback)
	{
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("ph_num", phoneNumber);
		this.requestUrl = new UrlBuilder().buildUrl(ApiUrls.registerUrl, params);
		
		JsonObjectRequest updateLocationRequest = new JsonObjectRequest(Method.POST, this.requestUrl, null,
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callback.onResult("Request register", response);	
                    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onResult("Request register", null);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(updateLocationRequest);
	}

}
