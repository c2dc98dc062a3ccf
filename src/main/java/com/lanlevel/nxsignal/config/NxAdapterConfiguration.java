/*
 * Parses one adapter's JSON into an identifier, an enabled flag, a logging level, a flat map of
 * data values and a set of per-event column specs. Parsing happens entirely in the constructor,
 * inside one try block. The first failure stops parsing and is recorded, so isValid reports it
 * instead of the constructor throwing. The trigger getters then read the stored
 * event_processing_triggers object from the flat map and fall back to fixed defaults when a key is
 * missing.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter configuration class for maintaining a configuration specified for an adapter
 * and providing access to that configuration.
 */
public class NxAdapterConfiguration {

    private static final String TAG = "NxAdapterConfiguration";
    private String adapterIdentifier;
    private boolean enabled;
    private String loggingLevel;
    /**
     * Because one try block ends at the first exception, this list holds at most one entry. A null
     * message still counts as an entry.
     */
    private ArrayList configErrors = new ArrayList();
    /**
     * The android_data entries are merged into the same level as the other data keys. If a key
     * appears in both places, whichever is visited last wins.
     */
    private Map<String, Object> configurationData = new HashMap<String, Object>();
    /**
     * Maps an event name to a map from parameter name to its column spec.
     */
    private Map<String, Map<String, NxAdapterColumnSpec>> supportedEvents = new HashMap<String, Map<String, NxAdapterColumnSpec>>();

    /**
     * Default constructor
     *
     * @param adapterConfigJson
     */
    public NxAdapterConfiguration(JSONObject adapterConfigJson) {
        try {
            // These three keys are required. If a later one is missing, the fields already
            // assigned stay set while isValid returns false.
            this.adapterIdentifier = adapterConfigJson.getString(JsonKeys.ADAPTER_IDENTIFIER);
            this.enabled = adapterConfigJson.getBoolean(JsonKeys.ADAPTER_ENABLED);
            this.loggingLevel = adapterConfigJson.getString(JsonKeys.LOGGING_LEVEL);

            if (adapterConfigJson.has(JsonKeys.ADAPTER_DATA)) {
                JSONObject dataJson = adapterConfigJson.getJSONObject(JsonKeys.ADAPTER_DATA);
                Iterator<String> adapterConfigItr = dataJson.keys();
                Object value;

                while (adapterConfigItr.hasNext()) {
                    String dataName = adapterConfigItr.next();

                    if (dataName.equalsIgnoreCase(JsonKeys.ADAPTER_IOS_DATA)) {
                        continue;
                    }

                    // A non-object android_data value makes getJSONObject throw, which abandons
                    // all remaining parsing.
                    if (dataName.equalsIgnoreCase(JsonKeys.ADAPTER_ANDROID_DATA)) {
                        JSONObject androidAdapterData = dataJson.getJSONObject(dataName);
                        Iterator<String> androidDataItr = androidAdapterData.keys();

                        while (androidDataItr.hasNext()) {
                            String androidAdapterDataName = androidDataItr.next();

                            value = androidAdapterData.get(androidAdapterDataName);
                            // The value is stored before the package check, so it is kept even
                            // when the class is not found.
                            configurationData.put(androidAdapterDataName, value);

                            if (androidAdapterDataName.equalsIgnoreCase(JsonKeys.ADAPTER_DATA_ANDROID_PACKAGE)) {
                                if (value != null) {
                                    // A non-string value, including JSON null, fails this cast.
                                    // The ClassCastException is caught below and marks the
                                    // configuration invalid.
                                    String androidPackageName = (String) value;

                                    try {
                                        // Class.forName loads and initializes the named class. A
                                        // failure only logs a warning and does not add a config
                                        // error.
                                        Class.forName(androidPackageName);
                                    } catch (ClassNotFoundException e) {
                                        NxLogger.warn(TAG, "[NxAdapterConfiguration] Adapter Class Not Found" + e.getMessage());
                                    }
                                }
                            }
                        }
                    } else {
                        // Values are kept as their org.json types, such as JSONObject or Integer,
                        // and the getters below cast them back.
                        value = dataJson.get(dataName);
                        configurationData.put(dataName, value);
                    }
                }
            }

            if (adapterConfigJson.has(JsonKeys.ADAPTER_EVENTS_SUPPORTED)) {
                JSONObject eventsJson = adapterConfigJson.getJSONObject(JsonKeys.ADAPTER_EVENTS_SUPPORTED);

                Iterator<String> eventNameItr = eventsJson.keys();

                while (eventNameItr.hasNext()) {
                    String eventName = eventNameItr.next();
                    JSONObject parameterJson = eventsJson.getJSONObject(eventName);
                    // Each event entry must be an object holding a parameters array, or parsing
                    // stops here.
                    JSONArray parametersJsonArray = parameterJson.getJSONArray(JsonKeys.ADAPTER_PARAMETERS);
                    Map<String, NxAdapterColumnSpec> eventParametersMap = new HashMap<String, NxAdapterColumnSpec>();

                    for (int parameterIndex = 0; parameterIndex < parametersJsonArray.length(); parameterIndex++) {
                        NxAdapterColumnSpec adapterColumnSpec = new NxAdapterColumnSpec(parametersJsonArray.getJSONObject(parameterIndex));
                        // If two specs share a parameter name, the later one replaces the earlier.
                        eventParametersMap.put(adapterColumnSpec.getParameterName(), adapterColumnSpec);
                    }
                    this.supportedEvents.put(eventName, eventParametersMap);
                }
            }
        } catch (JSONException e) {
            // The JSON and generic handlers do the same thing, so either failure leaves isValid
            // false.
            configErrors.add(e.getMessage());
            NxLogger.error(TAG, "[NxAdapterConfiguration] " + e.getMessage());
        } catch (Exception e) {
            configErrors.add(e.getMessage());
            NxLogger.error(TAG, "[NxAdapterConfiguration] " + e.getMessage());
        }
    }

