/*
 * Central list of the string keys and fixed values used to read the analytics, adapter and event
 * configuration JSON and to name event fields and parameters. Every member is a public static
 * final String, so javac inlines each value into the classes that use it, and those classes must
 * be recompiled after a value changes. Some distinct constants share one string, such as
 * PARAMETERS and ADAPTER_PARAMETERS. Lookups through org.json are exact and case-sensitive, so a
 * value here must match the configuration text character for character.
 */
package com.lanlevel.nxsignal.config;

/**
 * Holds only static constants and is never meant to carry state, so callers refer to members
 * through the class name.
 */
public class JsonKeys {

    /* NXSIGNAL SDK version */
    public static final String SDK_VERSION = "2.8.4";

    /* Root Data Keys */
    public static final String ANALYTICS_CONFIGURATION = "analytics_configuration";
    /**
     * These root sections sit beside the analytics configuration object at the top level of the
     * configuration document.
     */
    public static final String ADAPTERS = "adapters";
    public static final String EVENTS = "events";

    /* Analytics Configuration Data Keys */
    public static final String ANALYTICS_CONFIG_VERSION = "config_version";
    /**
     * The analytics keys below name fields of the analytics configuration object, but the location
     * of a key depends on the reader.
     */
    public static final String ANALYTICS_APP_ID = "app_id";
    public static final String ANALYTICS_PARTNER_ID = "partner_id";
    public static final String ANALYTICS_SDK_ACTIVATED = "sdk_activated";
    /**
     * The adapter configuration reads this key inside the event_processing_triggers object rather
     * than at the top of its data, and falls back to 1 when the key is absent.
     */
    public static final String ANALYTICS_SEND_COOLDOWN = "send_cooldown";
    public static final String ANALYTICS_API_SERVER_URL = "api_server_url";
    public static final String ANALYTICS_CONFIG_SERVER_URL = "config_server_url";
    public static final String ANALYTICS_SDK_ENVIRONMENT = "sdk_environment";
    public static final String ANALYTICS_PREFERRED_DATA_FORMAT = "preferred_data_format";
    public static final String ANALYTICS_MAX_ACCEPTABLE_QUEUE_SIZE = "max_acceptable_queue_size";
    public static final String ANALYTICS_HIGH_PRIORITY_EVENTS_DROPPABLE = "high_priority_events_droppable";
    public static final String ANALYTICS_HIGH_PRIORITY_THRESHOLD = "high_priority_threshold";
    /**
     * The adapter configuration reads this key from the top level of its flattened data map and
     * casts the value straight to int.
     */
    public static final String ANALYTICS_EVENT_STORAGE_LIMIT = "event_storage_limit";
    public static final String ANALYTICS_EVENT_STORAGE_LIMIT_TYPE = "event_storage_limit_type";
    public static final String ANALYTICS_MAX_EVENTS_DROPPABLE = "max_events_droppable";
    public static final String ANALYTICS_BATCH_COMPRESSION_LEVEL = "batch_compression_level";
    public static final String ANALYTICS_TRIGGER_EVENTS = "trigger_events";
    /**
     * This key is also read from the top level of the adapter data, with no default.
     */
    public static final String ANALYTICS_MAX_EVENTS_PER_BATCH_SEND = "max_events_per_batch_send";
    /**
     * This key is nested under event_processing_triggers, and the adapter getter falls back to 20
     * when it is missing.
     */
    public static final String ANALYTICS_NUMBER_OF_EVENTS_IN_QUEUE_FLUSH_THRESHOLD = "number_of_events_in_queue_flush_threshold";
    /**
     * This key is nested under event_processing_triggers too, with a fallback of 60 when it is
     * missing.
     */
    public static final String ANALYTICS_TIME_TILL_BATCH_SENDING_TO_SERVER = "time_till_batch_sending_to_server";
    public static final String ANALYTICS_BATCH_COMPRESSION_ENABLED = "batch_compression_enabled";
    public static final String ANALYTICS_ERROR_EVENT_CHANNEL_ENABLED = "error_event_channel_enabled";

    /**
     * The adapter data stores this object as-is, and it is expected to hold trigger_events, the
     * flush threshold, the batch timer and send_cooldown.
     */
    public static final String ANALYTICS_EVENT_PROCESSING_TRIGGERS = "event_processing_triggers";
    /**
     * The value "parameters" is the same as ADAPTER_PARAMETERS, but changing one constant leaves
     * the other unchanged.
     */
    public static final String PARAMETERS = "parameters";
    public static final String PARAMETERS_FOR_ALL_EVENTS = "parameters_for_all_events";

    /* Event Common Parameter Column Names Used For Header Information */
    public static final String SPECIAL_PARAMETER_ENV = "env";
    public static final String COMMON_PARAMETER_SESSION_ID = "session_id";
    public static final String COMMON_PARAMETER_DEVELOPER_PLAYER_ID = "developer_player_id";
    public static final String COMMON_PARAMETER_PLATFORM_DEVICE_ID = "platform_device_id";
    public static final String COMMON_PARAMETER_PLATFORM_DEVICE_ID_TYPE = "platform_device_id_type";
    /**
     * The wire value is "app_ts", not the constant name, so search the configuration for the
     * value.
     */
    public static final String COMMON_PARAMETER_APPLICATION_TIMESTAMP = "app_ts";

