/*
 * Receives one-off text notices, such as the session-ended notice.
 */
package com.velrerio.android;

public interface MessageListener {
    void onMessage(String message);
}
