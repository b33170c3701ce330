package com.seltavia.android.connection;

/**
 * Listens to connection state changes between the connection being established and dropped
 */
public interface ConnectionStateListener {

    // Possible Connection States
    enum ConnectionState {
        CONNECTED,
        NOT_CONNECTED
    }

    /**
     * Called when the connection state changes
     *
     * @param state - The connection state
     */
    void onStateChanged(ConnectionState state);
}
