/*
 * Asks the store to consume the transaction's product. On success the order moves to
 * OrderConsumeState. On failure the error code is stored in the transaction and the order fails.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;

/**
 * Consumes the purchased item at the store before the server consume.
 */
class OrderVendorPreConsumeState extends OrderState {
    private static final String TAG = OrderVendorPreConsumeState.class.getName();

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Attempt to vendor consume");
        BillingVendorManager.getInstance().consumeProduct(transaction.getProductId(), new BillingVendorManager.VendorCallback() {
            @Override
            public void onSuccess(String productId) {
                order.setOrderState(new OrderConsumeState());
            }

            @Override
            public void onFailure(Constants.ErrorCode errorCode) {
                // Set before OrderFailState runs, because that state logs the error and hands the
                // transaction to the caller.
                transaction.setError(errorCode);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
