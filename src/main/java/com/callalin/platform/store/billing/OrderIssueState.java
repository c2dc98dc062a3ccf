/*
 * Runs the first server step of an order, asking the stamp server to issue a stamp for the
 * transaction's user and product. The request also carries the store's client id, the
 * transaction's meta, payload and stamp parameters, and an issue type. If the store is not
 * initialized, the order fails without sending a request. A valid response needs a non-empty
 * stamp_id and payload. The transaction then stores both, takes the completion state, and the
 * order moves on, by default to the vendor purchase state. Missing fields or an API error send the
 * order to OrderFailState.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.api.IssueRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONObject;

class OrderIssueState extends OrderState {
    public static final String ISSUE_TYPE_NORMAL = "normal";
    public static final String ISSUE_TYPE_PROMOTION = "promotion";

    private static final String TAG = OrderIssueState.class.getName();

    protected OrderState getNextOrderState() {
        return new OrderVendorPurchaseState();
    }

    protected Transaction.State getCompletionState() { return Transaction.State.Issued; }

    /**
     * Type sent with the request; this class always sends normal, and ISSUE_TYPE_PROMOTION is the
     * other defined value.
     */
    protected String getIssueType() {
        return ISSUE_TYPE_NORMAL;
    }

    @Override
    void process(Order order) {
        final Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#"+order.getLoggerSerialNumber()+"] Attempt to issue request");

        // This check runs before NexonStore.getClientId, which performs its own initialization
        // validation, so an uninitialized store fails the order with
        // BillingIabNotInitializedError.
        if (!NexonStore.isInitialized()) {
            Error error = Error.createError(Constants.ErrorCode.BillingIabNotInitializedError);
            transaction.setError(error);

            order.setOrderState(new OrderFailState());
            return;
        }

        IssueRequest.request(transaction.getUserId(),
                transaction.getProductId(),
                NexonStore.getClientId(),
                transaction.getMeta(),
                transaction.getServicePayload(),
                transaction.getStampParameters(),
                getIssueType(),
                new IssueCallback(order));
    }

    private class IssueCallback implements StampApiRequest.Callback {
        private Order order;

        public IssueCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onResponse(JSONObject response) {
            Transaction transaction = order.getTransaction();

            String stampId = response.optString("stamp_id");
            // The server's payload field becomes the transaction's developer payload; a missing
            // key reads as an empty string and fails the check below.
            String developerPayload = response.optString("payload");

            if (Utility.isNullOrEmpty(stampId) || Utility.isNullOrEmpty(developerPayload)) {
                Logger.e(TAG, "stampId or developerPayload shouldn't be null "
                        + " stampId:" + stampId + ", developerPayload:" + developerPayload);

                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);

                order.setOrderState(new OrderFailState());

                return;
            }

            // Both values are stored before the order advances, so the vendor purchase state
            // already has the stamp id and payload.
            transaction.setPayload(developerPayload);
            transaction.setStampId(stampId);
            transaction.setState(getCompletionState());

            order.setOrderState(getNextOrderState());
        }

        @Override
        public void onError(StampApiError error) {
            Transaction transaction = order.getTransaction();

            transaction.setError(error);

            order.setOrderState(new OrderFailState());
        }
    }
}
