/*
 * Tracks the app's main Activity and routes analytics events to partner adapters held by
 * NxAdapterManager. setup stores the activity, key and options, registers lifecycle callbacks,
 * registers the signal adapter and, when the manifest enables it and gives a key, an Adjust
 * adapter loaded by reflection, then asks the manager to start the adapters. sendEvent captures
 * the current default-field map and queues event creation on a serial queue, so events are built
 * and forwarded in call order. Each resume of the main activity can emit a launch event, marked as
 * an app open the first time and as a resume afterwards.
 */
package com.lanlevel.nxsignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevel.nxsignal.adapters.NxAdapter;
import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.adapters.NxAdapterSignal;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.event.NxEventManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class listens to Activity lifecycles and startup of the main Activity.
 * 
 */
public class NxActivityManager {

  private static final String DISPATCH_QUEUE_NAME = "io.Nexon.ActivityManager.ActivityQueue";
  private static final String TAG = "NxActivityManager";
  
  /**
   * Created lazily by getInstance under the class lock.
   */
  private static NxActivityManager sharedInstance = null;

  /** The main application activity */
  private Activity mainActivity = null;
  
  /** Contains all Nexon Adapters */
  private NxAdapterManager adapterManager;
  
  /** The Nexon signal adapter */
  private NxAdapterSignal adapterSignal;
  
  /** The Adjust adapter */
  private NxAdapter adjustAdapter = null;
  
  /** The Nexon Signal API key */
  private String apiKey = null;

  /** A queue for dispatching items sequentially */
  private DispatchQueue internalQueue;
  
  /**
   * Replaced wholesale by setup; setOptions only copies the console-logging flag into it.
   */
  private NxSignalOptions signalOptions;
  
  /**
   * Stays true until the first onResumeUpdate call from any activity, so if another activity
   * resumes first, the main activity's first launch event reports RESUME.
   */
  private boolean isFirstResume;
  
  /**
   * Default fields merged into every event; setFieldDefaultValues swaps in a new map rather than
   * mutating this one, and sendEvent captures the reference at call time.
   */
  private Map<String, Object> overwriteParamaters;
  
  private NxActivityManager() {
    // SERIAL drain means queued runnables run one at a time in the order they were added.
    internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
    internalQueue.setPauseState(false);
    signalOptions = new NxSignalOptions();
    isFirstResume = true;
    // Wrapped so concurrent reads and writes on the map are synchronized; getOverwriteParameters
    // hands out copies of it.
    overwriteParamaters = Collections.synchronizedMap(new HashMap<String, Object>());
  }
  
  /**
   * Synchronized so concurrent first calls still create a single instance.
   */
  public static synchronized NxActivityManager getInstance() {
    if (null == sharedInstance) {
      sharedInstance = new NxActivityManager();
    }
    return sharedInstance;
  }
  
  /**
   * Static so a broadcast receiver can call it before setup; the adapter manager stores the intent
   * and delivers it once adapters have started.
   */
  public static void onReceive(Context context, Intent intent) {
    NxAdapterManager.onReceive(context, intent);
  }
  
  Map<String, Object> getOverwriteParameters() {
    // Callers get a copy, so changes they make never reach the map that events are built from.
    return new HashMap<String, Object>(overwriteParamaters); // create a copy of the hashmap
  }
  
  void setNPSN(String npsn) {
    NxSDKGeneratedValues.getInstance().storeNPSN(npsn);
  }
  
