/*
 * A fragment that binds to AppVpnService while started, listens for local state broadcasts and
 * drives the tunnel through the service's binder. onStart registers the receiver and binds.
 * onServiceConnected enables the connect button, mirrors whether a tunnel is running and starts a
 * once-per-second refresh of the traffic counters, and onStop undoes all of these. A connect click
 * validates and saves host and port, asks for VPN consent when the system needs it, and on consent
 * starts the service and hands the saved config to the binder. Broadcast state names share one
 * prefix, and their suffix picks the status text and the button label.
 */
package com.velrerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pro.vpn.mobilelegend.R;

// The main screen: the server to connect to, the connection state and traffic, and the subscription buttons.
public class VpnProfile extends Fragment implements ServiceConnection {
    /**
     * Matched in onActivityResult; it is also passed directly when consent already exists and no
     * dialog is shown.
     */
    static final int VPN_CONSENT_REQUEST = 1;
    /**
     * The action the receiver filters on, and the prefix that showState strips from each state
     * name.
     */
    static final String STATE_PREFIX = "velrerio.connectionstate";
    /**
     * One timer shared by all instances; its thread is a daemon, so it does not hold up process
     * exit.
     */
    private static final Timer timer = new Timer(true);
    /**
     * Kept so that onServiceDisconnected can cancel the counter refresh.
     */
    TimerTask activeTask;
    private AppVpnService.TunnelBinder binder;
    private TunnelConfig config;
    private EditText host, port;
    private Button connect, subscribe;
    private TextView status, message, traffic;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // showState needs a non-null state extra that starts with the prefix.
            showState(intent.getStringExtra("CONNECTION_STATE"), intent.getStringExtra("CONNECTION_MESSAGE"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vpn_profile, container, false);
        host = view.findViewById(R.id.host);
        port = view.findViewById(R.id.port);
        connect = view.findViewById(R.id.connect);
        subscribe = view.findViewById(R.id.subscribe);
        status = view.findViewById(R.id.status);
        message = view.findViewById(R.id.message);
        traffic = view.findViewById(R.id.traffic);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Restores the last saved server, or empty text on first use.
        host.setText(prefs.getString("server_host", ""));
        port.setText(prefs.getString("server_port", ""));
        connect.setOnClickListener(v -> onConnectClicked());
        // These casts require the fragment to live inside MainActivity.
        subscribe.setOnClickListener(v -> ((MainActivity) getActivity()).subscribe());
        view.findViewById(R.id.restore).setOnClickListener(v -> ((MainActivity) getActivity()).restorePurchases());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, new IntentFilter(STATE_PREFIX));
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts only until
        // onStop.
        getActivity().bindService(new Intent(getActivity(), AppVpnService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        getActivity().unbindService(this);
        // unbindService does not call onServiceDisconnected, so it is called here to cancel the
        // refresh and drop the binder.
        onServiceDisconnected(null);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (AppVpnService.TunnelBinder) service;
        binder.attachContext(getActivity(), this);
        connect.setEnabled(true);
        // Broadcasts sent while the fragment was stopped were not received, so the label is taken
        // from the service's current state.
        setRunning(binder.isConnecting());
        activeTask = new TimerTask() {
            @Override
            public void run() {
                // The field is read once, so a disconnect that nulls binder between the check and
                // the use cannot cause a NullPointerException.
                AppVpnService.TunnelBinder tunnel = binder;
                if (tunnel != null)
                    traffic.post(() -> traffic.setText("In: " + tunnel.getTrafficIn() + " B  Out: " + tunnel.getTrafficOut() + " B"));
            }
        };
        // First run at once, then every 1000 ms.
        timer.schedule(activeTask, 0, 1000);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // activeTask is null before the first connection; cancelling an already cancelled task has
        // no effect.
        if (activeTask != null)
            activeTask.cancel();
        binder = null;
        // Disabled so clicks cannot reach onConnectClicked, which uses binder unchecked.
        connect.setEnabled(false);
    }

    private void onConnectClicked() {
        // The button toggles: while a tunnel is running or being set up, a click stops the service
        // instead.
        if (binder.isConnecting()) {
            binder.stopService();
            return;
        }
        String server = host.getText().toString().trim();
        if (server.isEmpty()) {
            host.setError("Enter the server host");
            return;
        }
        try {
            // Blank or non-numeric text such as "port" throws NumberFormatException, which is
            // shown on the port field.
            config = new TunnelConfig(server, Integer.parseInt(port.getText().toString()));
        } catch (NumberFormatException e) {
            port.setError("Enter the server port");
            return;
        }
        // Saved only after both fields validate, with the port kept as its raw text.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("server_host", server).putString("server_port", port.getText().toString()).apply();
        // prepare returns the system consent Intent, or null when consent already exists, in which
        // case the result handler is called with RESULT_OK.
        Intent consent = VpnService.prepare(getActivity());
        if (consent != null)
            startActivityForResult(consent, VPN_CONSENT_REQUEST);
        else
            onActivityResult(VPN_CONSENT_REQUEST, Activity.RESULT_OK, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null binder, such as after a disconnect while the dialog was open, drops the request;
        // config is the one set by the click that asked for consent.
        if (requestCode == VPN_CONSENT_REQUEST && resultCode == Activity.RESULT_OK && binder != null) {
            // startService keeps the service running apart from this fragment's binding.
            getActivity().startService(new Intent(getActivity(), AppVpnService.class));
            binder.startTunnel(config);
        }
    }

    void showState(String state, String text) {
        // "velrerio.connectionstatereconnecting" gives "reconnecting".
        String name = state.substring(STATE_PREFIX.length());
        // connectionmessage carries only text and changes neither the status nor the button.
        if (!name.equals("connectionmessage")) {
            switch (name) {
                case "connected": status.setText(R.string.is_connected); break;
                case "disconnected": status.setText(R.string.is_disconnected); break;
                case "reconnecting": status.setText(R.string.is_reconnecting); break;
                case "waitingnetwork": status.setText(R.string.waiting_network); break;
                case "reconnectionerror": status.setText(R.string.reconnection_timeout); break;
                // Unknown states show their raw suffix.
                default: status.setText(name);
            }
            // "reconnecting" and "waitingnetwork" keep the label Disconnect, while "disconnected"
            // and "reconnectionerror" restore Connect.
            setRunning(!name.endsWith("disconnected") && !name.endsWith("error"));
        }
        // A null message keeps the previous text.
        if (text != null)
            message.setText(text);
    }

    private void setRunning(boolean running) {
        connect.setText(running ? "Disconnect" : "Connect");
    }

    void setPremium(boolean premium) {
        // GONE also frees the button's layout space.
        subscribe.setVisibility(premium ? View.GONE : View.VISIBLE);
    }
}
