/*
 * Posts a stamp id and consume type to the server's /consume path.
 */
package com.callalin.platform.store.billing.api;

public class ConsumeRequest {
    public static void request(String stampId, String consumeType, StampApiRequest.Callback callback) {
        StampApiRequest.post("/consume", callback, "stamp_id", stampId, "consume_type", consumeType);
    }
}
