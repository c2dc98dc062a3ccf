package com.lanlevel.nxsignal.config;

import org.json.JSONObject;

/**
 * The analytics_configuration object of the configuration.
 */
public class NxAnalyticsConfiguration {

  private final JSONObject configJson;

  public NxAnalyticsConfiguration(JSONObject configJson) {
    this.configJson = configJson;
  }

  /**
   * @return the value under the key, or null when it is missing
   */
  public Object getConfigValue(String key) {
    // The caller casts the value to its type, e.g. the API server URL entry to a JSONObject.
    return configJson.opt(key);
  }
}