    // Common event parameters
    public static final String COMMON_PARAMETER_EVENT_ID = "event_id";
    /**
     * These keys name common event parameters. Only their string values matter to the JSON, so
     * renaming a constant is harmless but changing a value is not.
     */
    public static final String COMMON_PARAMETER_NPSN = "npsn";
    public static final String COMMON_PARAMETER_TOY_SERVICE_ID = "toy_service_id";
    public static final String COMMON_PARAMETER_BATCH_OFFLINE = "batch_offline";
    public static final String COMMON_PARAMETER_APP_VERSION = "app_version";
    public static final String COMMON_PARAMETER_APP_BUILD_VERSION = "app_build_version";
    public static final String COMMON_PARAMETER_SDK_VERSION = "sdk_version";
    public static final String COMMON_PARAMETER_SDK_VERSION_CONFIG = "sdk_version_config";
    public static final String COMMON_PARAMETER_DEVELOPER_DEVICE_ID = "developer_device_id";
    public static final String COMMON_PARAMETER_NEXON_DEVICE_ID = "nexon_device_id";
    public static final String COMMON_PARAMETER_SIGNATURE = "signature";
    public static final String COMMON_PARAMETER_OS_NAME = "os_name";
    public static final String COMMON_PARAMETER_DEVICE_MAKE = "device_make";
    public static final String COMMON_PARAMETER_DEVICE_MODEL = "device_model";
    public static final String COMMON_PARAMETER_DEVICE_NAME = "device_name";
    public static final String COMMON_PARAMETER_APP_LOCALE = "app_locale";
    public static final String COMMON_PARAMETER_APP_TYPE = "app_type";
    public static final String COMMON_PARAMETER_LAST_EVENT_SENT_TIMESTAMP = "last_event_sent_timestamp";
    public static final String COMMON_PARAMETER_DEVICE_TYPE = "device_type";
    public static final String COMMON_PARAMETER_OS_PLATFORM = "os_platform";
    public static final String COMMON_PARAMETER_EVENT_TYPE = "event_type";

    /* Parameter keys in event configuration*/
    public static final String PARAMETER_COLUMN_NAME = "column_name";
    /**
     * PARAMETER_REQUIRED, PARAMETER_DATA_TYPE, PARAMETER_RESTRICTIONS and PARAMETER_VALID_VALUES
     * share their strings with the matching ADAPTER_PARAMETER_* constants further down.
     */
    public static final String PARAMETER_REQUIRED = "required";
    public static final String PARAMETER_DATA_TYPE = "data_type";
    public static final String PARAMETER_RESTRICTIONS = "restrictions";
    public static final String PARAMETER_VALUE_SOURCE = "value_source";
    public static final String PARAMETER_VALID_VALUES = "valid_values";
    public static final String PARAMETER_LENGTH = "length";
    public static final String PARAMETER_RANGE = "range";
    /**
     * The two exclusive flags pair with PARAMETER_RANGE and hold separate keys for each end of the
     * range.
     */
    public static final String PARAMETER_RANGE_MIN_EXCLUSIVE = "range_min_exclusive";
    public static final String PARAMETER_RANGE_MAX_EXCLUSIVE = "range_max_exclusive";
    public static final String PARAMETER_REGEX_PATTERN = "pattern";
    public static final String PARAMETER_SHORTNAME = "shortname";
    public static final String PARAMETER_TRANSPORT_TYPE = "transport_type";

    /**
     * The adapter constructor reads this key with getString, so a missing value aborts parsing and
     * marks that adapter invalid.
     */
    public static final String LOGGING_LEVEL = "logging_level";
    public static final String LOGGING_MAX_LOG_SIZE = "max_log_size";
    public static final String LOGGING_REMOTE_LOGGING = "remote_logging";