    public boolean isValid() {
        return this.configErrors.isEmpty();
    }


    public String getAdapterIdentifier() {
        return adapterIdentifier;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public String getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * Returns the internal map itself, so a caller's changes alter this configuration.
     */
    public Map<String, Object> getConfigurationData() {
        return configurationData;
    }

    /**
     * Adapter -> EventProcessingTriggers -> NumberOfEventsInQueueFlushThreshold
     *
     * @return
     */
    public int getNumberOfEventsInQueueFlushThreshold() {
        // The stored trigger value must be a JSONObject for this cast to succeed.
        JSONObject eventProcessingTriggerJson = (JSONObject) this.configurationData.get(JsonKeys.ANALYTICS_EVENT_PROCESSING_TRIGGERS);
        // The default of 20 applies only when getInt throws a JSONException, for example because
        // the key is absent or the value is not numeric.
        int flushThreshold = 20;

        try {
            flushThreshold = eventProcessingTriggerJson.getInt(JsonKeys.ANALYTICS_NUMBER_OF_EVENTS_IN_QUEUE_FLUSH_THRESHOLD);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[getNumberOfEventsInQueueFlushThreshold] Error obtaining %s due to %s. Using default value %d", JsonKeys.ANALYTICS_NUMBER_OF_EVENTS_IN_QUEUE_FLUSH_THRESHOLD, e.getMessage(), flushThreshold);
        }

        return flushThreshold;
    }

    /**
     * Adapter -> EventProcessingTriggers -> TriggerEvents
     *
     * @param eventType
     * @return
     */
    public boolean isFlushTrigger(String eventType) {
        JSONObject eventProcessingTriggerJson = (JSONObject) this.configurationData.get(JsonKeys.ANALYTICS_EVENT_PROCESSING_TRIGGERS);
        JSONArray eventTriggersJson = null;

        try {
            eventTriggersJson = eventProcessingTriggerJson.getJSONArray(JsonKeys.ANALYTICS_TRIGGER_EVENTS);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[isFlushTrigger] Error obtaining %s from JSONObject.", JsonKeys.ANALYTICS_TRIGGER_EVENTS);
        }


        List triggers = NxUtils.convertJSONArrayToList(eventTriggersJson);
        // The set gives an exact, case-sensitive membership test. For triggers ["purchase_f"], the
        // event type "purchase_f" returns true and "Purchase_f" returns false.
        Set<String> triggerEvents = new HashSet<>(triggers);

        return triggerEvents.contains(eventType);
    }

    /**
     * Adapter -> MaxEventsPerBatchSend
     *
     * @return
     */
    public int getMaxEventsPerBatchSend() {
        // The stored value must be an Integer to unbox through this cast.
        return (int) this.configurationData.get(JsonKeys.ANALYTICS_MAX_EVENTS_PER_BATCH_SEND);
    }

    /**
     * Adapter -> EventProcessingTriggers -> TimeTillBatchSendingToServer
     *
     * @return
     */
    public int getTimeTillBatchSendingToServer() {
        JSONObject eventProcessingTriggerJson = (JSONObject) this.configurationData.get(JsonKeys.ANALYTICS_EVENT_PROCESSING_TRIGGERS);
        // The default is 60 and is used when the key is absent or unreadable.
        int timeTillBatchSendingSeconds = 60;

        try {
            timeTillBatchSendingSeconds = eventProcessingTriggerJson.getInt(JsonKeys.ANALYTICS_TIME_TILL_BATCH_SENDING_TO_SERVER);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[getTimeTillBatchSendingToServer] Error obtaining %s due to %s Using default value %d", JsonKeys.ANALYTICS_TIME_TILL_BATCH_SENDING_TO_SERVER, e.getMessage(), timeTillBatchSendingSeconds);
        }

        return timeTillBatchSendingSeconds;
    }

    /**
     * Adapter -> EventProcessingTriggers -> SendCoolDown
     *
     * @return
     */
    public int getSendCooldown() {
        JSONObject eventProcessingTriggerJson = (JSONObject) this.configurationData.get(JsonKeys.ANALYTICS_EVENT_PROCESSING_TRIGGERS);
        // The default is 1, following the same fallback rule as the other trigger getters.
        int sendCooldownSeconds = 1;

        try {
            sendCooldownSeconds = eventProcessingTriggerJson.getInt(JsonKeys.ANALYTICS_SEND_COOLDOWN);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[getSendCooldown] Error obtaining %s due to %s Using default value %d", JsonKeys.ANALYTICS_SEND_COOLDOWN, e.getMessage(), sendCooldownSeconds);
        }

        return sendCooldownSeconds;
    }

    /**
     * Adapter -> EventStorageLimit
     *
     * @return
     */
    public int getEventStorageLimit() {
        // As with the batch-size getter, there is no default, and the stored value must be an
        // Integer.
        return (int) this.configurationData.get(JsonKeys.ANALYTICS_EVENT_STORAGE_LIMIT);
    }
}
