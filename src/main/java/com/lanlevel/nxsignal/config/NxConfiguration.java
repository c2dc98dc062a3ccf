/*
 * Parses the configuration JSON once, in the constructor, and records problems in a list instead
 * of throwing, so callers check isValid before use. Valid adapter configurations are kept by
 * identifier. Invalid ones are left out and noted by their index.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK configuration: the analytics configuration and one configuration per adapter, keyed by
 * adapter_identifier.
 */
public class NxConfiguration {

  private static final String TAG = "NxConfiguration";

  private final List<String> errors = new ArrayList<String>();
  private final Map<String, NxAdapterConfiguration> adapterConfigurations = new HashMap<String, NxAdapterConfiguration>();
  private NxAnalyticsConfiguration analyticsConfiguration;

  public NxConfiguration(JSONObject configJson) {
    // A missing analytics object stops parsing at once, leaving analyticsConfiguration null and
    // the map empty. A missing adapters array keeps the analytics part. A failure partway through
    // the array keeps the adapters read before it.
    try {
      analyticsConfiguration = new NxAnalyticsConfiguration(configJson.getJSONObject(JsonKeys.ANALYTICS_CONFIGURATION));
      JSONArray adapters = configJson.getJSONArray(JsonKeys.ADAPTERS);
      for (int i = 0; i < adapters.length(); i++) {
        NxAdapterConfiguration adapterConfiguration = new NxAdapterConfiguration(adapters.getJSONObject(i));
        if (adapterConfiguration.isValid()) {
          // A later adapter with the same identifier replaces the earlier one.
          adapterConfigurations.put(adapterConfiguration.getAdapterIdentifier(), adapterConfiguration);
        } else {
          // For example, an invalid third entry adds "Adapter configuration 2 is not valid".
          errors.add("Adapter configuration " + i + " is not valid");
        }
      }
    } catch (JSONException e) {
      errors.add(e.getMessage());
      NxLogger.error(TAG, "[NxConfiguration] %s", e.getMessage());
    }
  }

  /**
   * True only when no error was recorded, so one invalid adapter makes the whole configuration
   * invalid even though the others were parsed.
   */
  public boolean isValid() {
    return errors.isEmpty();
  }

  public List<String> getErrors() {
    // Returns the internal list itself, so changes made by a caller also change what isValid
    // reports.
    return errors;
  }

  public Map<String, NxAdapterConfiguration> getAdapterConfigurations() {
    return adapterConfigurations;
  }

  public NxAnalyticsConfiguration getAnalyticsConfiguration() {
    return analyticsConfiguration;
  }
}
