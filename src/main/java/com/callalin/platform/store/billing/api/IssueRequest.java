/*
 * Posts the user, product, client, meta, service payload, stamp parameters and issue type to
 * /issue, each under its snake_case key.
 */
package com.callalin.platform.store.billing.api;

public class IssueRequest {
    public static void request(String userId, String productId, String clientId, String meta, String servicePayload,
                               String stampParameters, String issueType, StampApiRequest.Callback callback) {
        StampApiRequest.post("/issue", callback, "user_id", userId, "product_id", productId, "client_id", clientId,
                "meta", meta, "service_payload", servicePayload, "stamp_parameters", stampParameters,
                "issue_type", issueType);
    }
}
