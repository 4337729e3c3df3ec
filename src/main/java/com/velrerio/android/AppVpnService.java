/*
 * Runs the VPN tunnel as a foreground service. Clients bind to get a TunnelBinder, attach a
 * context and profile, then call startTunnel, which launches a ConnectionTask on the AsyncTask
 * thread pool. The task builds a TunnelClient and loops connecting and retrying while the network
 * is up. It reports each state as a local broadcast on the "velrerio.connectionstate" action and
 * refreshes the foreground notification. NetworkChangeReceiver and stopTunnel both notify the
 * shared networkLock, so a loop waiting for network resumes as soon as connectivity returns or a
 * stop is requested. Traffic counters and the idle timeout are static fields shared by the binder
 * and the task.
 */
package com.velrerio.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import pro.vpn.mobilelegend.R;

public class AppVpnService extends VpnService implements VpnStateListener, VpnContext {

    /**
     * Monitor the connection loop waits on while offline. The connectivity receiver and
     * ConnectionTask.stopTunnel notify it, so the wait ends early instead of running its full 5
     * seconds.
     */
    public static final Object networkLock = new Object();
    /**
     * Byte totals added by the task's traffic callbacks and read through the binder. They are
     * static, so they outlive a single task; onDestroy resets them to zero.
     */
    private static long trafficIn = 0;
    private static long trafficOut = 0;
    /**
     * Idle timeout stored by TunnelBinder.setTimeout. When onProgress arms the timer, any value of
     * 300000 ms or less is replaced by 660000 ms.
     */
    private static long timeoutMillis = 0;
    public IBinder binder = new TunnelBinder();
    /**
     * At most one task is kept; startTunnel replaces it only after it has reached FINISHED.
     */
    private ConnectionTask connectionTask;
    private Context appContext;
    private NetworkChangeReceiver networkReceiver;
    private VpnProfile profile;
    /**
     * Guards appContext and profile so that attach, set and get see a matching pair.
     */
    private Object contextLock = new Object();

    /**
     * Called from onStartCommand only while no receiver exists; the filter admits only
     * CONNECTIVITY_ACTION.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so any failure here is swallowed.
        try {
            if (networkReceiver != null)
                unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a fresh VpnService.Builder bound to this service; the service passes itself to the
     * TunnelClient as its VpnContext.
     */
    @Override
    public Builder createBuilder() {
        return new Builder();
    }

