package com.seltavia.android.connection;

import com.seltavia.android.service.event.ServiceEvent;

/**
 * Listens to service events!.
 */
public interface ServiceEventListener {

    /**
     * This is called when the Chat-Service is started
     *
     * @param serviceEvent - The service Started event instance
     */
    void onStarted(ServiceEvent serviceEvent);

    /**
     * This is called when the Chat-Service is stopped
     *
     * @param serviceEvent - The service Stopped event instance
     */
    void onStopped(ServiceEvent serviceEvent);

    /**
     * This is called when the Chat-Service is bound to an Activity
     *
     * @param serviceEvent - The service Bound event instance
     */
    void onBound(ServiceEvent serviceEvent);

    /**
     * This is called when the Chat-Service is unbound from an Activity
     *
     * @param serviceEvent - The service Unbound event instance
     */
    void onUnbound(ServiceEvent serviceEvent);
}
