/*
 * Turns an event type and up to three caller maps into an NxEvent whose body is a JSON object.
 * createEvent starts from the generated parameters of the shared NxSDKGeneratedValues and layers
 * the caller maps over them. It then writes the common fields last, so no caller map can replace
 * them. The priority is read back out of the finished body, so it comes from whichever source last
 * supplied that key.
 */
package com.lanlevel.nxsignal.event;

import com.lanlevel.nxsignal.config.JsonKeys;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds events from the SDK's generated values and the caller's fields.
 */
public class NxEventManager {

  /**
   * Created on first use by getInstance; the synchronized accessor keeps two threads from making
   * two instances.
   */
  private static NxEventManager sharedInstance = null;

  public static synchronized NxEventManager getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxEventManager();
    }
    return sharedInstance;
  }

  /**
   * Later sources win on a shared key: generated values, field defaults, the event's own fields,
   * extras, then the common fields.
   */
  public NxEvent createEvent(String eventType, Map<String, Object> overwriteParameters,
      Map<String, Object> eventSpecificParameters, Map<String, Object> extras) {
    NxSDKGeneratedValues generatedValues = NxSDKGeneratedValues.getInstance();
    // The parameters are copied into a new HashMap, so the puts below change only this event's
    // fields.
    Map<String, Object> fields = new HashMap<String, Object>(generatedValues.getParameters());
    putAll(fields, overwriteParameters);
    putAll(fields, eventSpecificParameters);
    putAll(fields, extras);

    NxPlatformDeviceIdInfo platformDeviceIdInfo = generatedValues.getOrCreatePlatformDeviceIdInfo();
    fields.put(JsonKeys.COMMON_PARAMETER_EVENT_TYPE, eventType);
    fields.put(JsonKeys.COMMON_PARAMETER_EVENT_ID, NxUtils.generateUUID());
    fields.put(JsonKeys.COMMON_PARAMETER_APPLICATION_TIMESTAMP, System.currentTimeMillis() / 1000.0);
    fields.put(JsonKeys.COMMON_PARAMETER_SESSION_ID, generatedValues.getSessionId());
    fields.put(JsonKeys.COMMON_PARAMETER_PLATFORM_DEVICE_ID, platformDeviceIdInfo.getPlatformDeviceId());
    fields.put(JsonKeys.COMMON_PARAMETER_PLATFORM_DEVICE_ID_TYPE, platformDeviceIdInfo.getType());
    fields.put(JsonKeys.COMMON_PARAMETER_LAST_EVENT_SENT_TIMESTAMP, generatedValues.getLastEventSentTimestamp());
    fields.put(JsonKeys.COMMON_PARAMETER_SDK_VERSION, NxUtils.getSdkVersion());

    JSONObject body = new JSONObject(fields);
    // A body without the priority key, or with a value that is not a number, gives priority 0; a
    // priority of 2 put in extras is read back as 2.
    return new NxEvent(eventType, body.toString(), body.optInt(JsonKeys.EVENT_PRIORITY, 0));
  }

  /**
   * A null map adds nothing, so each of the three caller maps is optional.
   */
  private static void putAll(Map<String, Object> fields, Map<String, Object> values) {
    if (values != null) {
      fields.putAll(values);
    }
  }
}
