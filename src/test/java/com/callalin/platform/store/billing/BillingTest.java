/*
 * Robolectric tests of Billing.requestPurchase against a local StampServer and the
 * PlayStoreBilling screen. Each test starts the server, points NexonStore at it over plain http
 * and initializes the store with a fresh MRActivity. awaitOrder plays the store side until the
 * purchase callback stores a transaction. The tests then check its error code, its state and the
 * stamp state the server reports.
 */
package com.callalin.platform.store.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStoreBilling;
import com.callalin.mr.MRActivity;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.internal.Utility;
import com.sun.net.httpserver.HttpContext;

import example.mp.stamp.StampServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String PRODUCT = "gem100";

    private StampServer server;
    private Activity activity;
    private Transaction finished;
    /**
     * Stores each finished transaction, and buy resets it to null so awaitOrder can tell when the
     * next order has ended.
     */
    private final Billing.PurchaseCallback callback = transaction -> finished = transaction;

    @Before
    public void setUp() throws Exception {
        server = StampServer.start();
        NexonStore.setServerScheme("http");
        NexonStore.setServerDomain(server.getAddress());
        activity = Robolectric.buildActivity(MRActivity.class).create().get();
        NexonStore.initialize("mr-client", activity, null);
    }

    @After
    public void tearDown() {
        NexonStore.dispose();
        server.stop();
    }

    private void buy() {
        finished = null;
        Billing.requestPurchase(activity, "user-1", PRODUCT, null, null, null, callback);
    }

    /**
     * Runs the order until its callback; the store's purchase screen answers (paid if sell) and its
     * result reaches the game activity, which passes it to NexonStore.handleActivityResult.
     */
    private Transaction awaitOrder(boolean sell) throws InterruptedException {
        // Allows at most 500 rounds with a 10 ms sleep each, about five seconds, before the null
        // check below fails the test.
        for (int i = 0; i < 500 && finished == null; i++) {
            shadowOf(getMainLooper()).idle();
            ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
            if (buy != null) {
                if (sell) {
                    // Must come before the screen is built so that the screen answers as paid;
                    // without it the order ends PurchaseCanceled, as the unpaid test shows.
                    PlayStoreBilling.sellNextPurchase();
                }
                Activity screen = Robolectric.buildActivity(PlayStoreBilling.class, buy.intent).create().get();
                // Delivers the screen's result code and intent back to the game activity, as the
                // system would once the purchase screen finishes.
                shadowOf(activity).receiveResult(buy.intent, shadowOf(screen).getResultCode(),
                        shadowOf(screen).getResultIntent());
            }
            Thread.sleep(10);
        }
        assertNotNull(finished);
        return finished;
    }

    private static void assertError(Constants.ErrorCode expected, Transaction transaction) {
        assertEquals(expected.getValue(), transaction.getError().code);
    }

    @Test
    public void paidPurchaseEndsConsumed() throws Exception {
        buy();
        Transaction transaction = awaitOrder(true);

        assertNull(transaction.getError());
        assertEquals(Transaction.State.Consumed, transaction.getState());
        assertFalse(Utility.isNullOrEmpty(transaction.getStampToken()));
        assertEquals(PRODUCT, transaction.getProductId());
        // After a paid order the server reports the stamp as consumed and the store no longer owns
        // the product.
        assertEquals("consumed", server.getState(transaction.getStampId()));
        assertFalse(PlayStoreBilling.isOwned(PRODUCT));
    }

    @Test
    public void unpaidPurchaseIsCanceledBeforeServerPurchase() throws Exception {
        buy();
        Transaction transaction = awaitOrder(false);

        assertError(Constants.ErrorCode.PurchaseCanceled, transaction);
        // The canceled order stops before the server purchase, so the server reports its stamp as
        // still issued.
        assertEquals("issued", server.getState(transaction.getStampId()));
    }

    @Test
    public void orderOnUninitializedStoreFails() {
        NexonStore.dispose();
        buy();

        // No awaitOrder here, because on a disposed store the callback has already run when
        // requestPurchase returns.
        assertError(Constants.ErrorCode.BillingIabNotInitializedError, finished);
    }

    @Test
    public void incompleteServerAnswersFailTheOrder() throws Exception {
        for (String path : new String[] {"/issue", "/purchase", "/consume"}) {
            // For each path in turn, a context answers status 200 with "{}" (2 is that body's byte
            // length). The order must fail with ServerResponseInvalidError, and the context is
            // removed before the next path is tried.
            HttpContext empty = server.http.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            });
            buy();

            assertError(Constants.ErrorCode.ServerResponseInvalidError, awaitOrder(true));
            server.http.removeContext(empty);
        }
    }

    @Test
    public void refusedReceiptIsConsumedAtTheStoreAnyway() throws Exception {
        buy();
        Transaction paid = awaitOrder(true);
        // Reset so that awaitOrder waits for the replayed order instead of returning the first
        // transaction at once.
        finished = null;

        // Replays the consumed stamp: the store sells again and the server refuses the receipt.
        new Order(activity, paid, callback).setOrderState(new OrderVendorPurchaseState());
        Transaction transaction = awaitOrder(true);

        assertError(Constants.ErrorCode.AlreadyConsumedReceipt, transaction);
        assertFalse(PlayStoreBilling.isOwned(PRODUCT));
    }
}
