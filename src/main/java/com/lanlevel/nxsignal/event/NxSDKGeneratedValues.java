package com.lanlevel.nxsignal.event;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanlevel.nxsignal.NxLaunchType;
import com.lanlevel.nxsignal.NxSignal;
import com.lanlevel.nxsignal.NxSignalOptions;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxPersistentStorage;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.utils.NxDeviceInfo;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NxSDKGeneratedValues keeps track of the parameters and values SDK generates and injects into events.
 */
public class NxSDKGeneratedValues {
  private static final String TAG = "NxSDKGeneratedValues";

  /**
   * Key for a serial DispatchQueue; this class only creates and unpauses it.
   */
  private static final String DISPATCH_QUEUE_NAME = "io.Nx.NxSDKGeneratedValues";
  /**
   * The three legacy file names are read once at construction, copied into NxPersistentStorage and
   * then deleted.
   */
  private static final String NX_SDK_GENERATED_VALUES_STORAGE_FILE =
      "NxSDKGeneratedValuesStorageFile"; // NOTE: This is only kept here for recovery purposes
  private static final String NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE =
      "NxLastEventSentTimestampStorageFile"; // NOTE: This is only kept here for recovery purposes
  private static final String NX_SESSION_ID_STORAGE_FILE =
      "NxSessionIdStorageFile"; // NOTE: This is only kept here for recovery purposes

  private static NxSDKGeneratedValues sharedInstance = null;
  private boolean isReady = false;
  private Map<String, Object> parameters;
  /**
   * Separate locks let the timestamp and the session id be read and written independently of each
   * other and of the synchronized device-id methods, which lock on this.
   */
  private Object lastEventSentTimestampLock = new Object(); // lock for getting and setting last event sent timestamp
  private double lastEventSentTimestamp = 0;
  private Object sessionIdLock = new Object(); // lock for getting and setting session id
  private double sessionId = 0;
  private Activity mainActivity;
  private DispatchQueue internalQueue;
  private String apiKey;
  private NxSignalOptions signalOptions;


  /**
   * Recovery must run before the reads below so values migrated from the legacy files are seen on
   * this first start.
   */
  private NxSDKGeneratedValues() {
    this.internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL); // Create a serial queue for this class.
    this.internalQueue.setPauseState(false);

    // attempt to recover data from the legacy format.
    recoverStorage();

    // attempt to get sessionId from storage, if found, set the ivar
    if (NxPersistentStorage.getInstance().has("session_id")) {
      // Assumes the stored text is a decimal number; a non-numeric value throws
      // NumberFormatException out of the constructor, and so out of getInstance().
      this.setSessionId(Double.parseDouble(NxPersistentStorage.getInstance().getString("session_id")));
      NxLogger.verbose(TAG, "[NxSDKGeneratedValues] Session Id found in persistent storage: "+this.getSessionId());
    }


