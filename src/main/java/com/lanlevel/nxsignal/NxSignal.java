package com.lanlevel.nxsignal;

import android.app.Activity;
import android.content.Context;

import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.storage.NxDatabase;
import com.lanlevel.nxsignal.storage.NxPersistentStorage;
import com.lanlevel.nxsignal.storage.NxStorage;

import java.util.Map;

/**
 * The SDK's entry point for the app.
 */
public class NxSignal {

  private static final String TAG = "NxSignal";

  /**
   * Sets up the SDK from the main activity, the API key and the options, then starts the adapters
   * the configuration enables.
   */
  public static void initialize(Activity activity, String apiKey, NxSignalOptions options) {
    // The application context outlives the activity, so the storages can keep it.
    Context context = activity.getApplicationContext();
    NxStorage.getInstance().setup(context);
    NxPersistentStorage.getInstance().setup(context);
    NxDatabase.getInstance().setup(context);
    // The options are stored even when setup stops below.
    NxActivityManager.getInstance().setOptions(options);

    NxConfigurationManager.getInstance().setup(options);
    // The generated values need the configuration.
    if (!NxConfigurationManager.getInstance().isReady()) {
      // Returning here skips the generated values and the activity manager setup, so no adapters
      // are started.
      NxLogger.fatal(TAG, "[initialize] No valid configuration. The SDK is not started.");
      return;
    }
    // Needs both the configuration and the storages set up above.
    NxSDKGeneratedValues.getInstance().setup(activity, apiKey, options);
    NxActivityManager.getInstance().setup(activity, apiKey, options);
  }

  public static void setNPSN(String npsn) {
    NxActivityManager.getInstance().setNPSN(npsn);
  }

  /**
   * Values put in every later event; null values are dropped.
   */
  public static void setFieldDefaultValues(Map<String, Object> fieldDefaultValues) {
    // Passed on to the activity manager, which applies them to later events.
    NxActivityManager.getInstance().setFieldDefaultValues(fieldDefaultValues);
  }

  public static void reportCustomEvent(String eventType, Map<String, Object> parameters, Map<String, Object> extras) {
    NxActivityManager.getInstance().sendEvent(eventType, parameters, extras);
  }

  public static void sendAdjustEventWithCallbackValues(String token, Map values) {
    NxActivityManager.getInstance().sendAdjustEventWithCallbackValues(token, values);
  }
}