    /**
     * Called on every state change with a string resource id, which becomes both the ticker and
     * the content text. Tapping the notification brings MainActivity forward, and CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance instead of stacking a new one.
     */
    protected void showForegroundNotification(int text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists only updates it, so repeated calls do not
        // multiply channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+
            CharSequence name = getText(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("48998", name, importance);
            channel.canShowBadge();
            channel.setShowBadge(true);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // The builder uses the channel id registered above. Reusing the same notification id in
        // startForeground replaces the previous notification rather than adding another.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "48998").setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)).setSmallIcon(R.drawable.ic_artoftunnel_notif).setTicker(getString(text))
                .setWhen(System.currentTimeMillis()).setContentTitle(getString( R.string.app_name)).setContentText(getString(text)).setContentIntent(pendingIntent).setOngoing(true);

        // Move the service to the foreground.
        startForeground(48998, notificationBuilder.build());
    }


    synchronized void broadcastState(String state) {

        broadcastStateMessage(state, null);
    }

    /**
     * Receivers in this process read CONNECTION_STATE, and read CONNECTION_MESSAGE only when a
     * non-null message was given.
     */
    public void broadcastStateMessage(String state, String message) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("velrerio.connectionstate");
        intent.putExtra("CONNECTION_STATE", state);
        if (message != null) {
            intent.putExtra("CONNECTION_MESSAGE", message);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no active network at all, not only when the active one is
     * disconnected.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cManager.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Every client receives the same TunnelBinder, so all of them share one task and one
        // attached context.
        return binder;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Stops the task and tells the attached session, so its UI shows disconnected. It then clears
     * the counters and drops the receiver and the notification. The cast requires the attached
     * context to implement VpnSession, as MainActivity does.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TunnelBinder) binder).stopTunnel();
        if (((TunnelBinder) binder).getContext() != null)
            ((VpnSession) ((TunnelBinder) binder).getContext()).onVpnStopped();
        trafficIn = trafficOut = 0;
        unregisterNetworkReceiver();
        stopForeground(true);
    }

    @Override
    public void onRevoke() {

        super.onRevoke();
        ((TunnelBinder) binder).stopTunnel();

        if (((TunnelBinder) binder).getContext() != null)
            ((VpnSession) ((TunnelBinder) binder).getContext()).onVpnStopped();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The null check
        // keeps repeated start commands from registering a second receiver.
        if (networkReceiver == null)
            registerNetworkReceiver();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public boolean protect(Socket socket) {

        return super.protect(socket);
    }

    /**
     * The interface handed to clients. It holds the idle timer and the context/profile attachment,
     * and starts or stops the ConnectionTask owned by the outer service.
     */
    public class TunnelBinder extends Binder {
        final long shortTimeoutMillis = 10;
        final long longTimeoutMillis = 5;
        long startTime = System.currentTimeMillis();
        volatile boolean running = false;
        boolean connected = false;
        boolean connecting = false;
        int retryLimit = 10;
        /**
         * Posts to the main looper, so a timeout-triggered stopTunnel runs on the UI thread.
         */
        private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

        void openMainActivity() {
            Intent intent = new Intent(AppVpnService.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        /**
         * Only stores the value; it takes effect at the next onConnected, when onProgress rearms
         * the timer. For example, setTimeout(90000000) stores 86400000.
         */
        public synchronized void setTimeout(long time) {
            timeoutMillis = time;
            // Caps the timeout at one day
            if (timeoutMillis > 86400000L)
                timeoutMillis = 86400000L;

        }

        private void applyTimeout(long offsetMillis) {
            // Removing every pending callback first makes each call restart the countdown instead
            // of adding a second one. So each reconnection pushes the deadline back by the full
            // offset.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.postDelayed(this::stopTunnel, offsetMillis);
        }

        /**
         * Cancels the activeTask of the profile currently held, then replaces only the context and
         * keeps the profile. Any exception from the cancel, including a missing task, is ignored.
         */
        public void setContext(Context ctx) {
            synchronized (contextLock) {
                if (profile != null) {
                    try {
                        profile.activeTask.cancel();
                    } catch (Exception ignored) {
                    }
                }
                appContext = ctx;
            }
        }

        /**
         * Performs the same cancellation, then swaps the profile and the context together under
         * the lock, so getContext never pairs a new context with the old profile.
         */
        public void attachContext(Context ctx, VpnProfile profile) {
            synchronized (contextLock) {
                if (AppVpnService.this.profile != null) {
                    try {
                        AppVpnService.this.profile.activeTask.cancel();
                    } catch (Exception ignored) {
                    }
                }
                AppVpnService.this.profile = profile;
                appContext = ctx;
            }
        }

        /**
         * Returns true only when a new task was actually launched. A finished task is discarded
         * and replaced. A task that is pending or running is left alone and false is returned, so
         * a second call while connecting does nothing. THREAD_POOL_EXECUTOR keeps the long-running
         * loop from blocking other AsyncTasks on the serial executor.
         */
        public boolean startTunnel(TunnelConfig... tunnelConfigs) {

            if (connectionTask != null) {
                if (connectionTask.getStatus() == AsyncTask.Status.FINISHED) {
                    connectionTask = null;
                }
            }
            if (connectionTask == null) {
                connectionTask = new ConnectionTask();
            }

            if (connectionTask.getStatus() == AsyncTask.Status.PENDING) {
                connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tunnelConfigs);
                return true;
            }
            return false;
        }

        private void verifyComponents() {
        }

        public Context getContext() {
            synchronized (contextLock) {
                return appContext;
            }
        }

        public long getTrafficIn() {
            return trafficIn;
        }

        public long getTrafficOut() {
            return trafficOut;
        }

        /**
         * True for any task that exists and is still pending or running, which includes the time
         * spent connected inside the loop.
         */
        boolean isConnecting() {
            return connectionTask != null && connectionTask.getStatus() != AsyncTask.Status.FINISHED;
        }

        /**
         * Clearing failed matters because onTunnelStopped broadcasts a connection error only when
         * failed is set.
         */
        void stopTunnel() {
            if (connectionTask != null) {
                connectionTask.stopTunnel();
                connectionTask.failed = false;
            }

        }

        void stopService() {
            // The tunnel is stopped before stopSelf so the loop ends; stopSelf then leads to
            // onDestroy.
            stopTunnel();
            stopSelf();
        }

        /**
         * VpnService's own binder treats LAST_CALL_TRANSACTION as the revoke signal. Since onBind
         * returns this binder instead, the code is handled here the same way; all other codes go
         * to Binder.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * The background connection loop. It also acts as the TunnelClient's traffic, connection and
     * message listener, so tunnel callbacks update the static counters and broadcast messages.
     */
    private class ConnectionTask extends AsyncTask implements TrafficListener, ConnectionListener, MessageListener {
        TunnelClient tunnel;
        int retryCount = 0;
        /**
         * The loop continues while retryCount <= 10 and increments it after each attempt. Counting
         * up from 0, it therefore allows 11 attempts before retryCount reaches 11 and the loop
         * exits. Waiting for network does not count, and onConnected resets the count to 0.
         */
        final int maxRetries = 10;
        final int retryDelayMillis = 1500;
        boolean failed = false;
        protected String runTunnel(TunnelConfig... tunnelConfigs) {
            try {
                tunnel = new TunnelClient();
                tunnel.setVpnContext(AppVpnService.this);
                tunnel.setStateListener(AppVpnService.this);
                tunnel.setTrafficListener(this);
                tunnel.setConnectionListener(this);
                tunnel.setMessageListener(this);
                // Each socket error leaves errors at 1 or more, so every such error resets and
                // re-prepares the tunnel before the next attempt.
                int errors = 0;
                while (!tunnel.stopped && !isCancelled() && retryCount <= maxRetries) {
                    failed = false;
                    if (!isNetworkConnected()) {
                        broadcastState("velrerio.connectionstatewaitingnetwork");
                        showForegroundNotification(R.string.waiting_network);
                        synchronized (networkLock) {
                            // wait must run while holding the monitor, otherwise it throws
                            // IllegalMonitorStateException. The 5-second bound means the network
                            // is rechecked even if no broadcast arrives.
                            networkLock.wait(5000);
                        }
                        // Skips the retry counting, so time spent offline never uses up the retry
                        // budget.
                        continue;
                    }
                    try {
                        // Only the first config is used; any further configs passed to startTunnel
                        // are ignored.
                        tunnel.connect(tunnelConfigs[0]);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                        errors++;
                        // Only socket-level exceptions produce a user message and a reset. Any
                        // other exception from connect goes straight to the retry step.
                        if (e instanceof SocketTimeoutException || e instanceof SocketException) {

                            if (e instanceof SocketTimeoutException) {
                                onMessage("Connection Timeout");
                            }
                            if (e instanceof SocketException) {
                                onMessage("Connection Failed");
                            }
                            if (errors > 0) {
                                tunnel.reset();
                                tunnel.prepare();
                                errors = 0;
                            }
                        }

                    }
                    // Checked before counting a retry, so a requested stop does not produce a
                    // reconnecting broadcast.
                    if (tunnel.stopped || isCancelled()) {
                        break;
                    }

                    // Example: if connect fails every time, retryCount goes 0→11 over 11 attempts
                    // with about 16.5 s of sleep in total. The loop then exits, and
                    // onTunnelStopped reports a reconnection timeout because 11 >= 10.
                    if (retryCount <= maxRetries) {
                        retryCount++;
                        Thread.sleep(retryDelayMillis);
                        broadcastState("velrerio.connectionstatereconnecting");
                        showForegroundNotification(R.string.is_reconnecting);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
                failed = true;
            } finally {
                // Always runs, so clients see disconnecting before the disconnected state that
                // onTunnelStopped sends.
                broadcastState("velrerio.connectionstatedisconnecting");
                if (tunnel != null) {
                    tunnel.close();
                }
            }
            return "";
        }

        /**
         * Runs on the main thread after the loop ends. It broadcasts disconnected, then connection
         * error if failed is set, then reconnection error once the retry budget is used up. Each
         * notification call replaces the previous text, so the last one shown remains.
         */
        protected void onTunnelStopped(String result) {
            super.onPostExecute(result);
            try {
                ((TunnelBinder) binder).verifyComponents();
            } catch (Exception ex) {
                onMessage("ERROR! SOME COMPONENTS WERE ABSENT");
                stopTunnel();
            }
            broadcastState("velrerio.connectionstatedisconnected");
            if (failed) {
                broadcastState("velrerio.connectionstateconnectionerror");
            }
            showForegroundNotification(R.string.is_disconnected);

            if (retryCount >= maxRetries) {
                showForegroundNotification(R.string.reconnection_timeout);
                broadcastState("velrerio.connectionstatereconnectionerror");
            }

        }

        /**
         * Runs on the main thread once per onConnected and rearms the idle stop. A timeout of 0 or
         * 300000 gives 660000 ms (11 minutes); 3600000 stays 3600000.
         */
        protected void onProgress(String... values) {
            super.onProgressUpdate(values);

            try {

                ((TunnelBinder) binder).applyTimeout(timeoutMillis <= 300000 ? 660000 : timeoutMillis);

            } catch (Exception ex) {
                onMessage("ERROR! SOME COMPONENTS WERE ABSENT");
                stopTunnel();
            }

        }

        /**
         * startTunnel's TunnelConfig[] passes unchanged through the Object... parameter, so this
         * cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runTunnel((TunnelConfig[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTunnelStopped((String) result);
        }



        @Override
        protected void onProgressUpdate(Object[] values) {
            // onConnected publishes a null array, and onProgress never reads its values.
            onProgress((String[]) values);
        }
        /**
         * Runs on the calling thread before the background work starts, so connecting is always
         * the first state broadcast.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastState("velrerio.connectionstateconnecting");
        }

        /**
         * Setting both flags ends the loop at its next check, and close tears down the tunnel's
         * connection. A NullPointerException from a tunnel that has not been created yet is
         * ignored. notifyAll then wakes a pending 5-second network wait so the loop sees the stop
         * immediately.
         */
        void stopTunnel() {

            try {
                tunnel.stopped = true;
                tunnel.stopRequested = true;
                tunnel.close();
            } catch (NullPointerException ignored) {
            }
            synchronized (networkLock) {
                networkLock.notifyAll();
            }
        }

        @Override
        public void addTrafficIn(long amount) {
            // Totals keep growing across tasks until onDestroy resets them.
            trafficIn += amount;

        }

        @Override
        public void addTrafficOut(long amount) {
            trafficOut += amount;
        }

        @Override
        public void onStatus(String status) {
        }

        @Override
        public void onMessage(String message) {
            broadcastStateMessage("velrerio.connectionstateconnectionmessage", message);
        }

        /**
         * Restores the full retry budget for the next drop. publishProgress arms the idle timer on
         * the main thread before the connected state is broadcast.
         */
        @Override
        public void onConnected() {
            retryCount = 0;
            publishProgress((String[]) null);
            broadcastState("velrerio.connectionstateconnected");
            showForegroundNotification(R.string.is_connected);
        }
    }

    /**
     * Only wakes the waiting loop when a network becomes connected. Disconnections need no action
     * here because the loop checks isNetworkConnected itself.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    try {
                        ConnectivityManager cm = (ConnectivityManager)
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            synchronized (networkLock) {
                                networkLock.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ERROR", "NETWORK_OBJECT", e);
                    }
                    break;
            }
        }
    }

}
