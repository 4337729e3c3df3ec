/*
 * Receives a tunnel's progress text and the moment its connection is up.
 */
package com.velrerio.android;

public interface ConnectionListener {
    void onConnected();

    void onStatus(String status);
}
