/*
 * Runs the server consume step of an order by sending the transaction's stamp id and a consume
 * type to the stamp server. A valid response needs a non-empty stamp_token and a non-empty first
 * entry in the product_id array. With both present, the transaction records them, takes the
 * completion state, and the order moves to the next state. Anything else, or an API error, records
 * an error and sends the order to OrderFailState. The next state, completion state and consume
 * type come from overridable methods.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.ConsumeRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderConsumeState extends OrderState {
    public static final String CONSUME_TYPE_NORMAL = "normal";
    public static final String CONSUME_TYPE_RESTORE = "restore";

    private static final String TAG = OrderConsumeState.class.getName();

    protected OrderState getNextOrderState() {
        return new OrderVendorPostConsumeState();
    }

    protected Transaction.State getCompletionState() {
        return Transaction.State.Consumed;
    }

    /**
     * Type sent with the request; this class always sends normal, and restore is the other defined
     * value.
     */
    protected String getConsumeType() {
        return CONSUME_TYPE_NORMAL;
    }

    @Override
    void process(Order order) {
        final Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#"+order.getLoggerSerialNumber()+"] Attempt to server consume");
        // process sets no order state itself; the order only advances when ConsumeCallback is
        // called.
        ConsumeRequest.request(transaction.getStampId(), getConsumeType(), new ConsumeCallback(order));
    }

    protected class ConsumeCallback implements StampApiRequest.Callback {
        private Order order;

        public ConsumeCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onResponse(JSONObject response) {
            Transaction transaction = order.getTransaction();

            String token = response.optString("stamp_token");

            String productId = null;
            // product_id must be a JSON array: a plain string value gives null here and fails the
            // check below, and from ["a","b"] only "a" is kept.
            JSONArray productIds = response.optJSONArray("product_id");
            if (productIds != null) {
                productId = productIds.optString(0);
            }

            if (Utility.isNullOrEmpty(token) || Utility.isNullOrEmpty(productId)) {
                Logger.e(TAG, "token or productId shouldn't be null " + " token:" + token + ", productId:" + productId);
                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);

                order.setOrderState(new OrderFailState());

                return;
            }

            transaction.setStampToken(token);
            transaction.setProductId(productId);
            transaction.setState(getCompletionState());

            // The transaction is filled in before the order changes state, so the next state
            // starts with the token, product id and completion state already set.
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