    /* Event names*/
    public static final String EVENT_NAME_LAUNCH = "launch_f";
    public static final String EVENT_NAME_SDK_LOGIN = "sdk_login_f";
    public static final String EVENT_NAME_FUNNEL = "funnel_f";
    public static final String EVENT_NAME_ECON = "econ_f";
    /**
     * The wire name "purchase_f" differs from the constant name REVENUE.
     */
    public static final String EVENT_NAME_REVENUE = "purchase_f";
    public static final String EVENT_NAME_ECON_SOURCE = "econ_source_f";
    public static final String EVENT_NAME_ECON_SINK = "econ_sink_f";
    /**
     * This is a field key inside funnel events, not an event name. The two values below carry an
     * "nx_" prefix instead.
     */
    public static final String EVENT_FUNNEL_STEP = "funnel_step";
    public static final String EVENT_FUNNEL_FTUE_START = "nx_ftue_start";
    public static final String EVENT_FUNNEL_FTUE_END = "nx_ftue_end";
    /* Event Field keys */
    // Launch event keys
    public static final String EVENT_LAUNCH_TYPE = "launch_type";
    // Financial event keys
    public static final String EVENT_REVENUE_RECEIPT_ID = "receipt_id";
    /**
     * The financial field keys are plain snake_case and have no event-name suffix.
     */
    public static final String EVENT_REVENUE_NUMERIC_PRICE = "numeric_price";
    public static final String EVENT_REVENUE_PRICE_LOCALE = "price_locale";
    public static final String EVENT_REVENUE_PRICE = "price";
    public static final String EVENT_REVENUE_PAYMENT_TYPE = "payment_type";
    public static final String EVENT_REVENUE_DISPLAYED_PRICE = "displayed_price";
    public static final String EVENT_REVENUE_STORE_ID = "store_id";
    public static final String EVENT_REVENUE_IAP_SKU = "iap_sku";
    // Economy event keys
    public static final String EVENT_ECON_VIRTUAL_CURRENCY_TYPE = "virtual_currency_type";
    public static final String EVENT_ECON_TYPE = "econ_type";
    /**
     * The value "source" is a field key and is distinct from EVENT_NAME_ECON_SOURCE, whose value
     * is "econ_source_f".
     */
    public static final String EVENT_ECON_SOURCE = "source";
    public static final String EVENT_ECON_TARGET = "target";
    public static final String EVENT_ECON_ACTION = "action";
    public static final String EVENT_ECON_VIRTUAL_CURRENCY_AMOUNT = "virtual_currency_amount";
    public static final String EVENT_ECON_VIRTUAL_CURRENCY_BALANCE = "virtual_currency_balance";

    /**
     * These two values carry the "nx_" prefix rather than the "_f" event suffix.
     */
    public static final String EVENT_REVENUE_SKU_DETAILS = "nx_revenue_sku_details";
    public static final String EVENT_REVENUE_RECEIPT = "nx_revenue_receipt";

    /**
     * This is the per-event priority field key.
     */
    public static final String EVENT_PRIORITY = "priority";

    /* Adapter keys */
    public static final String ADAPTER_IDENTIFIER = "adapter_identifier";
    /**
     * The adapter constructor reads this key with getBoolean, so it is required and must be a
     * boolean.
     */
    public static final String ADAPTER_ENABLED = "enabled";
    public static final String ADAPTER_DATA = "data";
    /**
     * Inside the data object, the ios_data entry is skipped and the android_data entry is
     * flattened into the adapter data map. Both names are matched ignoring case.
     */
    public static final String ADAPTER_IOS_DATA = "ios_data";
    public static final String ADAPTER_ANDROID_DATA = "android_data";
    /**
     * This key holds an object that maps each event name to an object carrying a parameters array.
     */
    public static final String ADAPTER_EVENTS_SUPPORTED = "events_supported";
    public static final String ADAPTER_PARAMETERS = "parameters";
    /**
     * The parameter name is used as the map key for each event's column specs.
     */
    public static final String ADAPTER_PARAMETER_NAME = "parameter_name";
    public static final String ADAPTER_PARAMETER_DATA_TYPE = "data_type";
    public static final String ADAPTER_PARAMETER_VALUE_SOURCE = "parameter_value_source";
    public static final String ADAPTER_PARAMETER_RESTRICTIONS = "restrictions";
    public static final String ADAPTER_PARAMETER_RESTRICTION_VALID_VALUES = "valid_values";
    public static final String ADAPTER_PARAMETER_REQUIRED = "required";
    public static final String ADAPTER_PARAMETER_OVERWRITE_PARAMETER_VALUE = "overwrite_parameter_value";
    /**
     * Besides being stored as data, this value is passed to Class.forName, and a missing class
     * only logs a warning.
     */
    public static final String ADAPTER_DATA_ANDROID_PACKAGE = "android_package";

    /**
     * These values use camel-case with an Nx prefix. The adapter data map is keyed
     * case-sensitively, so these values must match the configuration exactly.
     */
    public static final String ADAPTER_ADJUST_ENABLED = "NxAdjustEnabled";
    public static final String ADAPTER_ADJUST_SANDBOX = "NxAdjustSandbox";
    public static final String ADAPTER_ADJUST_KEY = "NxAdjustKey";
    /**
     * Each token-name value is NxAdjustEventToken_ followed by a suffix such as first_purchase,
     * bridging or econ_sink.
     */
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_FIRST_PURCHASE = "NxAdjustEventToken_first_purchase";
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_BRIDGING = "NxAdjustEventToken_bridging";
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_TUTORIAL_START = "NxAdjustEventToken_tutorial_start";
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_TUTORIAL_COMPLETE = "NxAdjustEventToken_tutorial_complete";
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_ECON_SINK = "NxAdjustEventToken_econ_sink";
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_ECON_SOURCE = "NxAdjustEventToken_econ_source";
    public static final String ADAPTER_ADJUST_EVENT_TOKEN_NAME_CUSTOM_REVENUE = "NxAdjustEventToken_custom_revenue";
}
