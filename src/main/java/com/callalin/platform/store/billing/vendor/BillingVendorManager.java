/*
 * Wraps the device store's billing calls behind one shared instance. A purchase is split in two.
 * First, purchase stores the callback and starts the buy screen. Then handleActivityResult, which
 * the hosting activity must forward to, takes that callback back and reports the result. Setup and
 * consume answer synchronously on the calling thread before returning.
 */
package com.callalin.platform.store.billing.vendor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.Logger;

/**
 * Talks to the store's billing on the device: setup, the purchase screen and consumption.
 */
public class BillingVendorManager {
    private static final String TAG = BillingVendorManager.class.getName();
    /**
     * Marks the buy screen's result among the activity's other results. handleActivityResult
     * ignores every other request code.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * Created eagerly when the class loads. Every caller shares this one object and its single
     * pending purchase.
     */
    private static final BillingVendorManager instance = new BillingVendorManager();

    /**
     * The purchase waiting for the store's purchase screen to answer.
     */
    private VendorCallback pendingPurchase;

    public interface IABInitCallback {
        void onSuccess();

        void onFailedToRequest(int errorCode, String message);
    }

    public interface VendorCallback {
        /**
         * @param result purchase data of a purchase, product id of a consume
         */
        void onSuccess(String result);

        void onFailure(Constants.ErrorCode errorCode);
    }

    public static BillingVendorManager getInstance() {
        return instance;
    }

    /**
     * clientId is only written to the debug log. The outcome depends only on whether the store
     * connection succeeds, and the callback runs before this method returns.
     */
    public void initializeIAB(Context context, String clientId, IABInitCallback callback) {
        Logger.d(TAG, "connect to store billing, clientId:" + clientId);
        if (PlayStoreBilling.connect(context)) {
            callback.onSuccess();
        } else {
            callback.onFailedToRequest(Constants.ErrorCode.BillingSetupFailedError.getValue(), "Store billing is unavailable.");
        }
    }

    /**
     * Drops any waiting purchase, so a later result for it is ignored and its callback never runs.
     */
    public void dispose() {
        pendingPurchase = null;
    }

    /**
     * Opens the store's purchase screen; its answer comes back through {@link #handleActivityResult}.
     */
    public void purchase(Activity activity, String productId, String payload, VendorCallback callback) {
        // Only one purchase can wait at a time. Starting a second purchase replaces the earlier
        // callback, which then never hears back.
        pendingPurchase = callback;
        activity.startActivityForResult(PlayStoreBilling.getBuyIntent(activity, productId, payload), PURCHASE_REQUEST_CODE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read into a local so the callback can still be answered after the field is cleared
        // below.
        VendorCallback callback = pendingPurchase;
        if (requestCode != PURCHASE_REQUEST_CODE || callback == null) {
            return;
        }
        // Cleared before answering, so a repeated result for the same request finds no callback
        // and is ignored.
        pendingPurchase = null;

        String purchaseData = data == null ? null : data.getStringExtra(PlayStoreBilling.PURCHASE_DATA);
        Logger.d(TAG, "purchase result:" + resultCode + ", purchaseData:" + purchaseData);
        // A cancel, any result code other than OK, or an OK result without purchase data is
        // reported as PurchaseCanceled.
        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            callback.onSuccess(purchaseData);
        } else {
            callback.onFailure(Constants.ErrorCode.PurchaseCanceled);
        }
    }

    /**
     * @param callback may be null when the outcome is not needed
     */
    public void consumeProduct(String productId, VendorCallback callback) {
        // The consume runs even when callback is null; only the report is skipped.
        boolean consumed = PlayStoreBilling.consume(productId);
        Logger.d(TAG, "consume productId:" + productId + ", consumed:" + consumed);
        if (callback == null) {
            return;
        }
        if (consumed) {
            callback.onSuccess(productId);
        } else {
            callback.onFailure(Constants.ErrorCode.BillingConsumeFailedError);
        }
    }
}
