/*
 * Robolectric tests of the signal adapter's batching against a local StatsCollector that serves
 * TLS from a test keystore and records each batch with its API key. Some tests go through
 * NxSignal.initialize and reportCustomEvent. sendToAdapterWith instead plants a hand-written
 * configuration by reflection and calls the adapter's sendEvent directly, so batch size, storage
 * limit and timing can be chosen per test.
 */
package com.lanlevel.nxsignal.adapters;

import static org.junit.Assert.*;

import android.app.Activity;

import com.lanlevel.nxsignal.*;
import com.lanlevel.nxsignal.config.*;
import com.lanlevel.nxsignal.event.*;
import com.lanlevel.nxsignal.storage.NxDatabase;

import example.stats.StatsCollector;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxAdapterSignalTest {

  private StatsCollector collector;
  private Activity activity;

  // Made per test: Robolectric installs its security provider only then.
  @Before
  public void setUp() throws Exception {
    TestAccess.reset();
    activity = Robolectric.buildActivity(Activity.class).create().get();
    collector = new StatsCollector("target/tls/server.p12", "changeit");
    collector.start();
  }

  @After
  public void tearDown() {
    collector.stop();
  }

  private void report(String... eventTypes) throws Exception {
    for (String eventType : eventTypes) {
      NxSignal.reportCustomEvent(eventType, Collections.<String, Object>singletonMap("score", 5), null);
    }
    TestAccess.drainQueue();
  }

  /** Starts the SDK's signal adapter from a configuration built here, and sends it events. */
  private void sendToAdapterWith(int timeTillBatch, int events) throws Exception {
    TestAccess.setupStorage(activity);
    // At most 2 events per batch and 3 stored; purchase_f triggers a send, 100 queued events
    // flush, the timer value is timeTillBatch and the send cooldown is 60.
    TestAccess.set(NxConfigurationManager.class, NxConfigurationManager.getInstance(), "configuration",
        new NxConfiguration(new JSONObject("{analytics_configuration:{api_server_url:{dev:'https://api-dev-mr-mr"
        + ".stats.example/'}}, adapters:[{adapter_identifier:nxsignal, enabled:true, logging_level:info, data:"
        + "{max_events_per_batch_send:2, event_storage_limit:3, event_processing_triggers:{send_cooldown:60,"
        + " number_of_events_in_queue_flush_threshold:100, time_till_batch_sending_to_server:" + timeTillBatch
        + ", trigger_events:[purchase_f]}}}]}")));
    NxActivityManager.getInstance().setup(activity, "test-key", TestAccess.options("mr"));
    for (int i = 0; i < events; i++) {
      NxAdapterManager.getInstance().getAdapter("nxsignal").sendEvent(new NxEvent("play_f", "{\"n\":" + i + "}", 0));
    }
  }

  @Test
  public void triggerEventSendsStoredEventsAndDeletesThem() throws Exception {
    NxSignal.initialize(activity, "test-key", TestAccess.options("mr"));
    report("play_f", "purchase_f");

    // play_f is stored without being sent; purchase_f is a trigger, so both go out in one batch
    // and the stored rows are deleted.
    StatsCollector.Batch batch = collector.next(5000);
    assertEquals("test-key", batch.apiKey);
    JSONArray events = new JSONArray(batch.body);
    assertEquals(2, events.length());
    assertEquals(5, events.getJSONObject(0).getInt("score"));
    assertEquals("purchase_f", events.getJSONObject(1).getString("event_type"));
    assertEquals("mr", events.getJSONObject(1).getString("partner_id"));
    assertEquals(0, NxDatabase.getInstance().countEvents());
    assertTrue(NxSDKGeneratedValues.getInstance().getLastEventSentTimestamp() > 0);
  }

  @Test
  public void rejectedBatchKeepsItsEvents() throws Exception {
    // With an empty API key the batch still reaches the collector but is rejected, so the event
    // stays stored and the last-sent timestamp remains 0.
    NxSignal.initialize(activity, "", TestAccess.options("mr"));
    report("purchase_f");

    assertEquals("", collector.next(5000).apiKey);
    assertEquals(1, NxDatabase.getInstance().countEvents());
    assertEquals(0, NxSDKGeneratedValues.getInstance().getLastEventSentTimestamp(), 0);
  }

  @Test
  public void flushThresholdSendsABatch() throws Exception {
    NxSignal.initialize(activity, "test-key", TestAccess.options("mr"));
    // 19 events stay below the default flush threshold of 20, so nothing is sent until the 20th,
    // which sends all 20 at once.
    report(Collections.nCopies(19, "play_f").toArray(new String[0]));
    assertNull(collector.next(0));

    report("play_f");
    assertEquals(20, new JSONArray(collector.next(5000).body).length());
  }

  @Test
  public void timerSendsAtMostOneBatchSizeAndHoldsTheCooldown() throws Exception {
    sendToAdapterWith(1, 3);

    // Of the 3 stored events the timer sends 2, the batch limit, and the cooldown keeps the third
    // from going out within the next 1.5 seconds.
    assertEquals(2, new JSONArray(collector.next(3000).body).length());
    assertNull(collector.next(1500));
    assertEquals(1, NxDatabase.getInstance().countEvents());
  }

  @Test
  public void eventsPastTheStorageLimitAreDropped() throws Exception {
    sendToAdapterWith(60, 5);

    // With a limit of 3, events n:0 and n:1 are dropped, so the first selected event is n:2.
    assertEquals(3, NxDatabase.getInstance().countEvents());
    assertEquals("{\"n\":2}", NxDatabase.getInstance().selectEvents(10).get(0).getEventBody());
  }
}
