/*
 * Builds the body from alternating key and value strings, posts it, and parses the whole reply as
 * one JSON object, all on a background thread. Any exception there becomes a NetworkError carrying
 * the exception text, for example an error status, an empty reply or bad JSON. The three request
 * helpers call post with their own path and fields.
 */
package com.callalin.platform.store.billing.api;

import android.os.Handler;
import android.os.Looper;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.Logger;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Posts a JSON request to the stamp server on {@link NexonStore#getExecutor()} and answers on the
 * main thread. An answer holding "error_code" is reported as a {@link StampApiError}.
 */
public class StampApiRequest {
    private static final String TAG = StampApiRequest.class.getName();

    public interface Callback {
        void onResponse(JSONObject response);

        void onError(StampApiError error);
    }

    /**
     * @param fields request body as key, value, key, value...
     */
    static void post(final String path, final Callback callback, final String... fields) {
        NexonStore.getExecutor().execute(() -> {
            JSONObject response = null;
            StampApiError error = null;
            try {
                JSONObject body = new JSONObject();
                // Reads the fields in pairs, so their count must be even. An odd count makes
                // fields[i + 1] throw, and the catch reports that as a NetworkError. A null value
                // passed to JSONObject.put removes the key instead of storing null.
                for (int i = 0; i < fields.length; i += 2) {
                    body.put(fields[i], fields[i + 1]);
                }
                Logger.d(TAG, "request " + path + " " + body);

                // Scheme and domain are read again on every call. Because path starts with a
                // slash, the URL becomes, for example, scheme + "://" + domain + "/issue".
                URL url = new URL(NexonStore.getServerScheme() + "://" + NexonStore.getServerDomain() + path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Enabling output makes HttpURLConnection send the body with POST rather than GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = connection.getInputStream()) {
                    // The \A delimiter makes next() return the whole stream as one token. An empty
                    // reply makes next() throw, which also ends as a NetworkError.
                    response = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
                Logger.d(TAG, "response " + path + " " + response);

                // A reply carrying error_code parses fine but is still reported as an error. For
                // example, {"error_code":3004} gives code 3004 with an empty message, because
                // optString returns "" when the key is missing.
                if (response.has("error_code")) {
                    error = new StampApiError(response.getInt("error_code"), response.optString("error_message"));
                }
            } catch (Exception e) {
                Logger.e(TAG, "request " + path + " failed: " + e);
                error = new StampApiError(Constants.ErrorCode.NetworkError.getValue(), e.toString());
            }

            // Copied into final locals because the lambda below can capture only effectively final
            // variables.
            final JSONObject answer = response;
            final StampApiError failure = error;
            // The Handler is bound to the main looper, so the callback runs on the UI thread
            // whichever executor thread did the work.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onResponse(answer);
                }
            });
        });
    }
}
