/*
 * Posts a stamp id and the store's purchase data to /purchase.
 */
package com.callalin.platform.store.billing.api;

public class PurchaseRequest {
    public static void request(String stampId, String purchaseData, StampApiRequest.Callback callback) {
        StampApiRequest.post("/purchase", callback, "stamp_id", stampId, "purchase_data", purchaseData);
    }
}
