/*
 * Opens the store's purchase screen for the transaction's product and payload. The answer arrives
 * later, when the activity result is forwarded. Success stores the purchase data and moves to
 * OrderPurchaseState. Failure, which includes a cancel, records the error and fails the order.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;

/**
 * Buys the product at the store with the issued payload; its purchase data goes to the server
 * purchase step.
 */
class OrderVendorPurchaseState extends OrderState {
    private static final String TAG = OrderVendorPurchaseState.class.getName();

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Attempt to vendor purchase");
        BillingVendorManager.getInstance().purchase(order.getActivity(), transaction.getProductId(),
                transaction.getPayload(), new BillingVendorManager.VendorCallback() {
            @Override
            public void onSuccess(String purchaseData) {
                // Stored before the next state runs so that the server purchase step can read it
                // from the transaction.
                transaction.setPurchaseData(purchaseData);
                order.setOrderState(new OrderPurchaseState());
            }

            @Override
            public void onFailure(Constants.ErrorCode errorCode) {
                transaction.setError(errorCode);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