    // attempt to get lastEventSentTimestamp from storage, if found, set the ivar
    if (NxPersistentStorage.getInstance().has("last_event_sent_timestamp")) {
      this.setLastEventSentTimestamp(Double.parseDouble(NxPersistentStorage.getInstance().getString("last_event_sent_timestamp")));
      NxLogger.verbose(TAG, "[NxSDKGeneratedValues] Last Event Sent Timestamp found in persistent storage: "+this.getLastEventSentTimestamp());
    }
  }

  /**
   * Singleton method to return the instance of NxSDKGeneratedValues. Note that it always creates a new one if it does not exist.
   */
  public static synchronized NxSDKGeneratedValues getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxSDKGeneratedValues();
    }
    return sharedInstance;
  }

  /**
   * Order matters: the text files run after the JSON file and overwrite any
   * last_event_sent_timestamp or session_id key it also held.
   */
  private void recoverStorage() {
    // NOTE: This is only kept here for recovery purposes. nexon_device_id parsing.
    recoverStorageFromJsonFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE);
    // recover the legacy single-value text files
    recoverStorageFromTextFile(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE, "last_event_sent_timestamp");
    recoverStorageFromTextFile(NX_SESSION_ID_STORAGE_FILE, "session_id");
  }

  // NOTE: This is only kept here for recovery purposes. nexon_device_id parsing.
  private void recoverStorageFromJsonFile(String path) {
    if(NxStorage.getInstance().fileExists(path)) {
      // extract data from old storage file
      NxLogger.info(TAG, "[recoverStorageFromJsonFile] Legacy %s still exists. Loading the data...", path);
      String content = NxStorage.getInstance().loadStringFromFile(path, "UTF-8");
      try {
        // Every top-level key is copied as a string; getString throws on a null value, which hits
        // the catch and stops copying the remaining keys.
        JSONObject jsonObject = new JSONObject(content);
        JSONArray names = jsonObject.names();
        // names() is null for an empty object, which has nothing to copy.
        for (int i=0; names != null && i<names.length(); ++i) {
          String key = names.getString(i);
          String value = jsonObject.getString(key);
          NxPersistentStorage.getInstance().putString(key, value);
        }
      } catch(JSONException e) {
        NxLogger.error(TAG, "[recoverStorageFromJsonFile] Cannot parse JSON content from %s legacy storage file.", path);
      } finally {
        // delete the old file in every case.
        NxStorage.getInstance().deleteFile(path);
      }
    } else {
      NxLogger.verbose(TAG, "[recoverStorageFromJsonFile] Legacy %s does not exist. Skipping...", path);
    }
  }

  private void recoverStorageFromTextFile(String path, String parameterName) {
    if(NxStorage.getInstance().fileExists(path)) {
      // extract data from old storage file
      NxLogger.info(TAG, "[recoverStorageFromJsonFile] Legacy %s still exists. Loading the data...", path);
      String content = NxStorage.getInstance().loadStringFromFile(path, "UTF-8");
      // The whole file content is stored as the value, so the constructor's parseDouble reads it.
      NxPersistentStorage.getInstance().putString(parameterName, content);
      NxStorage.getInstance().deleteFile(path);
    } else {
      NxLogger.verbose(TAG, "[recoverStorageFromJsonFile] Legacy %s does not exist. Skipping...", path);
    }
  }

  /**
   * Stores mainActivity, apiKey and the signal options, then loads the parameters.
   * @param activity MainActivity of the Android project.
   * @param apiKey API Key for the analytics.
   * @param signalOptions An object that holds attributes and configuration parameters for the analytics.
   */
  public void setup(Activity activity, String apiKey, NxSignalOptions signalOptions) {
    this.mainActivity = activity;
    this.apiKey = apiKey;
    this.signalOptions = signalOptions;
    this.loadParameters();
  }

  /*
  Loads a map of {parameter_name: parameter_value, ...} from the analytics configuration, the signal options and device/app values.
  This method does NOT obtain the advertising id; getOrCreateNexonDeviceId() provides the device UUID.
   */
  private void loadParameters() {
    NxLogger.info(TAG, "[loadParameters] Loading parameters...");
    // create map
    this.parameters = new HashMap<String, Object>();

    // On a first run this stores a new id and may send the bridging event, so mainActivity must
    // already be set.
    String nexonDeviceId = this.getOrCreateNexonDeviceId();
    this.parameters.put("nexon_device_id", nexonDeviceId);

    // set developer_player_id and npsn only if it exists. If it doesn't, don't put in parameters
    if(NxPersistentStorage.getInstance().has("developer_player_id")) {
      parameters.put("developer_player_id", NxPersistentStorage.getInstance().getString("developer_player_id"));
    }

    if(NxPersistentStorage.getInstance().has("npsn")) {
      parameters.put("npsn", NxPersistentStorage.getInstance().getString("npsn"));
    }

    /*
    This part involves extracting values from analytics configuration
     */
    // get the analytics config from config manager
    NxConfiguration configuration = NxConfigurationManager.getInstance().getConfiguration();
    // Throws NullPointerException if the configuration manager is not ready.
    NxAnalyticsConfiguration clientAnalyticsConfig = configuration.getAnalyticsConfiguration();


    // extract partner_id and set it to parameters
    this.parameters.put("partner_id", clientAnalyticsConfig.getConfigValue("partner_id"));

    // note that app_type depends on unity/android native project type
    if (NxUtils.isUnity()) {
      this.parameters.put("app_type", "unity");
    } else {
      this.parameters.put("app_type", "android_native");
    }

    // app locale from the default Locale, i.e. en_US or ko_KR
    String appLocale = Locale.getDefault().toString();
    this.parameters.put("app_locale", appLocale);

    // environment from the signal options
    this.parameters.put("env", signalOptions.getEnvironment());

    // device and app values
    String device_type = "tablet";
    if (isPhone()) {
      device_type = "phone";
    }
    PackageManager packageManager = mainActivity.getPackageManager();
    String packageName = mainActivity.getPackageName();
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      String version = packageInfo.versionName;
      NxLogger.verbose(TAG, "[generateStaticValues] version:" + version);
      this.parameters.put("app_version", version);
    } catch (PackageManager.NameNotFoundException e) {
      NxLogger.error(TAG, "[generateStaticValues] Unable to obtain app version. Using 0.0.0. %s", e.getMessage());
      // Fallback keeps app_version always present in the map.
      this.parameters.put("app_version", "0.0.0");
    }
    this.parameters.put("device_type", device_type);
    this.parameters.put("device_make", NxDeviceInfo.getInstance().getDeviceMake());
    this.parameters.put("device_model", NxDeviceInfo.getInstance().getDeviceModel());
    this.parameters.put("device_name", "");
    this.parameters.put("os_platform", NxDeviceInfo.getInstance().getOSPlatform());
    this.parameters.put("os_name", NxDeviceInfo.getInstance().getOSName());
    this.parameters.put("sdk_version", NxUtils.getSdkVersion());
    this.parameters.put("sdk_version_config", clientAnalyticsConfig.getConfigValue("config_version"));
    // put in toy_service_id if there is one
    if(signalOptions.getService_id()!=null){
      this.parameters.put("toy_service_id", signalOptions.getService_id());
    }
    // Finished loading the parameters, mark as ready.
    this.isReady = true;

    NxLogger.info(TAG, "[loadParameters] Parameters loaded.");
    NxLogger.info(TAG, "[loadParameters] SDK Version:%s", NxUtils.getSdkVersion());
    NxLogger.info(TAG, "[loadParameters] nexon_device_id: %s", this.parameters.get("nexon_device_id"));
  }

  private boolean isPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    int phoneType = telephonyManager.getPhoneType();
    // Any radio type other than PHONE_TYPE_NONE (GSM, CDMA, SIP) counts as a phone.
    return phoneType != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks readiness of NxSDKGeneratedValues. NxSDKGeneratedValues is ready when there is a map of parameters is obtained locally.
   * @return true if NxSDKGeneratedValues is ready, false otherwise.
   */
  public boolean isReady() {
    return this.isReady;
  }

  /**
   * Returns the map of parameters and its and values that SDK produces and injects to events.
   * @return a map (dictionary) of internal parameter names and values SDK generates.
   */
  public Map<String, Object> getParameters() {
    // The live map is returned; changes by callers affect every later event.
    return this.parameters;
  }

  /**
   * Returns the NxPlatformDeviceIdInfo object, which contains both the advertising id and its type. AAID will be used preferentially, but when no AAID is available, custom uuid will be used.
   * @return an NxPlatformDeviceIdInfo which holds both platformDeviceId and its type
   */
  public synchronized NxPlatformDeviceIdInfo getOrCreatePlatformDeviceIdInfo() {
    String platformDeviceId = null;
    String type = "custom";
    // Check that we have Google Play Services.
    GoogleApiAvailability googleApiAvailability = null;
    // NoClassDefFoundError is caught so apps built without the Play Services library still run;
    // the check below is only logged.
    try {
      googleApiAvailability = GoogleApiAvailability.getInstance();
    } catch (NoClassDefFoundError e) {
      NxLogger.error(TAG, "[getOrCreatePlatformDeviceIdInfo] Android project is missing the Google Play Services folder. " +
              "Unable to check for Google Play Services availability. %s", e.toString());
    }

    if (googleApiAvailability != null) {
      int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this.mainActivity);
      if (ConnectionResult.SUCCESS != resultCode) {
        NxLogger.warn(TAG, "[getOrCreatePlatformDeviceIdInfo] Obtained status code %d for Google Play Services Available", resultCode);
        if (resultCode == ConnectionResult.SERVICE_MISSING) {
          NxLogger.warn(TAG, "[getOrCreatePlatformDeviceIdInfo] Google Play Services appears to be missing. " +
                  "Ensure in your project that you copied the google-play-services-lib folder into the correct place.");
        }
      }
    }

    AdvertisingIdClient.Info idInfo = null;
    try {
      // Blocking call; on Android it throws if invoked on the main thread, which the catches below
      // log before the custom id is used.
      idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());

      // check for limit ad tracking
      if (!idInfo.isLimitAdTrackingEnabled()) {
        platformDeviceId = idInfo.getId();
      }
    } catch (IOException e) {
      NxLogger.error(TAG, "[getOrCreatePlatformDeviceIdInfo] Error obtaining Platform ID: %s.", e.getMessage());
    } catch (GooglePlayServicesNotAvailableException e) {
      NxLogger.error(TAG, "[getOrCreatePlatformDeviceIdInfo] Error, Google Play Services not available: %s.", e.getMessage());
    } catch (GooglePlayServicesRepairableException e) {
      NxLogger.error(TAG, "[getOrCreatePlatformDeviceIdInfo] Error, Google Play Services Repairable exception: %s.", e.getMessage());
    } catch (Exception e) {
      NxLogger.error(TAG, "[getOrCreatePlatformDeviceIdInfo] Error, Unexpected error exception: %s.", e.getMessage());
    }

    // if getting advertising id is not available, use the custom id
    if (platformDeviceId == null || platformDeviceId.isEmpty()) {
      NxLogger.warn(TAG, "[getOrCreatePlatformDeviceIdInfo] Unable to retrieve platform ID, using custom ID as platform device ID.");
      // Check for an existing platform device ID in persistent storage
      platformDeviceId = NxPersistentStorage.getInstance().getString("platform_device_id");
      if (platformDeviceId == null || platformDeviceId.isEmpty()) { // If we cannot find a platform device ID in persistent storage, create a new UUID and store it in persistent storage.
        platformDeviceId = NxUtils.generateUUID();
        type = "custom";
        // Store the value in storage
        NxPersistentStorage.getInstance().putString("platform_device_id", platformDeviceId);
      }
    } else {
      // idInfo.getId() is available, so type is set to aaid
      type = "aaid";
    }
    NxLogger.info(TAG, "[getOrCreatePlatformDeviceIdInfo] Platform Device ID: %s, Type: %s isLimitAdTrackingEnabled: %b", platformDeviceId, type, idInfo != null && idInfo.isLimitAdTrackingEnabled());
    return new NxPlatformDeviceIdInfo(platformDeviceId, type);
  }

  /**
   * Grabs the stored nexon_device_id; if it does not exist, a new one is generated, stored and reported through the bridging event.
   * @return the nexon_device_id in the persistent storage
   */
  public synchronized String getOrCreateNexonDeviceId() {
    // Synchronized so two concurrent first calls cannot each generate and store a different id.
    String nexonDeviceId = NxPersistentStorage.getInstance().getString("nexon_device_id");
    if(NxUtils.isNullOrEmptyString(nexonDeviceId)) {
      NxLogger.info(TAG, "[getOrCreateNexonDeviceId] nexon_device_id not found in persistent storage. Generating a new one...");
      nexonDeviceId = NxUtils.generateUUID();
      NxLogger.info(TAG, "[getOrCreateNexonDeviceId] New nexon_device_id generated: %s", nexonDeviceId);
      // store in persistent storage
      NxPersistentStorage.getInstance().putString("nexon_device_id", nexonDeviceId);

      // Send the Adjust bridging event only if its event token is defined in the metadata
      Bundle bundle = NxUtils.getMetadata(this.mainActivity);
      // The bridging event is sent only when an id is first created, never on later reads; a null
      // metadata bundle would throw here.
      String adjustEventToken = bundle.getString("NxAdjustEventToken_bridging");

      if(adjustEventToken != null){
        HashMap callbackValues = new HashMap<>();
        callbackValues.put("nexon_device_id", nexonDeviceId);

        NxSignal.sendAdjustEventWithCallbackValues(adjustEventToken, callbackValues);
      } else {
        NxLogger.warn(TAG, "[getOrCreateNexonDeviceId] %s not found in metadata. Won't send bridging event...", "NxAdjustEventToken_bridging");
      }
    }else {
      NxLogger.verbose(TAG, "[getOrCreateNexonDeviceId] nexon_device_id found in persistent storage: %s", nexonDeviceId);
    }

    return nexonDeviceId;
  }

  /**
   * Grabs the stored nexon_device_id, note that it cannot return null and if there's no key for
   * whatever reason in the storage, it will create a new one
   * @return the nexon_device_id in the persistent storage
   */
  public String getUUID() {
    return this.getOrCreateNexonDeviceId();
  }

  /**
   * Gets the session id held in our private sessionId instance variable.
   * @return the session id, 0 if none has been set.
   */
  public double getSessionId() {
    synchronized (this.sessionIdLock) {
      return this.sessionId;
    }
  }

  /**
   * Memory-only; storeSessionId also persists the value.
   */
  private void setSessionId(double neoSessionId) {
    synchronized (this.sessionIdLock) {
      this.sessionId = neoSessionId;
    }
  }

  /**
   * Stores the given session id value into our NxPersistentStorage with the "session_id" key.
   * @param givenSessionId A double that represents the timestamp of the session id.
   */
  public void storeSessionId(double givenSessionId) {
    this.setSessionId(givenSessionId);
    // Stored as Double's string form, e.g. 1.5E9 for 1500000000, which parseDouble reads back at
    // start.
    NxPersistentStorage.getInstance().putString("session_id", this.getSessionId()+"");
  }

  /**
   * Gets our single lastEventSentTimestamp value
   * @return A double that represents the last event sent timestamp, 0 if none has been set.
   */
  public double getLastEventSentTimestamp() {
    synchronized (this.lastEventSentTimestampLock) {
      return this.lastEventSentTimestamp;
    }
  }

  private void setLastEventSentTimestamp(double neoLastEventSentTimestamp) {
    synchronized (this.lastEventSentTimestampLock) {
      this.lastEventSentTimestamp = neoLastEventSentTimestamp;
    }
  }

  /**
   * Stores the given value into our NxPersistentStorage.
   * @param givenLastEventSentTimestamp A double, to save the last event sent timestamp.
   */
  public void storeLastEventSentTimestamp(double givenLastEventSentTimestamp) {
    this.setLastEventSentTimestamp(givenLastEventSentTimestamp);
    NxPersistentStorage.getInstance().putString("last_event_sent_timestamp", this.getLastEventSentTimestamp()+"");
  }

  /**
   * when user provides a developer player id, log it to local storage.
   * @param pDeveloperPlayerId A string, player id provided by the developer
   */
  public void storeDeveloperPlayerId(String pDeveloperPlayerId) {
    if (pDeveloperPlayerId != null){
      NxPersistentStorage.getInstance().putString("developer_player_id", pDeveloperPlayerId);
      this.parameters.put("developer_player_id", pDeveloperPlayerId);

      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("launch_type", NxLaunchType.LOGIN.toString());

      NxSignal.reportCustomEvent("launch_f", parameters, null);
    }
  }

  /**
   * get dev player id from the local storage
   * @return the developer player id
   */
  public String getDeveloperPlayerId() {
    return NxPersistentStorage.getInstance().getString("developer_player_id");
  }

  /**
   * set the npsn in local storage.
   * @param pNPSN The npsn of the player
   */
  public void storeNPSN(String pNPSN) {
    if (pNPSN != null){
      NxPersistentStorage.getInstance().putString("npsn", pNPSN);
      this.parameters.put("npsn", pNPSN);

      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("launch_type", NxLaunchType.LOGIN.toString());

      NxSignal.reportCustomEvent("launch_f", parameters, null);
    }
  }

  /** get npsn from local storage
   * @return the npsn of the player
   */
  public String getNPSN() {
    return NxPersistentStorage.getInstance().getString("npsn");
  }

}
