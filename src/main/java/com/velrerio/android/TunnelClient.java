/*
 * Runs one VPN session. connect opens a protected TCP socket to the configured server and
 * establishes the interface with one /32 address and a default route. It then splits the work
 * across two threads: the calling thread moves framed packets from the server to the interface,
 * and a started thread moves interface packets to the server, each reporting byte counts to the
 * traffic listener. reset closes the socket, the interface and its read channel, which are
 * volatile so a call from another thread sees the current ones. The context and listeners are used
 * without null checks, so they must be set before connect.
 */
package com.velrerio.android;

import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

// Carries the interface's IP packets to the server and back over one TCP connection,
// each packet framed as a 2-byte big-endian length followed by the packet.
public class TunnelClient {
    /**
     * Upper bound in milliseconds on the TCP handshake; socket.connect throws
     * SocketTimeoutException once it is exceeded.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /**
     * Checked before each packet by both loops and by the error handlers, where true turns a
     * failure into a quiet exit.
     */
    volatile boolean stopped = false;
    volatile boolean stopRequested = false;
    private VpnContext vpnContext;
    private VpnStateListener stateListener;
    private TrafficListener trafficListener;
    private ConnectionListener connectionListener;
    private MessageListener messageListener;
    private volatile Socket socket;
    private volatile ParcelFileDescriptor vpnInterface;
    private volatile FileChannel fromInterface;

    public void setVpnContext(VpnContext vpnContext) {
        this.vpnContext = vpnContext;
    }

    public void setStateListener(VpnStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setTrafficListener(TrafficListener trafficListener) {
        this.trafficListener = trafficListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    // A fresh socket whose own traffic stays outside the VPN.
    void prepare() throws IOException {
        socket = new Socket();
        // A failed protect only posts a notice; prepare does not throw, so connect carries on with
        // this socket.
        if (!vpnContext.protect(socket))
            messageListener.onMessage("Could not protect the tunnel socket");
    }

    // Returns when stopped or when the server ends the session.
    void connect(TunnelConfig config) throws IOException {
        // A socket connects only once, so one closed by an earlier reset is replaced, while an
        // open, unconnected one is reused.
        if (socket == null || socket.isClosed())
            prepare();
        connectionListener.onStatus("Connecting to " + config.host + ":" + config.port);
        // This sits before the try, so a timeout or refusal propagates to the caller without
        // running reset.
        socket.connect(new InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MILLIS);
        try {
            vpnInterface = vpnContext.createBuilder().addAddress("10.8.0.2", 32).addRoute("0.0.0.0", 0)
                    .setSession(config.host).establish();
            if (vpnInterface == null)
                throw new IOException("VPN interface not established");
            // Reads go through a FileChannel so the outbound loop can fill a ByteBuffer, and
            // closing the channel in reset ends a blocked read.
            fromInterface = new FileInputStream(vpnInterface.getFileDescriptor()).getChannel();
            FileOutputStream toInterface = new FileOutputStream(vpnInterface.getFileDescriptor());
            DataInputStream fromServer = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream toServer = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            connectionListener.onConnected();
            new Thread(() -> forwardToServer(fromInterface, toServer), "tunnel-out").start();
            // 65535 is the largest value readUnsignedShort can return, so every frame fits.
            byte[] packet = new byte[65535];
            while (!stopped) {
                // Bytes 0x00 0x1C give 28, and readFully then blocks until exactly 28 packet bytes
                // have arrived.
                int length = fromServer.readUnsignedShort();
                fromServer.readFully(packet, 0, length);
                toInterface.write(packet, 0, length);
                trafficListener.addTrafficIn(length);
            }
        } catch (EOFException e) {
            messageListener.onMessage("The server ended the session");
        } catch (IOException e) {
            // Failures after stopping come from the closed socket and are swallowed; others reach
            // the caller after reset has run.
            if (!stopped)
                throw e;
        } finally {
            // Runs on every exit from the try, so the interface and socket close however the
            // session ends, and the outbound thread then fails its next read or write.
            reset();
        }
    }

    private void forwardToServer(FileChannel in, DataOutputStream out) {
        ByteBuffer packet = ByteBuffer.allocate(65535);
        try {
            while (!stopped) {
                packet.clear();
                // One read takes one whole packet from the interface; a negative count means end
                // of stream.
                int length = in.read(packet);
                if (length < 0)
                    break;
                // writeShort keeps the low 16 bits, which is enough because the buffer holds at
                // most 65535 bytes.
                out.writeShort(length);
                out.write(packet.array(), 0, length);
                // Flushing per packet sends it at once instead of waiting for the
                // BufferedOutputStream to fill.
                out.flush();
                trafficListener.addTrafficOut(length);
            }
        } catch (IOException e) {
            // Reported only while the session should be running and the socket is open, so errors
            // caused by reset stay silent.
            if (!stopped && !socket.isClosed())
                stateListener.broadcastStateMessage("velrerio.connectionstateconnectionmessage", "Sending failed: " + e.getMessage());
        }
    }

    // Closes socket and interface for another try.
    void reset() {
        closeQuietly(fromInterface);
        closeQuietly(vpnInterface);
        closeQuietly(socket);
    }

    void close() {
        reset();
    }

    /**
     * Nulls are skipped and IOException is swallowed, so one failed close does not stop reset from
     * closing the rest.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
        }
    }
}
