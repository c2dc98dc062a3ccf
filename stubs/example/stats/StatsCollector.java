// Stand-in for the analytics server: an HTTPS collector on 127.0.0.1:443 that records each batch it receives.
package example.stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers 200 to a POST with an X-API-Key header and 401 to one without; every POST is recorded.
 */
public class StatsCollector {

  /** One received request: its body and its API key (null when absent). */
  public static class Batch {
    public final String body;
    public final String apiKey;

    Batch(String body, String apiKey) {
      this.body = body;
      this.apiKey = apiKey;
    }
  }

  private final BlockingQueue<Batch> batches = new LinkedBlockingQueue<Batch>();
  private final SSLContext sslContext;
  private HttpsServer server;

  /**
   * @param keyStorePath a PKCS12 key store holding the server's key and certificate
   */
  public StatsCollector(String keyStorePath, String password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStorePath)) {
      keyStore.load(in, password.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password.toCharArray());
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagers.getKeyManagers(), null, null);
  }

  public void start() throws IOException {
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * @return the next recorded batch, or null when none comes within the timeout
   */
  public Batch next(long timeoutMillis) throws InterruptedException {
    return batches.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String apiKey = exchange.getRequestHeaders().getFirst("X-API-Key");
    batches.add(new Batch(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), apiKey));
    exchange.sendResponseHeaders(apiKey == null || apiKey.isEmpty() ? 401 : 200, -1);
    exchange.close();
  }
}
