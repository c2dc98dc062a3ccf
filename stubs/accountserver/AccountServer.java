// Stand-in for the account service's server: HTTP on 127.0.0.1 keeping each user's push agreement, terms consent and phone collection.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Users are told apart by the X-Toy-User header; a request without one is refused with 401. Point
 * the SDK at it with NXToyRequestType.setServerURL(server.getURL()).
 */
public class AccountServer {
    private static final int POLICY_PHONE_NUMBER = 2505;
    private static final int POLICY_NOT_TARGET = 2501;
    private static final int TERM_ID = 48;
    private static final String TERM_TITLE = "Consent to the collection and use of your phone number";
    private static final String TERM_TEXT = "Your phone number is kept to send you notices about the game. You may withdraw this consent at any time.";

    private static class User {
        int pushAgree;
        String pushChangedAt;
        /** 0 not asked, 1 agreed, 2 disagreed */
        int termsAgree;
        /** Kept while collecting; null otherwise. */
        String phone;
    }

    private final Map<String, User> users = new HashMap<>();
    private final HttpServer server;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void reply(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        String body;

        try {
            if (path.equals("/term/text/" + TERM_ID)) {
                type = "text/html";
                body = "<html><body><h3>" + TERM_TITLE + "</h3><p>" + TERM_TEXT + "</p></body></html>";
            } else {
                String request = read(exchange.getRequestBody());
                body = answer(exchange.getRequestHeaders().getFirst("X-Toy-User"), path,
                        new JSONObject(request.isEmpty() ? "{}" : request)).toString();
            }
        } catch (JSONException e) {
            body = "{\"errorCode\":400,\"errorText\":\"Bad request\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String userKey, String path, JSONObject request) throws JSONException {
        if (userKey == null || userKey.isEmpty()) {
            return error(401, "Not signed in");
        }

        User user = users.get(userKey);
        if (user == null) {
            user = new User();
            users.put(userKey, user);
        }

        JSONObject result = new JSONObject();

        if (path.equals("/push")) {
            user.pushAgree = request.getInt("agree");
            user.pushChangedAt = now();
            result.put("createdAt", user.pushChangedAt);
        } else if (path.equals("/policy/terms")) {
            JSONObject term = new JSONObject().put("termID", TERM_ID).put("title", TERM_TITLE);
            result.put("policy", new JSONArray().put(new JSONObject()
                    .put("code", POLICY_PHONE_NUMBER)
                    .put("isTermsAgree", user.termsAgree)
                    .put("terms", new JSONArray().put(term))));
        } else if (path.equals("/policy/validate/" + POLICY_PHONE_NUMBER)) {
            String method = request.getString("method");

            if (request.has("isTermsAgree")) {
                user.termsAgree = request.getInt("isTermsAgree");
            } else if (method.equals("put")) {
                user.phone = request.getString("phone");
            } else if (method.equals("delete")) {
                user.phone = null;
            }
            // 2501: already collecting, so not a target of the policy; 2505: the policy applies.
            result.put("code", user.phone != null ? POLICY_NOT_TARGET : POLICY_PHONE_NUMBER);
        } else {
            return error(404, "Unknown request " + path);
        }

        return new JSONObject().put("errorCode", 0).put("result", result);
    }

    private static JSONObject error(int code, String text) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorText", text);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
