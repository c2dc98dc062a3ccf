/*
 * Defines the numeric error codes used by purchase orders, each tied to a fixed int.
 * Error.createError pairs that int with the constant's name, so NetworkError becomes code 1002
 * with message "NetworkError".
 */
package com.callalin.platform.store.billing;

public final class Constants {
    /**
     * Error codes of the SDK, the store and the stamp server.
     */
    public enum ErrorCode {
        ServerResponseInvalidError(1001),
        NetworkError(1002),
        BillingIabNotInitializedError(2001),
        BillingSetupFailedError(2002),
        BillingConsumeFailedError(2003),
        PurchaseCanceled(3001),
        AlreadyConsumedReceipt(3002),
        InvalidTransactionFlow(3003),
        InvalidReceipt(3004);

        /**
         * The code reported to callers, which is never the enum's ordinal.
         */
        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
