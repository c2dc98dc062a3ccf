/*
 * Carries one purchase through its order. The caller's inputs are fixed at construction, except
 * productId. The order steps fill in payload, stamp id, purchase data, stamp token, state and
 * error through package-private setters, so code outside the package can read every value but
 * change none of them.
 */
package com.callalin.platform.store.billing;

/**
 * State and data of one purchase order.
 */
public class Transaction {
    public enum State {
        Issued,
        Purchased,
        Consumed
    }

    private final String userId;
    /**
     * Not final, so a step in this package can replace it through setProductId.
     */
    private String productId;
    private final String meta;
    private final String servicePayload;
    private final String stampParameters;
    /**
     * Null until a step sets it, and the same holds for the fields below.
     */
    private String payload;
    private String stampId;
    private String purchaseData;
    private String stampToken;
    /**
     * The constructor sets no initial state, so this stays null until a step sets it.
     */
    private State state;
    /**
     * Stays null on success. OrderFailState expects it to be set before it runs.
     */
    private Error error;

    Transaction(String userId, String productId, String meta, String servicePayload, String stampParameters) {
        this.userId = userId;
        this.productId = productId;
        this.meta = meta;
        this.servicePayload = servicePayload;
        this.stampParameters = stampParameters;
    }

    public String getUserId() { return userId; }

    public String getProductId() { return productId; }

    void setProductId(String productId) { this.productId = productId; }

    public String getMeta() { return meta; }

    public String getServicePayload() { return servicePayload; }

    public String getStampParameters() { return stampParameters; }

    public String getPayload() { return payload; }

    void setPayload(String payload) { this.payload = payload; }

    public String getStampId() { return stampId; }

    void setStampId(String stampId) { this.stampId = stampId; }

    public String getPurchaseData() { return purchaseData; }

    void setPurchaseData(String purchaseData) { this.purchaseData = purchaseData; }

    public String getStampToken() { return stampToken; }

    void setStampToken(String stampToken) { this.stampToken = stampToken; }

    public State getState() { return state; }

    void setState(State state) { this.state = state; }

    /**
     * @return the error that failed the order, or null.
     */
    public Error getError() { return error; }

    void setError(Error error) { this.error = error; }

    /**
     * Builds an Error whose code is the enum's int and whose message is its name. For example,
     * PurchaseCanceled becomes code 3001 with message "PurchaseCanceled".
     */
    void setError(Constants.ErrorCode errorCode) { setError(Error.createError(errorCode)); }
}
