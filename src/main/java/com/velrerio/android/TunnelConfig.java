/*
 * Immutable server host and port that a tunnel connects to.
 */
package com.velrerio.android;

public class TunnelConfig {
    final String host;
    final int port;

    public TunnelConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
