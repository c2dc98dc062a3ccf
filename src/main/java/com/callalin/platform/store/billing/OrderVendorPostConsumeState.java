package com.callalin.platform.store.billing;

/**
 * Last step after the server consume: the item was already consumed at the store, so the caller
 * gets the finished transaction.
 */
class OrderVendorPostConsumeState extends OrderState {
    private static final String TAG = OrderVendorPostConsumeState.class.getName();

    @Override
    void process(Order order) {
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Order completed");
        // Ends the order without setting an error, which the caller reads as success.
        order.finish();
    }
}
