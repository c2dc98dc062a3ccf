/*
 * Reads one parameter entry and keeps only its name. getString throws JSONException when the name
 * is missing, so a bad entry fails construction.
 */
package com.lanlevel.nxsignal.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parameter of an event an adapter supports.
 */
public class NxAdapterColumnSpec {

  private final String parameterName;

  public NxAdapterColumnSpec(JSONObject parameterJson) throws JSONException {
    this.parameterName = parameterJson.getString(JsonKeys.ADAPTER_PARAMETER_NAME);
  }

  public String getParameterName() {
    return parameterName;
  }
}
