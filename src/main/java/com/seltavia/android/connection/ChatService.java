package com.seltavia.android.connection;

import android.content.Context;

import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.Order;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * This provides methods that can be called from an Activity that is bound to the Chat-Service instance
 *
 */
public interface ChatService {

    XMPPTCPConnection getConnection();

    /**
     * Sends a chat message over the Chat-Service's connection
     *
     * @param context - The context to run in
     * @param message - The message to send, with the user it goes to
     * @param callback - The callback interface to respond when the background task is done
     */
    void sendMessage(Context context, Order message, UserCallback callback);

    /**
     * Registers a ServiceBindCallback subscriber to receive callbacks when the Chat-Service is bound to an Activity
     *
     * @param callback - An instance of a ServiceBound callback
     */
    void addBindListener(ServiceBindCallback callback);

    /**
     * Registers a ServiceEventListener subscriber to receive the Chat-Service's events
     *
     * @param eventListener - An instance of a Service event listener
     */
    void addEventListener(ServiceEventListener eventListener);

    /**
     * Removes an already registered Event subscriber
     *
     * @param eventListener - An instance of a Service event listener
     */
    void removeEventListener(ServiceEventListener eventListener);
}
