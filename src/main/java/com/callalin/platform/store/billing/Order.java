/*
 * Holds one purchase's activity, transaction and callback while OrderState steps run one after
 * another. Each step calls setOrderState with the next step, and an ending step calls finish to
 * report to the caller.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;

/**
 * A purchase order running through its states.
 */
class Order {
    /**
     * Static counter shared by all orders, so the first order gets 1, the next gets 2, and so on.
     * The number only tags log lines.
     */
    private static int lastSerialNumber = 0;

    private final int loggerSerialNumber = ++lastSerialNumber;
    private final Activity activity;
    private final Transaction transaction;
    private final Billing.PurchaseCallback callback;

    Order(Activity activity, Transaction transaction, Billing.PurchaseCallback callback) {
        this.activity = activity;
        this.transaction = transaction;
        this.callback = callback;
    }

    Activity getActivity() {
        return activity;
    }

    Transaction getTransaction() {
        return transaction;
    }

    int getLoggerSerialNumber() {
        return loggerSerialNumber;
    }

    /**
     * Runs the state at once on the calling thread instead of storing it, so the order keeps no
     * current state.
     */
    void setOrderState(OrderState state) {
        state.process(this);
    }

    // Hands the finished transaction to the caller.
    void finish() {
        if (callback != null) {
            callback.onFinished(transaction);
        }
    }
}
