package com.callalin.platform.store.billing;

/**
 * Ends a failed order: the caller gets the transaction with its error.
 */
class OrderFailState extends OrderState {
    private static final String TAG = OrderFailState.class.getName();

    @Override
    void process(Order order) {
        Logger.e(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Order failed " + order.getTransaction().getError());
        // The caller reads the failure from the transaction's error, which is set before this
        // state.
        order.finish();
    }
}
