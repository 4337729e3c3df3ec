package com.velrerio.android;

import static com.velrerio.android.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import pro.vpn.mobilelegend.R;
import stubs.ShadowVpnBuilder;
import stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    MainActivity activity;
    AppVpnService.TunnelBinder binder;
    ServerSocket server;

    @Before
    public void setUp() throws Exception {
        activity = AppHost.start().get();
        binder = (AppVpnService.TunnelBinder) AppHost.service.binder;
        // Port 0 picks a free port, which is read back with getLocalPort.
        server = VpnServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        binder.setTimeout(0);
        binder.stopTunnel();
        waitFor(() -> !binder.isConnecting());
        server.close();
    }

    void connect(int port) {
        ((EditText) activity.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.port)).setText(String.valueOf(port));
        activity.findViewById(R.id.connect).performClick();
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    void connectAndWait() throws Exception {
        connect(server.getLocalPort());
        waitFor(() -> status().equals("Connected"));
    }

    @Test
    public void pingGoesThroughTheTunnel() throws Exception {
        connectAndWait();
        // The foreground notification text must match the status.
        assertEquals("Connected", shadowOf(AppHost.service).getLastForegroundNotification().extras.getString("android.text"));
        // The request and the expected reply below are a matched pair compared byte for byte, so
        // they must be changed together.
        byte[] request = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0x66, (byte) 0xce, 10, 8, 0, 2, 10, 8, 0, 1,
                8, 0, (byte) 0xf7, (byte) 0xfe, 0, 1, 0, 0};
        DatagramSocket device = ShadowVpnBuilder.device.socket();
        // A 10 s receive timeout turns a lost reply into a failure instead of a hang.
        device.setSoTimeout(10000);
        device.send(new DatagramPacket(request, request.length));
        DatagramPacket reply = new DatagramPacket(new byte[100], 100);
        device.receive(reply);
        byte[] expected = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0x66, (byte) 0xce, 10, 8, 0, 1, 10, 8, 0, 2,
                0, 0, (byte) 0xff, (byte) 0xfe, 0, 1, 0, 0};
        // Only the received length is compared, since the 100-byte buffer is longer than the
        // reply.
        assertArrayEquals(expected, Arrays.copyOf(reply.getData(), reply.getLength()));
        TextView traffic = activity.findViewById(R.id.traffic);
        // Each direction must have counted at least the 28-byte packet, and the screen must show
        // the binder's current totals.
        waitFor(() -> traffic.getText().toString().equals("In: " + binder.getTrafficIn() + " B  Out: " + binder.getTrafficOut() + " B")
                && binder.getTrafficIn() >= 28 && binder.getTrafficOut() >= 28);
    }

    @Test
    public void disconnectClosesTheTunnel() throws Exception {
        connectAndWait();
        // A second click on the same button, now labelled Disconnect, stops the service.
        activity.findViewById(R.id.connect).performClick();
        waitFor(() -> status().equals("Disconnected") && !binder.isConnecting());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.connect)).getText().toString());
    }

    @Test
    public void unreachableServerIsRetried() throws Exception {
        int closedPort = server.getLocalPort();
        // Closing the server first leaves a port that refuses connections.
        server.close();
        connect(closedPort);
        TextView message = activity.findViewById(R.id.message);
        // A refused connect must show the failure message with a reconnecting status rather than
        // end the session.
        waitFor(() -> message.getText().toString().equals("Connection Failed") && status().equals("Reconnecting…"));
    }

    @Test
    public void waitsForTheNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network before the click, the app must wait instead of connecting.
        shadowOf(manager).setActiveNetworkInfo(null);
        connect(server.getLocalPort());
        waitFor(() -> status().equals("Waiting for network…"));
        shadowOf(manager).setActiveNetworkInfo(network);
        long restored = System.currentTimeMillis();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> status().equals("Connected"));
        // Reconnection must follow within 4000 ms of the broadcast.
        assertTrue(System.currentTimeMillis() - restored < 4000);
    }

    @Test
    public void revokeStopsTheTunnel() throws Exception {
        connectAndWait();
        // Sends LAST_CALL_TRANSACTION to the binder; the status must read Disconnected right away,
        // before any looper idling.
        binder.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0);
        assertEquals("Disconnected", status());
        waitFor(() -> !binder.isConnecting());
    }

    @Test
    public void serviceEndsBeforeAnyScreenAttached() {
        // A service that is started but never bound by a screen must get through onRevoke and
        // destroy without throwing.
        ServiceController<AppVpnService> restarted = Robolectric.buildService(AppVpnService.class).create().startCommand(0, 1);
        restarted.get().onRevoke();
        restarted.destroy();
    }

    @Test
    public void sessionTimeoutIsCappedAtOneDay() throws Exception {
        // Two days are requested, but the tunnel must still run after 23 hours and be gone by 25.
        binder.setTimeout(Duration.ofDays(2).toMillis());
        connectAndWait();
        // idleFor advances the main looper's clock and fires delayed posts without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
        assertTrue(binder.isConnecting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        waitFor(() -> status().equals("Disconnected") && !binder.isConnecting());
    }
}
