/*
 * Callback telling that a VPN session has stopped.
 */
package com.velrerio.android;

public interface VpnSession {
    void onVpnStopped();
}
