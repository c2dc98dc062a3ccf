/*
 * Runs the server purchase step by sending the transaction's stamp id and the vendor purchase data
 * to the stamp server. A response with a non-empty stamp_id stores that id, marks the transaction
 * Purchased, and moves the order to OrderVendorPreConsumeState. An empty stamp_id fails the order
 * with ServerResponseInvalidError. An API error also fails the order, but for three error codes
 * the product is first consumed at the vendor, using the product id read from the purchase data.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.PurchaseRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONException;
import org.json.JSONObject;

class OrderPurchaseState extends OrderState {
    private static final String TAG = OrderPurchaseState.class.getName();

    @Override
    void process(Order order) {
        final Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#"+order.getLoggerSerialNumber()+"] Attempt to server purchase");
        PurchaseRequest.request(transaction.getStampId(), transaction.getPurchaseData(), new PurchaseCallback(order));
    }

    // Handles the server's answer to the purchase request.
    private class PurchaseCallback implements StampApiRequest.Callback {
        private Order order;

        public PurchaseCallback(Order order) {
            this.order = order;
        }


        @Override
        public void onResponse(JSONObject response) {
            Transaction transaction = order.getTransaction();

            String stampId = response.optString("stamp_id");
            if (Utility.isNullOrEmpty(stampId)) {
                Logger.e(TAG, "stampId shouldn't be null "
                        + " stampId:" + stampId);
                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);

                order.setOrderState(new OrderFailState());

                return;
            }

            // The id returned by the server replaces the one sent in the request.
            transaction.setStampId(stampId);
            transaction.setState(Transaction.State.Purchased);

            order.setOrderState(new OrderVendorPreConsumeState());
        }

        @Override
        public void onError(StampApiError error) {
            final int errorCode = error.getCode();

            // Any other error code skips the vendor consume and only fails the order.
            if (shouldForceConsume(errorCode)) {
                // get productId from purchaseData
                final String purchaseData = order.getTransaction().getPurchaseData();
                // This is null when the decoded purchase data is not valid JSON, and an empty
                // string when the product_id key is absent.
                final String productId = getProductIdFromPurchaseData(purchaseData);
                // The consume starts with no callback, so the order fails below without waiting
                // for its outcome.
                BillingVendorManager.getInstance().consumeProduct(productId, null);

                Logger.d(TAG, "receipt is invalid. force consume completed. productId:" + productId);
            }

            // The error is recorded whether or not a force consume ran.
            Transaction transaction = order.getTransaction();
            transaction.setError(error);

            order.setOrderState(new OrderFailState());
        }

        private String getProductIdFromPurchaseData(String purchaseData) {
            // Purchase data is base64-encoded JSON; if the decoded JSON is
            // {"product_id":"gem_100"}, the method returns gem_100.
            String json = Utility.base64DecodeStr(purchaseData);

            String productId = null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                productId = jsonObject.optString("product_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return productId;
        }

        private boolean shouldForceConsume(int errorCode) {
            // Codes are compared through getValue because the API error carries a plain int.
            return errorCode == Constants.ErrorCode.AlreadyConsumedReceipt.getValue()
                    || errorCode == Constants.ErrorCode.PurchaseCanceled.getValue()
                    || errorCode == Constants.ErrorCode.InvalidTransactionFlow.getValue();
        }
    }
}
