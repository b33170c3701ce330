package com.seltavia.android.connection.network;

import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.seltavia.android.model.PagedResult;
import com.seltavia.android.util.VolleyManager;

/**
 * An Asynchronous task for making API requests
 *
 */
public class ApiRequestTask<T> extends AsyncTask<Void, Void, PagedResult<T>> {

    private Class responseClass;

    private ResponseCallback<T> listener;

    private RequestQueue requestQueue;

    private String endpoint;

    private String query;

    private VolleyManager queueManager;


    // Constructor
    public ApiRequestTask(Class responseClass, String query, String endpoint, ResponseCallback<T> listener) {
        this.responseClass = responseClass;
        this.query = query;
        this.endpoint = endpoint;
        this.listener = listener;
        this.queueManager = VolleyManager.getInstance();
        this.requestQueue = queueManager.getRequestQueue();
    }

    /**
     * Makes an API call in background and returns the response
     *
     * @param voids - Optional elements that can be passed from other methods
     * @return - The parsed response from the server
     */
    protected PagedResult<T> fetch(Void... voids) {
        return (query == null) ? ApiRequests.request(responseClass, requestQueue, null, endpoint) : ApiRequests.request(responseClass, requestQueue, query, endpoint);
    }

    /**
     * Deliver the specific response by passing it to the listener
     *
     * @param result - The response to deliver
     */
    protected void deliver(PagedResult<T> result) {
        // Notify the listener, if any
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    /**
     * Runs the request in the background
     *
     * @param voids
     * @return - The parsed response from the specified endpoint
     */
    @Override
    protected PagedResult<T> doInBackground(Void... voids) {
        return fetch(voids);
    }

    /**
     * Invoked only when the background task has been completed
     */
    @Override
    protected void onPostExecute(PagedResult<T> result) {
        deliver(result);
    }
}
