/*
 * Receives counts of tunnelled bytes, inbound and outbound separately.
 */
package com.velrerio.android;

public interface TrafficListener {
    void addTrafficIn(long amount);

    void addTrafficOut(long amount);
}
