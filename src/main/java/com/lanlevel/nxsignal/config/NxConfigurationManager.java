/*
 * Builds one process-wide analytics configuration from the signal options and keeps it for later
 * lookup. setup first settles the ids: app_id and partner_id come from the optional config JSON
 * string, then from the options, and a missing partner id is derived from the game id. It then
 * builds a fresh configuration with fixed defaults around those ids, so no other field of the
 * passed-in string is used. The result is kept only if NxConfiguration accepts it. Call setup
 * before getConfiguration, which returns null until a valid configuration has been stored.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.NxSignalOptions;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxConfigurationManager {
  private static final String TAG = "NxConfigurationManager";
  /**
   * Written as config_version into every configuration that setup builds.
   */
  private static final String CONFIG_VERSION = "0.0.0.0";

  /**
   * Created lazily by getInstance, which is synchronized so that concurrent first calls share one
   * instance; setup itself takes no lock.
   */
  private static NxConfigurationManager sharedInstance = null;
  private NxConfiguration configuration = null;
  /**
   * Set only at the end of setup, where it becomes true exactly when configuration is non-null at
   * that point.
   */
  private boolean isReady = false;

  private NxConfigurationManager() {
    this.configuration = null;
  }

  public static synchronized NxConfigurationManager getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxConfigurationManager();
    }
    return sharedInstance;
  }

  public void setup(NxSignalOptions signalOptions) {
    String configString = signalOptions.getConfig();
    String gameId = null;
    String partnerId = null;
    // A null or empty string skips parsing, so both ids must come from the options or be derived.
    if (NxUtils.isNullOrEmptyString(configString)) {
      NxLogger.info(TAG, "[setup] no config passed-in. Config will be created programmatically");
      // configuration uses default values and dynamic host url based on gameId
    } else {
      NxLogger.info(TAG, "[setup] use the passed-in config");
      // extract gameId and partnerId from config
      try {
        JSONObject configJson = new JSONObject(configString);
        // getJSONObject and get throw JSONException on a missing key; assignments made before the
        // throw survive, so a config with app_id but no partner_id keeps its gameId and falls back
        // only for the partner id.
        JSONObject analyticsConfiguration = configJson.getJSONObject("analytics_configuration");
        // The casts assume string values; a non-string app_id or partner_id throws
        // ClassCastException, which is caught below like a parse failure.
        gameId = (String) analyticsConfiguration.get("app_id");
        partnerId = (String) analyticsConfiguration.get("partner_id");
      } catch (JSONException | ClassCastException e) {
        NxLogger.error(TAG, "[setup] Failed to convert passed-in config to JSONObject. %s", e.getMessage());
      }
    }
    // Precedence for gameId is the config string first, then the options value; both empty leads
    // to the fatal branch below.
    if (NxUtils.isNullOrEmptyString(gameId) && !NxUtils.isNullOrEmptyString(signalOptions.getGame_id())) {
      // when config does not exist or does not specify gameId
      gameId = signalOptions.getGame_id();
    }
    if (!NxUtils.isNullOrEmptyString(gameId)) {
      if (NxUtils.isNullOrEmptyString(partnerId) && !NxUtils.isNullOrEmptyString(signalOptions.getPartner_id())) {
        // when config does not exist or does not specify partnerId
        partnerId = signalOptions.getPartner_id();
      }
      // With no partner id in the config or the options, one is derived from gameId, so partnerId
      // is never empty past this point.
      if (NxUtils.isNullOrEmptyString(partnerId)) {
        // if still partnerId is null or empty at this point
        partnerId = NxUtils.createPartnerIdForAppId(gameId);
      }
      try {
        // create configuration JSONObject
        JSONObject configJson = new JSONObject();
        JSONObject analyticsConfigurationJson = new JSONObject();
        analyticsConfigurationJson.put("partner_id", partnerId);
        analyticsConfigurationJson.put("app_id", gameId);
        analyticsConfigurationJson.put("error_event_channel_enabled", true);
        // The size is 10*1024, which is 10240.
        analyticsConfigurationJson.put("max_log_size", 10*1024);
        analyticsConfigurationJson.put("remote_logging", false);
        analyticsConfigurationJson.put("config_version", CONFIG_VERSION);
        configJson.put("analytics_configuration", analyticsConfigurationJson);
        // api_server_url
        JSONObject apiServerUrls = new JSONObject();
        // The host joins gameId and partnerId with hyphens; the dev URL differs only by "dev-"
        // after "api-".
        String apiUrlProd = "https://api-" + gameId + "-" + partnerId + ".stats.example/";
        String apiUrlDev = "https://api-dev-" + gameId + "-" + partnerId + ".stats.example/";
        apiServerUrls.put("prod", apiUrlProd);
        apiServerUrls.put("dev", apiUrlDev);
        // This is added after analyticsConfigurationJson was placed in configJson, which still
        // works because org.json stores the object reference rather than a copy.
        analyticsConfigurationJson.put("api_server_url", apiServerUrls);

        // create adapter - nxsignal
        JSONObject nxSignalAdapterJSON = new JSONObject();
        nxSignalAdapterJSON.put("adapter_identifier", "nxsignal");
        nxSignalAdapterJSON.put("enabled", true);
        // Both adapters take the same logging level from the options.
        nxSignalAdapterJSON.put("logging_level", signalOptions.getLogLevel());
        // create data
        JSONObject dataJSON = new JSONObject();
        dataJSON.put("high_priority_threshold", 10);
        dataJSON.put("batch_compression_level", -1);
        dataJSON.put("batch_compression_enabled", false);
        dataJSON.put("high_priority_events_droppable", true);
        dataJSON.put("max_events_per_batch_send", 30);
        dataJSON.put("event_storage_limit", 10*1024);
        // create default event_processing_triggers
        JSONObject eventProcessingTriggersJSON = new JSONObject();
        eventProcessingTriggersJSON.put("send_cooldown", 1);
        eventProcessingTriggersJSON.put("number_of_events_in_queue_flush_threshold", 20);
        eventProcessingTriggersJSON.put("max_acceptable_queue_size", 100);
        eventProcessingTriggersJSON.put("time_till_batch_sending_to_server", 60);
        // add trigger_events
        JSONArray triggerEventsJSON = new JSONArray();
        triggerEventsJSON.put("launch_f");
        triggerEventsJSON.put("purchase_f");
        eventProcessingTriggersJSON.put("trigger_events", triggerEventsJSON);
        // put event_processing_triggers into data
        dataJSON.put("event_processing_triggers", eventProcessingTriggersJSON);
        // put data into adapter JSONObject
        nxSignalAdapterJSON.put("data", dataJSON);

        // create adapter - adjust
        JSONObject nxAdjustAdapterJSON = new JSONObject();
        nxAdjustAdapterJSON.put("adapter_identifier", "adjust");
        nxAdjustAdapterJSON.put("enabled", true);
        nxAdjustAdapterJSON.put("logging_level", signalOptions.getLogLevel());

        // create adapters
        JSONArray adapters = new JSONArray();
        adapters.put(nxSignalAdapterJSON);
        adapters.put(nxAdjustAdapterJSON);

        // put adapters into configuration JSONObject
        configJson.put("adapters", adapters);

        // if config is valid (use NxConfiguration constructor to determine this)
        NxConfiguration newConfiguration = new NxConfiguration(configJson);
        // Validity is judged by the NxConfiguration constructor; each error it lists is logged at
        // verbose level only.
        if (!newConfiguration.isValid()) {
          NxLogger.error(TAG, "[setup] Config is not valid");
          List<String> errors = newConfiguration.getErrors();
          for (int i=0; i<errors.size(); ++i) {
            NxLogger.verbose(TAG, errors.get(i));
          }
          // A stale configuration from an earlier call is dropped here, but it is not dropped on
          // the catch paths or when no gameId is found.
          this.configuration = null; // an invalid config leaves the manager without configuration
        } else {
          this.configuration = newConfiguration;
          NxLogger.info(TAG, "[setup] Config loaded.");
        }
      } catch (JSONException e) {
        NxLogger.error(TAG, "[setup] Error creating config JSONObject. %s", e.getMessage());
      } catch (NullPointerException e) {
        NxLogger.error(TAG, "[setup] Config is null. %s", e.getMessage());
      }
    } else {
      // Nothing is built here and configuration keeps whatever an earlier setup stored, so
      // readiness below can still come out true.
      NxLogger.fatal(TAG, "[setup] Cannot retrieve gameId anywhere!");
    }

    // if successfully loaded
    if (this.configuration != null) {
      this.isReady = true;
      NxLogger.info(TAG, "[setup] NxConfigurationManager setup finished. Manager is ready and configuration is valid.");
    } else {
      this.isReady = false;
      NxLogger.fatal(TAG, "[setup] NxConfigurationManager is NOT ready. Configuration is null.");
    }
  }

  public NxConfiguration getConfiguration() {
    return configuration;
  }

  public boolean isReady() {
    return isReady;
  }
}
