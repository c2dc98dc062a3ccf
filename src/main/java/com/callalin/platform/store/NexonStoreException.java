package com.callalin.platform.store;

/**
 * Thrown when the store is used or set up in a way it does not allow.
 */
public class NexonStoreException extends RuntimeException {
    /**
     * Unchecked, so a misuse surfaces at the call without a throws clause.
     */
    public NexonStoreException(String message) {
        super(message);
    }
}
