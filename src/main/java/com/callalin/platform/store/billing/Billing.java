package com.callalin.platform.store.billing;

import android.app.Activity;
import android.content.Intent;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;

/**
 * Starts purchase orders and passes the store's answers on to them.
 */
public class Billing {
    /**
     * Receives the finished {@link Transaction}; {@link Transaction#getError()} is null when the
     * purchase succeeded.
     */
    public interface PurchaseCallback {
        void onFinished(Transaction transaction);
    }

    /**
     * Buys and consumes a product: issue, store purchase, server purchase, store consume, server
     * consume.
     *
     * @param activity activity that starts the store's purchase screen and passes its result to
     *                 {@link com.callalin.platform.store.NexonStore#handleActivityResult}
     */
    public static void requestPurchase(Activity activity, String userId, String productId, String meta,
                                       String servicePayload, String stampParameters, PurchaseCallback callback) {
        // The transaction holds the order's inputs and collects what each step produces.
        Transaction transaction = new Transaction(userId, productId, meta, servicePayload, stampParameters);
        // Setting a state runs its process immediately. Each step then sets the next state from
        // its own callbacks.
        new Order(activity, transaction, callback).setOrderState(new OrderIssueState());
    }

    /**
     * Only the purchase request code is handled, and only while a purchase is pending. Other
     * results are ignored.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        BillingVendorManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
