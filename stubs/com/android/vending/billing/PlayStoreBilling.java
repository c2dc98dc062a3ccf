// Stand-in for the store's billing on the device: its purchase screen answers unpaid unless a test's own call said to sell.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The activity is the purchase screen; the static methods are the billing service.
 */
public class PlayStoreBilling extends Activity {
    public static final String PURCHASE_DATA = "purchase_data";
    private static final String PRODUCT_ID = "product_id";
    private static final String DEVELOPER_PAYLOAD = "developer_payload";

    private static boolean connectable = true;
    private static boolean sellNext = false;
    private static final Set<String> owned = new HashSet<>();

    public static boolean connect(Context context) {
        return connectable;
    }

    public static Intent getBuyIntent(Context context, String productId, String developerPayload) {
        return new Intent(context, PlayStoreBilling.class)
                .putExtra(PRODUCT_ID, productId)
                .putExtra(DEVELOPER_PAYLOAD, developerPayload);
    }

    /**
     * @return false when the product is not owned
     */
    public static synchronized boolean consume(String productId) {
        return owned.remove(productId);
    }

    public static synchronized boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /**
     * Test control: the next purchase is paid.
     */
    public static synchronized void sellNextPurchase() {
        sellNext = true;
    }

    /**
     * Test control: whether connecting succeeds.
     */
    public static void setConnectable(boolean value) {
        connectable = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra(PRODUCT_ID);
        synchronized (PlayStoreBilling.class) {
            if (sellNext) {
                sellNext = false;
                owned.add(productId);
                try {
                    String json = new JSONObject()
                            .put(PRODUCT_ID, productId)
                            .put(DEVELOPER_PAYLOAD, getIntent().getStringExtra(DEVELOPER_PAYLOAD))
                            .toString();
                    setResult(RESULT_OK, new Intent().putExtra(PURCHASE_DATA,
                            Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
