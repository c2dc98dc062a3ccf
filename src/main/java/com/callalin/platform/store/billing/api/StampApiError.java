package com.callalin.platform.store.billing.api;

import com.callalin.platform.store.billing.Error;

/**
 * Error answered by the stamp server, or a failed request.
 */
public class StampApiError extends Error {
    public StampApiError(int code, String message) {
        super(code, message);
    }

    /**
     * Either a server error_code, or NetworkError (1002) when the request itself failed.
     */
    public int getCode() {
        return code;
    }
}
