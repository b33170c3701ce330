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
     * Starts or connects the Chat-Service with the specified configuration
     *
     * @param context - The context to run in
     * @param configuration - An active configuration instance containing details of the account to login to
     * @param callback - The callback interface to respond when the background task is done
     */
    void connect(Context context, Order configuration, UserCallback callback);

    /**
     * Registers a ServiceBindCallback subscriber to receive callbacks when the Chat-Service is bound to an Activity
     *
     * @param callback - An instance of a ServiceBound callback
     */
    void addBindListener(ServiceBindCallback callback);

    /**
     * Registers a ServiceEventListener subscriber to receive callbacks when the Chat-Service is started or stopped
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
