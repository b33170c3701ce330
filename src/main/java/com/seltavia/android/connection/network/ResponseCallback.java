package com.seltavia.android.connection.network;

import com.seltavia.android.model.PagedResult;

public interface ResponseCallback<T> {

    /**
     * Called with the parsed response
     *
     * @param response - The response in the specified data type for further usage
     */
    void onResponse(PagedResult<T> response);
}
