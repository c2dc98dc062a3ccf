// Stand-in for the billing stamp server: a small HTTP server on 127.0.0.1 keeping each stamp's state.
package example.mp.stamp;

import com.callalin.platform.store.billing.Constants.ErrorCode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * POST /issue, /purchase and /consume with a JSON body; every answer is JSON with status 200,
 * failures hold "error_code" and "error_message".
 */
public class StampServer {
    public final HttpServer http;
    private final Map<String, JSONObject> stamps = new HashMap<>();

    private StampServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String answer;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = handle(exchange.getRequestURI().getPath(), body).toString();
            } catch (Exception e) {
                answer = error(ErrorCode.InvalidTransactionFlow, e.toString()).toString();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    /**
     * Starts a server on a free port.
     */
    public static StampServer start() throws IOException {
        return new StampServer();
    }

    /**
     * @return "127.0.0.1:PORT", for NexonStore.setServerDomain
     */
    public String getAddress() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * @return issued, purchased, consumed, or null for an unknown stamp
     */
    public synchronized String getState(String stampId) {
        JSONObject stamp = stamps.get(stampId);
        return stamp == null ? null : stamp.optString("state");
    }

    private synchronized JSONObject handle(String path, JSONObject body) throws JSONException {
        if (path.equals("/issue")) {
            String stampId = UUID.randomUUID().toString();
            String payload = UUID.randomUUID().toString();
            stamps.put(stampId, new JSONObject()
                    .put("user_id", body.getString("user_id"))
                    .put("product_id", body.getString("product_id"))
                    .put("client_id", body.getString("client_id"))
                    .put("payload", payload)
                    .put("state", "issued"));
            return new JSONObject().put("stamp_id", stampId).put("payload", payload);
        }

        String stampId = body.getString("stamp_id");
        JSONObject stamp = stamps.get(stampId);
        String state = stamp == null ? "" : stamp.getString("state");
        if (state.equals("consumed")) {
            return error(ErrorCode.AlreadyConsumedReceipt, "already consumed");
        }
        if (path.equals("/purchase") && state.equals("issued")) {
            JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(body.getString("purchase_data")),
                    StandardCharsets.UTF_8));
            if (!receipt.optString("product_id").equals(stamp.getString("product_id"))
                    || !receipt.optString("developer_payload").equals(stamp.getString("payload"))) {
                return error(ErrorCode.InvalidReceipt, "purchase data is not for this stamp");
            }
            stamp.put("state", "purchased");
            return new JSONObject().put("stamp_id", stampId);
        }
        if (path.equals("/consume") && state.equals("purchased")) {
            stamp.put("state", "consumed");
            return new JSONObject()
                    .put("stamp_token", UUID.randomUUID().toString())
                    .put("product_id", new JSONArray().put(stamp.getString("product_id")));
        }
        return error(ErrorCode.InvalidTransactionFlow, path + " not allowed for stamp state '" + state + "'");
    }

    private static JSONObject error(ErrorCode errorCode, String message) {
        return new JSONObject(Map.of("error_code", errorCode.getValue(), "error_message", message));
    }
}
