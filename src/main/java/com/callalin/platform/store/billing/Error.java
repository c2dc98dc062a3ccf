package com.callalin.platform.store.billing;

import com.callalin.platform.store.NexonStore;

/**
 * Error of a purchase order; the message also serves as description.
 */
public class Error extends NexonStore.Error {
    public Error(int code, String message) {
        super(code, message, message);
    }

    /**
     * Message and description are both the constant's name, e.g. "PurchaseCanceled" with code
     * 3001.
     */
    public static Error createError(Constants.ErrorCode errorCode) {
        return new Error(errorCode.getValue(), errorCode.name());
    }
}
