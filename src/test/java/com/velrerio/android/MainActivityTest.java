/*
 * Robolectric checks of the main screen started through AppHost: the toolbar title and
 * connectivity subtitle, the main fragment and its first status, the back key, field validation
 * before connecting, and survival of a recreate. Connectivity loss is simulated by clearing the
 * shadow's active network, sending CONNECTIVITY_ACTION and idling the main looper so the receiver
 * runs.
 */
package com.velrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pro.vpn.mobilelegend.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsToolbarAndMainScreen() {
        MainActivity activity = AppHost.start().get();
        assertEquals("VPN Client", activity.toolbar.getTitle());
        // The subtitle is "MOBILE: " followed only by digits and dots.
        assertTrue(activity.toolbar.getSubtitle().toString().matches("MOBILE: [0-9.]+"));
        assertTrue(activity.mainFragment.isVisible());
        assertEquals("Disconnected", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void subtitleFollowsConnectivity() {
        MainActivity activity = AppHost.start().get();
        // A null active network is what turns the subtitle into NO CONNECTION.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NO CONNECTION", activity.toolbar.getSubtitle());
    }

    @Test
    public void backKeyKeepsTheAppRunning() {
        MainActivity activity = AppHost.start().get();
        // True means the key was consumed, and the activity must still not be finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void connectChecksTheServerFields() {
        MainActivity activity = AppHost.start().get();
        EditText host = activity.findViewById(R.id.host);
        EditText port = activity.findViewById(R.id.port);
        // A valid port with an empty host tests the host check alone; a valid host with "port"
        // then tests the port check alone.
        port.setText("8000");
        activity.findViewById(R.id.connect).performClick();
        assertNotNull(host.getError());
        host.setText("127.0.0.1");
        port.setText("port");
        activity.findViewById(R.id.connect).performClick();
        assertNotNull(port.getError());
        // Neither rejected click may start a tunnel.
        assertFalse(((AppVpnService.TunnelBinder) AppHost.service.binder).isConnecting());
    }

    @Test
    public void restoredActivityKeepsItsScreenAndReceiver() {
        ActivityController<MainActivity> controller = AppHost.start();
        // recreate destroys and rebuilds the activity, as on a configuration change.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        // The new activity must reuse the fragment restored under the tag rather than add a second
        // one.
        assertSame(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG), activity.mainFragment);
        // Recreation must not raise the subscription-check error toast.
        assertNotEquals("CheckSubs Error", ShadowToast.getTextOfLatestToast());
        // The new instance must have registered the connectivity receiver again.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NO CONNECTION", activity.toolbar.getSubtitle());
    }
}
