/*
 * Robolectric tests of the subscription flow against an in-process validation server on a free
 * port. Each test starts the app through AppHost, points MainActivity.validationUrl at that server
 * and checks the resulting toast or toolbar. The server answers every purchase with a refusal, so
 * the refusal toast shows that a round trip completed. Purchases are fed in by calling
 * onProductPurchased with a fixed transaction, or by swapping in a billing processor that reports
 * the subscription as bought.
 */
package com.velrerio.android;

import static com.velrerio.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pro.vpn.mobilelegend.R;
import stubs.ValidationServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The posted form must carry this JSON, URL-encoded.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1234\",\"packageName\":\"pro.vpn.mobilelegend\",\"productId\":\"ad_free_velrerio_monthly_subscription\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\",\"autoRenewing\":true}";
    static final TransactionDetails DETAILS = new TransactionDetails(new PurchaseInfo(PURCHASE, "signature"));
    MainActivity activity;
    HttpServer server;

    // The test's own store: the subscription is bought.
    static class SubscribedBilling extends BillingProcessor {
        SubscribedBilling(MainActivity activity) {
            // Passes the activity both as the context and as the handler of billing events.
            super(activity, null, activity);
        }

        @Override
        public boolean isSubscribed(String productId) {
            return true;
        }

        @Override
        public TransactionDetails getSubscriptionTransactionDetails(String productId) {
            return DETAILS;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = AppHost.start().get();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = ValidationServer.start(0);
        MainActivity.validationUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/purchases/inapp.php";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void waitForToast(String text) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void subscribeWithoutStoreIsRefused() throws Exception {
        activity.findViewById(R.id.subscribe).performClick();
        // With the default billing client, subscribing ends in the not-supported toast.
        waitForToast("Sorry, Payment is not supported on your device");
    }

    @Test
    public void purchaseIsPostedForValidation() throws Exception {
        activity.onProductPurchased("ad_free_velrerio_monthly_subscription", DETAILS);
        waitForToast("This purchase could not be validated");
        // The form carries the purchase JSON as d and the signature as s.
        assertEquals("d=" + URLEncoder.encode(PURCHASE, "UTF-8") + "&s=signature", ValidationServer.lastPost);
    }

    @Test
    public void refusedRestoreClearsTheOrderAndChecksAgain() throws Exception {
        // A stale order id is stored first so the test can see restore replace it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MainActivity.ORDER_ID_PREF_KEY, "stale").apply();
        activity.billingClient = new SubscribedBilling(activity);
        activity.findViewById(R.id.restore).performClick();
        waitForToast("This purchase could not be validated");
        // A restore adds r=1 to the form.
        assertTrue(ValidationServer.lastPost.endsWith("&r=1"));
        // After the refusal the stored order id is the one from DETAILS, not "stale".
        assertEquals("GPA.1234", PreferenceManager.getDefaultSharedPreferences(activity).getString(MainActivity.ORDER_ID_PREF_KEY, ""));
    }

    @Test
    public void subscriptionCheckSetsPremium() {
        View subscribe = activity.findViewById(R.id.subscribe);
        // With the default client the title stays plain and subscribe stays visible;
        // SubscribedBilling adds PRO and hides the button.
        activity.checkSubscription();
        assertEquals("VPN Client", activity.toolbar.getTitle());
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        activity.billingClient = new SubscribedBilling(activity);
        activity.checkSubscription();
        assertEquals("VPN Client PRO", activity.toolbar.getTitle());
        assertEquals(View.GONE, subscribe.getVisibility());
    }

    @Test
    public void badAnswersAreReported() throws Exception {
        server.createContext("/bad", exchange -> {
            // Declares exactly 8 bytes, the length of "not json", so the body arrives complete but
            // does not parse.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes());
            exchange.close();
        });
        MainActivity.validationUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/bad";
        activity.onProductPurchased("ad_free_velrerio_monthly_subscription", DETAILS);
        waitForToast("Invalid Response Received!");
        // No context serves /missing, so the server answers with an error status, which is
        // reported as the generic error toast.
        MainActivity.validationUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
        activity.onProductPurchased("ad_free_velrerio_monthly_subscription", DETAILS);
        waitForToast("An Error Has Occurred!");
    }
}