  /**
   * Builds a fresh map, dropping null values with a warning and converting developer_player_id and
   * npsn values to strings that are also persisted. Example: {"npsn": 123, "level": 5, "x": null}
   * becomes {"npsn": "123", "level": 5}, and "123" is stored as the NPSN.
   */
  void setFieldDefaultValues(Map<String, Object> pOverwriteParameters) {
    
    final Map<String, Object> overwriteParameters = new HashMap<String, Object>(pOverwriteParameters.size());
    
    Object[] keys = pOverwriteParameters.keySet().toArray();
    String key;
    Object value;
    for (int i=0; i<keys.length; i++) {
      key = keys[i].toString();
      value = pOverwriteParameters.get(key);
      
      if (null != value) {
        if (key.equals("developer_player_id")) {
          String developerPlayerId = value.toString();
          NxSDKGeneratedValues.getInstance().storeDeveloperPlayerId(developerPlayerId);
          overwriteParameters.put(key, developerPlayerId);
        } else if (key.equals("npsn")) {
          String npsn = value.toString();
          NxSDKGeneratedValues.getInstance().storeNPSN(npsn);
          overwriteParameters.put(key, npsn);
        } else {
          overwriteParameters.put(key, value);
        }
      } else {
        NxLogger.warn(TAG, "[setFieldDefaultValues] the value for key %s is null and will be ignored", key);
      }
    }
    
    // Replacing the map instead of clearing it leaves events already queued by sendEvent using the
    // map they captured.
    overwriteParamaters = Collections.synchronizedMap(overwriteParameters);
  }

  /**
   * Sets up this member with the passed activity, API key and options
   * 
   * @param mainActivity The Activity to be used.
   */
  public void setup(final Activity mainActivity, final String apiKey, NxSignalOptions signalOptions) {
    // Must run before sendEvent, whose queued work uses adapterManager, which is assigned only
    // here.
    this.mainActivity = mainActivity;
    this.apiKey = apiKey;
    this.signalOptions = signalOptions;

    // Setup for Activity listeners
    this.mainActivity.getApplication().registerActivityLifecycleCallbacks(new NxActivityManangerLifecycleCallbacks());

    // Get the adapter manager which contains all the SDK-specific
    // adapters.
    adapterManager = NxAdapterManager.getInstance();

    // Always add the Nexon adapter
    adapterSignal = new NxAdapterSignal();
    adapterSignal.setup(this.mainActivity);
    // The manager keys adapters by identifier, so registering another adapter with the same
    // identifier replaces this one.
    adapterManager.addAdapter(adapterSignal);

    // Possibly add the Adjust adapter
    if (NxUtils.getMetadata(mainActivity).getBoolean("NxAdjustEnabled")) {
      if (null != NxUtils.getMetadata(mainActivity).getString("NxAdjustKey")) {
        try {
          // Loaded by name so the Adjust library can be absent; a failure in loading,
          // instantiating or setup is caught below and adjustAdapter stays null.
          Class<?> c = Class.forName("com.lanlevel.nxsignal.adapters.adjust.NxAdapterAdjust");
          NxAdapter adapter = (NxAdapter) c.newInstance();
          adapter.setup(mainActivity);
          adapterManager.addAdapter(adapter);
          // Assigned only after setup and registration succeed, so
          // sendAdjustEventWithCallbackValues never sees a half-initialised adapter.
          adjustAdapter = adapter;
          
          NxLogger.verbose(TAG, "[setup] Adjust adapter is enabled, has been setup (with key %s) and is running...",
              NxUtils.getMetadata(mainActivity).getString("NxAdjustKey"));
          
        } catch (Exception e) {
          NxLogger.error(TAG, "[setup] Adjust library not found!");
        }
      } else {
        NxLogger.error(TAG, "[setup] Adjust key not found in manifest! Adapter won't be added...");
      }
    } else {
      NxLogger.info(TAG, "[setup] Adjust not enabled in manifest. Adapter won't be added...");
    }
    
    // Now that the setup methods for the adapters have been called,
    // start the enabled ones.
    startAdapters();
  }

  /**
   * Gets the API key
   * 
   * @return The API key
   */
  public String getApiKey() {
    return this.apiKey;
  }
  
  public void setOptions(final NxSignalOptions pSignalOptions) {
    // Only the console-logging flag is copied; every other option keeps the value given to setup.
    this.signalOptions.setOutputLoggingToConsole(pSignalOptions.isOutputLoggingToConsole());
    NxLogger.setIsOutputLoggingToConsole(pSignalOptions.isOutputLoggingToConsole());
  }
  
