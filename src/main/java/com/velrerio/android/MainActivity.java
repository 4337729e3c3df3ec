/*
 * Hosts the VpnProfile fragment, shows the current network type and local IP in the toolbar
 * subtitle, and manages an in-app subscription. BillingProcessor reports back through the
 * IBillingHandler callbacks. Both onBillingInitialized and every onResume call checkSubscription,
 * which caches the order id in default SharedPreferences and switches premium mode on the fragment
 * and the toolbar title. Purchases and restores post the signed receipt through ValidationTask;
 * its JSON reply can clear the cached order id and rerun checkSubscription. As a VpnSession, it
 * lets the service mark the fragment disconnected when the VPN stops.
 */
package com.velrerio.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;

import pro.vpn.mobilelegend.R;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, VpnSession {
    /**
     * Used to find the existing fragment after recreation so that a second one is not added.
     */
    static String FRAGMENT_TAG = "MAINFRAGMENT";
    /**
     * Preference key holding the order id of a subscription confirmed by Play; an empty value
     * means none is cached.
     */
    public static String ORDER_ID_PREF_KEY = "ORDER_ID_AS_USER_ID";
    public static int NETWORK_WIFI = 1;
    public static int NETWORK_MOBILE = 2;
    public static int NETWORK_NONE = 0;
    static String validationUrl = "https://www.vpnapp.example/purchases/inapp.php";
    ConnectivityReceiver connectivityReceiver;
    Toolbar toolbar;
    BillingProcessor billingClient;
    VpnProfile mainFragment;
    private ValidationTask validationTask;
    private ValidationTask restoreTask;

    /**
     * Types other than Wi-Fi or mobile (for example ethernet) return NETWORK_NONE, the same as
     * having no network.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                return NETWORK_WIFI;
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                return NETWORK_MOBILE;
        }
        return NETWORK_NONE;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order. An address counts as IPv4 when it contains no colon. For IPv6 the zone is cut and the
     * result uppercased, so "fe80::1%wlan0" becomes "FE80::1". Any exception, or no match, yields
     * "".
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface interface_ : interfaces) {
                List<InetAddress> addrs = Collections.list(interface_.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

    public static String getLocalIpAddress() {
        return getIpAddress(true);
    }

    private void updateSubtitle() {
        int network = getNetworkType(this);
        String subtitle = network == NETWORK_MOBILE ? "MOBILE: " : (network == NETWORK_WIFI ? "WIFI: " : "NO CONNECTION");

        if (network == NETWORK_MOBILE) {
            try {
                subtitle += MainActivity.getLocalIpAddress();
            } catch (Exception igr) {
                toolbar.setSubtitle(null);
            }
        } else if (network == NETWORK_WIFI) {
            try {
                subtitle += Formatter.formatIpAddress(((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress());
            } catch (Exception igr) {
                toolbar.setSubtitle(null);
            }
        }
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public void onBillingError(int responseCode, Throwable error) {
        // A user cancelling the purchase dialog produces no message.
        if (responseCode != Constants.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Toast.makeText(this, "A billing error has occurred [" + responseCode + "]", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the raw purchase JSON and its signature as URL-encoded form fields d and s, with
     * request type "1" (validate). If there are no transaction details, nothing is sent.
     */
    @Override
    public void onProductPurchased(String purchaseData, TransactionDetails dataSignature) {
        if (dataSignature != null) {
            String postData = "d=" + URLEncoder.encode(dataSignature.purchaseInfo.responseData) + "&s=" + URLEncoder.encode(dataSignature.purchaseInfo.signature);
            validationTask = new ValidationTask();
            validationTask.execute(new String[]{validationUrl, postData, "1"});
        }
    }

    @Override
    public void onBillingInitialized() {
        // The first full check can only run once the billing library is ready, so it runs here as
        // well as on every resume.
        checkSubscription();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Called by the service from onDestroy and onRevoke to reset the fragment's displayed state.
     */
    @Override
    public void onVpnStopped() {
        mainFragment.showState("velrerio.connectionstatedisconnected", null);
    }

    /**
     * Starts the Play purchase flow. The result comes back through onActivityResult and
     * handleActivityResult, then onProductPurchased.
     */
    public synchronized void subscribe() {
        if (billingClient.isInitialized()) {
            billingClient.subscribe(this, "ad_free_velrerio_monthly_subscription");
        } else
            Toast.makeText(this, "Sorry, Payment is not supported on your device", Toast.LENGTH_LONG).show();
    }

    /**
     * Refreshes owned purchases from Play, then posts the receipt with r=1 and type "2" (restore).
     * If no subscription details exist, nothing is posted and no message is shown.
     */
    synchronized void restorePurchases() {
        billingClient.loadOwnedPurchasesFromGoogle();
        TransactionDetails dataSignature = billingClient.getSubscriptionTransactionDetails("ad_free_velrerio_monthly_subscription");
        if (dataSignature != null) {
            String postData = "d=" + URLEncoder.encode(dataSignature.purchaseInfo.responseData) + "&s=" + URLEncoder.encode(dataSignature.purchaseInfo.signature) + "&r=1";
            restoreTask = new ValidationTask();
            restoreTask.execute(new String[]{validationUrl, postData, "2"});
        }
    }

    /**
     * Play's answer decides premium on every call; the cached order id is only recorded or
     * cleared. With no cached id, a subscription caches its orderId and turns premium on, and no
     * subscription turns it off. With a cached id, a subscription keeps premium, and no
     * subscription removes the id and turns premium off.
     */
    void checkSubscription() {
        try {
            // Without a processor, one is created and the check stops here; onBillingInitialized
            // calls back in once it is ready.
            if (billingClient == null) {
                billingClient = new BillingProcessor(this, null, this);
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String orderId = prefs.getString(ORDER_ID_PREF_KEY, "");
            if (orderId.equals("")) {
                billingClient.loadOwnedPurchasesFromGoogle();
                if (billingClient.isSubscribed("ad_free_velrerio_monthly_subscription")) {
                    TransactionDetails dataSignature = billingClient.getSubscriptionTransactionDetails("ad_free_velrerio_monthly_subscription");
                    // If the subscription is reported but has no details, neither the preferences
                    // nor the premium state nor the title change.
                    if (dataSignature != null) {
                        String userId = dataSignature.purchaseInfo.purchaseData.orderId;

                        prefs.edit().putString(ORDER_ID_PREF_KEY, userId).apply();
                        mainFragment.setPremium(true);
                        toolbar.setTitle(getString(R.string.app_name) + " PRO");
                    }
                } else {
                    mainFragment.setPremium(false);
                    toolbar.setTitle(getString(R.string.app_name));
                }

            } else {
                billingClient.loadOwnedPurchasesFromGoogle();
                if (billingClient.isSubscribed("ad_free_velrerio_monthly_subscription")) {
                    mainFragment.setPremium(true);
                    toolbar.setTitle(getString(R.string.app_name) + " PRO");
                } else {
                    prefs.edit().remove(ORDER_ID_PREF_KEY).apply();
                    mainFragment.setPremium(false);
                    toolbar.setTitle(getString(R.string.app_name));
                }

            }
        } catch (Exception ex) {
            Log.d("EXCEPT", "SUBS", ex);
            Toast.makeText(this, "CheckSubs Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The billing library consumes the results of its own purchase requests; any other result goes
     * to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A fragment is created only on a fresh start; after recreation the existing one is looked up
     * by tag. The connectivity receiver is created here but is registered only between onResume
     * and onPause, so the subtitle updates only while the activity is visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialize the Mobile Ads SDK.
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null)
                mainFragment = (VpnProfile) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            else {
            mainFragment = new VpnProfile();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mainFragment, FRAGMENT_TAG).commit();
            }
        }
        // Initializing BillingClient
        billingClient = new BillingProcessor(this, null, this);
        connectivityReceiver = new ConnectivityReceiver();

    }

    /**
     * The receiver is normally already unregistered by onPause; the IllegalArgumentException that
     * a second unregister throws is ignored.
     */
    @Override
    protected void onDestroy() {
        if (billingClient != null)
            billingClient.release();
        super.onDestroy();
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press (repeat count 0) sends the task to the background instead of
        // finishing the activity. Repeats from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
        } else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }

    }

    /**
     * Rechecks the subscription each time the activity returns, for example after the purchase
     * screen closes. It registers the receiver and fills in the subtitle right away instead of
     * waiting for a broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkSubscription();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver,
                intentFilter);
        updateSubtitle();
    }

    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateSubtitle();
        }
    }

    /**
     * Parameters are the URL, the form body and a request type: "1" validates after a purchase,
     * "2" restores. onPreExecute shows a blocking spinner. The body is delivered through
     * publishProgress, so handleResponse runs on the main thread before onPostExecute dismisses
     * the spinner.
     */
    private class ValidationTask extends AsyncTask {
        ProgressDialog progressDialog = null;
        String requestType = "";

        /**
         * Returns "" for any non-200 status or any exception; handleResponse reports that empty
         * string as an error.
         */
        protected String postPurchase(String... strings) {
            requestType = strings[2];
            String url = strings[0];
            String data = strings[1];
            String res = "";
            try {
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes());
                os.flush();
                os.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    res = StreamUtils.readString(conn.getInputStream());
                }
                conn.disconnect();
            } catch (Exception iex) {

            }
            // The progress update is queued to the main thread ahead of onPostExecute, so the
            // reply is handled while the spinner is still showing.
            publishProgress(new String[]{res});
            return res;
        }

        protected void onValidationDone(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * The reply must hold an integer status and a string message; if either is missing,
         * "Invalid Response Received!" is shown. Status 1 shows the message and, for a validation,
         * rechecks the subscription. Status 2 or 3 shows the message and, for a restore, clears
         * the cached id before rechecking. Any other status is ignored without a message.
         */
        protected void handleResponse(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equals("")) {
                Toast.makeText(MainActivity.this, "An Error Has Occurred!", Toast.LENGTH_LONG).show();
            } else {
                String type = requestType;
                // Type 1 Validate
                // Type 2 Restore
                try {
                    JSONObject obj = new JSONObject(values[0]);
                    int status = obj.getInt("status");
                    String message = obj.getString("message");
                    switch (status) {
                        case 1:
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                            if (type.equals("1")) {
                                MainActivity.this.checkSubscription();
                            }
                            break;
                        case 2:
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                            if (type.equals("2")) {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove(ORDER_ID_PREF_KEY).apply();
                                MainActivity.this.checkSubscription();
                            }
                            break;
                        case 3:
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                            if (type.equals("2")) {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove(ORDER_ID_PREF_KEY).apply();
                                MainActivity.this.checkSubscription();
                            }
                            break;
                    }

                } catch (Exception ex) {
                    Toast.makeText(MainActivity.this, "Invalid Response Received!", Toast.LENGTH_LONG).show();
                }

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postPurchase((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onValidationDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be dismissed by touch or Back; only onValidationDone closes it.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("\nvalidating your subscription, please wait\n");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleResponse((String[]) values);
        }
    }
}
