package com.seltavia.android.connection;

import com.seltavia.android.service.event.ServiceEvent;

/**
 * Listens to service events!.
 */
public interface ServiceEventListener {

    /**
     * This is called when the Chat-Service's connection state changes
     *
     * @param serviceEvent - The event instance, its service carrying the new state
     */
    void onConnectionStateChanged(ServiceEvent serviceEvent);

    /**
     * This is called when a message or a delivery receipt arrives
     *
     * @param serviceEvent - The event instance, its service carrying the message
     */
    void onDataChanged(ServiceEvent serviceEvent);

    /**
     * This is called when the location is updated
     *
     * @param serviceEvent - The location updated event instance
     */
    void onLocationUpdated(ServiceEvent serviceEvent);

    /**
     * This is called when pubsub has synced a post
     *
     * @param serviceEvent - The synced event instance
     */
    void onSynced(ServiceEvent serviceEvent);
}
