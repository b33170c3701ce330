package com.seltavia.android.connection.network;

/**
 * The default callback interface that can be used
 *
 */
public interface UserCallback {

    void onResult(String message, Object response);
}