  public NxSignalOptions getOptions() {
    return this.signalOptions;
  }
  
  public String getEnvironment() {
    return this.signalOptions.getEnvironment();
  }

  /**
   * @return the mainActivity
   */
  public Activity getMainActivity() {
    return mainActivity;
  }

  /* ------------------------------------------------------------------------------------
   * SDK Control
   * ------------------------------------------------------------------------------------ */
  /**
   * Tells all enabled adapters to start up.
   */
  private void startAdapters() {
    adapterManager.startAdapters();
  }

  /* ------------------------------------------------------------------------------------
   * Events
   * ------------------------------------------------------------------------------------ */
  /**
   * Sends an eventType hit
   * 
   * @param pEventType The type
   * @param pEventSpecificParameters The parameters for the eventType specific to this eventType type
   * @param pExtras The extra parameters passed along with the event
   */
  public void sendEvent(final String pEventType, final Map<String, Object> pEventSpecificParameters, final Map<String, Object> pExtras) {
    // Captured now so that a later setFieldDefaultValues does not change the defaults of this
    // already-queued event.
    final Map<String, Object> overwriteParamaters = this.overwriteParamaters;
    
      internalQueue.add(
          new Runnable() {
            @Override
            public void run() {
              // Create an eventType object 
              NxEvent event = NxEventManager.getInstance().createEvent(pEventType, overwriteParamaters, pEventSpecificParameters, pExtras);
              
              // Forward the event to each running adapter.
              NxLogger.verbose(TAG, "[sendEvent:run] Event of type %s was created. Forwarding to adapters...", event.getEventType());
              // The manager forwards only to adapters whose isRunning returns true.
              adapterManager.sendEvent(event);
            }
          }
      );
  }

  /* ------------------------------------------------------------------------------------
   * NxActivityManager related
   * ------------------------------------------------------------------------------------ */
  public boolean isSetup() {
    // apiKey is assigned only in setup, so a setup with a null key still reports false.
    return this.apiKey != null;
  }
  
  public void onResumeUpdate(final Activity activity) {

    // Example: the main activity's first resume sends launch_f with launch_type APP_OPEN, and each
    // later resume sends RESUME; other activities send nothing.
    if (signalOptions.isAutoTrackLaunchEvents() &&
        activity == mainActivity) {
      Map<String, Object> fields = new HashMap<String, Object>();
      if (!isFirstResume)
        fields.put("launch_type", NxLaunchType.RESUME.toString());
      else
        fields.put("launch_type", NxLaunchType.APP_OPEN.toString());

      sendEvent("launch_f", fields, null);
    }
    // Cleared on every resume, even when no event was sent.
    isFirstResume = false;
  }

  /* ------------------------------------------------------------------------------------
   * Public API methods
   * ------------------------------------------------------------------------------------ */
  public NxAdapter getAdjustAdapter() {
    return adjustAdapter;
  }
  
  /**
   * The method is found by reflection because NxAdapter does not declare it; nothing happens
   * without an Adjust adapter, and any reflective failure is logged.
   */
  public void sendAdjustEventWithCallbackValues(String token, Map values) {
    try {
      if (adjustAdapter != null) {
        Method m = adjustAdapter.getClass().getMethod("sendAdjustEventWithCallbackValues", String.class, Map.class);
        m.invoke(adjustAdapter, token, values);
      }
    } catch (Exception e) {
      NxLogger.error(TAG, "[sendAdjustEventWithCallbackValues] Failed to send Adjust event");
    }
  }
  
  /* ------------------------------------------------------------------------------------
   * Private classes
   * ------------------------------------------------------------------------------------ */
  private final class NxActivityManangerLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // A main activity created anew after the old one was destroyed (a configuration change, say)
      // takes the old instance's place.
      if (activity.getClass() == mainActivity.getClass() && mainActivity.isDestroyed()) {
        mainActivity = activity;
      }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // Launch tracking is driven entirely by resumes; the other callbacks are empty.
      onResumeUpdate(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

  }
}
