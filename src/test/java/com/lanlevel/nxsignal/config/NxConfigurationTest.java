/*
 * Tests how NxConfigurationManager builds the analytics server URL from the config string and
 * options, and how NxAdapterConfiguration and NxConfiguration read, default and validate their
 * JSON. devUrl runs the manager's setup on fresh options and reads the "dev" entry of
 * api_server_url. It returns null when setup leaves the manager not ready.
 */
package com.lanlevel.nxsignal.config;

import static org.junit.Assert.*;

import com.lanlevel.nxsignal.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxConfigurationTest {

  @Before
  public void setUp() throws Exception {
    TestAccess.reset();
  }

  /** Gives the dev server URL the manager sets up, or null when it is not ready. */
  private static String devUrl(String config, String gameId, String partnerId) throws Exception {
    NxSignalOptions options = new NxSignalOptions();
    options.setConfig(config);
    options.setGame_id(gameId);
    options.setPartner_id(partnerId);
    NxConfigurationManager manager = NxConfigurationManager.getInstance();
    manager.setup(options);
    if (!manager.isReady()) {
      return null;
    }
    return ((JSONObject) manager.getConfiguration().getAnalyticsConfiguration().getConfigValue("api_server_url")).getString("dev");
  }

  @Test
  public void idsComeFromTheConfigStringThenTheOptionsThenDerived() throws Exception {
    // The URL takes the form api-dev-<app_id>-<partner_id>. Ids from a valid config string win,
    // while unparsable text or numeric ids fall back to the options. Without a partner id, the
    // game id is used in both places.
    assertEquals("https://api-dev-mr-mr.stats.example/",
        devUrl("{analytics_configuration:{app_id:mr, partner_id:mr}}", "game", "partner"));
    assertEquals("https://api-dev-game-partner.stats.example/", devUrl("not json", "game", "partner"));
    assertEquals("https://api-dev-game-partner.stats.example/",
        devUrl("{analytics_configuration:{app_id:7, partner_id:8}}", "game", "partner"));
    assertEquals("https://api-dev-game-game.stats.example/", devUrl(null, "game", null));
  }

  @Test
  public void noGameIdLeavesTheManagerNotReady() throws Exception {
    // Without a game id no configuration is built, whatever the partner id.
    assertNull(devUrl(null, null, "partner"));
    assertNull(NxConfigurationManager.getInstance().getConfiguration());
  }

  @Test
  public void adapterConfigurationMergesAndroidDataAndSkipsIosData() throws Exception {
    NxAdapterConfiguration configuration = new NxAdapterConfiguration(new JSONObject("{adapter_identifier:a,"
        + " enabled:true, logging_level:info, data:{max_events_per_batch_send:5, ios_data:{event_storage_limit:1},"
        + " android_data:{event_storage_limit:9}, event_processing_triggers:{trigger_events:[launch_f]}},"
        + " events_supported:{play_f:{parameters:[{parameter_name:score}]}}}"));

    assertTrue(configuration.isValid());
    assertEquals(5, configuration.getMaxEventsPerBatchSend());
    // android_data values override the shared data, giving a storage limit of 9, and the ios_data
    // key is dropped.
    assertEquals(9, configuration.getEventStorageLimit());
    assertFalse(configuration.getConfigurationData().containsKey("ios_data"));
    assertTrue(configuration.isFlushTrigger("launch_f"));
    // Triggers missing from the data take defaults: flush threshold 20, batch timer 60 and
    // cooldown 1.
    assertEquals(20, configuration.getNumberOfEventsInQueueFlushThreshold());
    assertEquals(60, configuration.getTimeTillBatchSendingToServer());
    assertEquals(1, configuration.getSendCooldown());
  }

  @Test
  public void missingRequiredKeysMakeConfigurationsInvalid() throws Exception {
    // An adapter entry without data is invalid, and so is a configuration whose analytics section
    // is empty and whose only adapter is such an entry.
    assertFalse(new NxAdapterConfiguration(new JSONObject("{adapter_identifier:a, enabled:true}")).isValid());
    assertFalse(new NxConfiguration(new JSONObject("{analytics_configuration:{},"
        + " adapters:[{adapter_identifier:a, enabled:true}]}")).isValid());
  }
}
