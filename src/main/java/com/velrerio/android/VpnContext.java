/*
 * Supplies VPN interface builders and exempts sockets from the VPN.
 */
package com.velrerio.android;

import android.net.VpnService;

import java.net.Socket;

public interface VpnContext {
    VpnService.Builder createBuilder();

    boolean protect(Socket socket);
}
