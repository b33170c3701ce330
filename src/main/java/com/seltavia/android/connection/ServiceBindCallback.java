package com.seltavia.android.connection;

import com.seltavia.android.service.AppService;

/**
 * A subscriber to receive a callback when the Chat-Service is bound
 *
 */
public interface ServiceBindCallback {

    /**
     * This method is called when the Chat-Service is bound to an Activity
     *
     * @param runState - The current running state of the Service
     * @param service - An instance of the Service that is bound to the activity
     */
    void onServiceBound(AppService.RunState runState, ChatService service);
}
