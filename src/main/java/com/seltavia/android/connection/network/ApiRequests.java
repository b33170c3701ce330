package com.seltavia.android.connection.network;

import com.android.volley.RequestQueue;
import com.seltavia.android.model.PagedResult;
import com.seltavia.android.network.api.JsonRequestor;

/**
 * A library for handling all API requests that involve deriving information from the back-end service
 *
 */
public class ApiRequests<T> {

    public static <T> PagedResult<T> request(Class responseClass, RequestQueue requestQueue, String query, String endpoint) {
        return JsonParser.parse(responseClass, JsonRequestor.sendJsonRequest(requestQueue, query, endpoint));
    }
}
