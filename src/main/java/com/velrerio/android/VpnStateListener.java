/*
 * Receives a named state and a message to pass on.
 */
package com.velrerio.android;

public interface VpnStateListener {
    void broadcastStateMessage(String state, String message);
}
