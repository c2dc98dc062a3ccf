package com.lanlevel.nxsignal.adapters;

import android.app.Activity;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.config.JsonKeys;
import com.lanlevel.nxsignal.config.NxAdapterConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.storage.NxDatabase;
import com.lanlevel.nxsignal.storage.NxDatabaseRow;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/*
 * NxAdapterSignal
 *
 * Stores each event in NxDatabase and sends the stored events in batches to the analytics server.
 */
public class NxAdapterSignal extends NxAdapter {

  private static final String TAG = "NxAdapterSignal";

  private NxAdapterConfiguration configuration;

  private Timer timer;

  @Override
  public void setup(Activity activity) {
    super.setup(activity);
    // This identifier selects the adapter's entry in the configuration's adapters map.
    setAdapterIdentifier("nxsignal");
  }

  @Override
  public boolean isRunning() {
    return started;
  }

  /**
   * Takes this adapter's configuration and starts the batch timer.
   */
  @Override
  public void start() {
    // The configuration must hold an "nxsignal" adapter. sendEvent and sendBatch use the
    // configuration that start stores here.
    configuration = NxConfigurationManager.getInstance().getConfiguration().getAdapterConfigurations().get(getAdapterIdentifier());
    // Converts seconds to milliseconds: 30 gives 30000 ms. The first run comes one period after
    // start.
    long period = configuration.getTimeTillBatchSendingToServer() * 1000L;
    // A daemon timer does not keep the process alive.
    timer = new Timer(TAG, true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The timer sends no closer than send_cooldown seconds after the last successful send.
        if (now() - NxSDKGeneratedValues.getInstance().getLastEventSentTimestamp() >= configuration.getSendCooldown()) {
          sendBatch();
        }
      }
    }, period, period);
    started = true;
    NxLogger.info(TAG, "[start] Started; batches every %d seconds.", period / 1000);
  }

  /**
   * Stores the event, drops the rows past the storage limit, and sends a batch when the stored
   * count reaches the flush threshold or the event is a trigger event.
   */
  @Override
  public synchronized void sendEvent(NxEvent event) {
    NxDatabase database = NxDatabase.getInstance();
    database.insertEvent(event);
    int count = database.countEvents();
    int storageLimit = configuration.getEventStorageLimit();
    // Trims only the excess, e.g. 1005 stored events with a limit of 1000 deletes 5.
    if (count > storageLimit) {
      database.deleteEvents(count - storageLimit);
    }
    // count is read before the trim, so it can exceed the storage limit in this check.
    if (count >= configuration.getNumberOfEventsInQueueFlushThreshold() || configuration.isFlushTrigger(event.getEventType())) {
      sendBatch();
    }
  }

  /**
   * POSTs up to max_events_per_batch_send stored events as one JSON array; the sent rows are
   * deleted on a 2xx answer and kept otherwise.
   */
  private synchronized void sendBatch() {
    List<NxDatabaseRow> rows = NxDatabase.getInstance().selectEvents(configuration.getMaxEventsPerBatchSend());
    if (rows == null || rows.isEmpty()) {
      return;
    }
    List<Long> eventIds = new ArrayList<Long>();
    StringBuilder body = new StringBuilder("[");
    for (NxDatabaseRow row : rows) {
      // Each row holds ready JSON text. The rows are joined with commas into one array, e.g.
      // [{..},{..}].
      body.append(eventIds.isEmpty() ? "" : ",").append(row.getEventBody());
      // The ids are kept so that exactly these rows are deleted after a successful send.
      eventIds.add(row.getEventId());
    }
    body.append("]");

    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("X-API-Key", NxActivityManager.getInstance().getApiKey());
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toString().getBytes("UTF-8"));
      }
      int responseCode = connection.getResponseCode();
      // The status code has already been read, so disconnecting here loses nothing.
      connection.disconnect();
      // Any 2xx status, e.g. 200 or 204, counts as delivered.
      if (responseCode / 100 == 2) {
        NxDatabase.getInstance().deleteEvents(eventIds);
        // Only a successful send resets the cooldown that the timer checks.
        NxSDKGeneratedValues.getInstance().storeLastEventSentTimestamp(now());
        NxLogger.verbose(TAG, "[sendBatch] %d events sent.", eventIds.size());
      } else {
        NxLogger.warn(TAG, "[sendBatch] Server answered %d. The events are kept.", responseCode);
      }
    } catch (IOException e) {
      // The rows stay stored and go out with a later batch.
      NxLogger.error(TAG, "[sendBatch] Sending failed: %s. The events are kept.", e.toString());
    }
  }

  /**
   * The api_server_url for the environment: "dev" or else "prod".
   */
  private String getServerUrl() {
    JSONObject urls = (JSONObject) NxConfigurationManager.getInstance().getConfiguration()
        .getAnalyticsConfiguration().getConfigValue(JsonKeys.ANALYTICS_API_SERVER_URL);
    // Exact, case-sensitive match: any other value, including null, picks prod.
    return urls.optString("dev".equals(NxActivityManager.getInstance().getEnvironment()) ? "dev" : "prod");
  }

  private static double now() {
    // Seconds with a fraction, e.g. 1500 ms gives 1.5.
    return System.currentTimeMillis() / 1000.0;
  }
}
