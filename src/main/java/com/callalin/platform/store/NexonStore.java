package com.callalin.platform.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Logger;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.concurrent.Executor;

/**
 * Class representing the billing service
 */
public class NexonStore {
    private static final String CLIENT_ID_PROPERTY = "com.callalin.platform.store.NexonStoreClientId";
    public static final String USER_TYPE = "toy";
    public static final String MARKET_TYPE = "gps";

    private static final String TAG = NexonStore.class.getName();
    private static final String TICKET_PREFIX = "ttc.ne1.";
    private static final String STAMP_DOMAIN = "stamp.mp.example";
    private static final String STAMP_SCHEME = "https";

    /**
     * Volatile so values set on one thread are seen by others without locking.
     */
    private static volatile String clientId;
    private static volatile String ticket;
    private static volatile String serverDomain = STAMP_DOMAIN;
    private static volatile String serverScheme = STAMP_SCHEME;
    private static volatile Executor executor;
    /**
     * Guarded by the class monitor in the synchronized methods, but dispose and the billing
     * callback write it without that lock.
     */
    private static Boolean initialized = false;
    private static final Object LOCK = new Object();

    private static Context applicationContext;
    private static Activity activityForDebug;

    /**
     * Class representing an error that occurred during {@link NexonStore#initialize(String, Context, NexonStore.InitializeCallback)}
     * or {@link NexonStore#initialize(Context, NexonStore.InitializeCallback)}.
     */
    public static class Error {
        public final int code;
        public final String message;
        public final String description;

        public Error(int code, String message, String description) {
            this.code = code;
            this.message = message;
            this.description = description;
        }

        @Override
        public String toString() {
            return "{code:" + code + ", message:" + message + ", description:" + description + "}";
        }
    }

    /**
     * Interface for receiving the results of {@link NexonStore#initialize(String, Context, NexonStore.InitializeCallback)}
     * and {@link NexonStore#initialize(Context, NexonStore.InitializeCallback)}.
     */
    public interface InitializeCallback {
        /**
         * The callback that will be called when your request is completed.
         * @param error {@link Error}. If {@link NexonStore#initialize(String, Context, NexonStore.InitializeCallback)}
         *                          is successful, this parameter is null. Otherwise
         *                          it refers to an object reporting the cause of the failure.
         */
        void onInitialized(Error error);
    }

    /**
     * Initialize the billing service.
     *<p>
     * @param clientId clientId issued for the game.
     * @param applicationContext global context for the connections.
     * @param callback Result of the call getting reported on this callback
     */
    public synchronized static void initialize(String clientId, Context applicationContext, final InitializeCallback callback) {
        Logger.d(TAG, "nexon-store initialize called initialized:" + initialized);
        Logger.d(TAG, "nexon-store sdk version: [" + getSdkVersion() + "]");

        // A repeat call reports success at once and does not re-run vendor setup or issue a new
        // ticket.
        if (NexonStore.initialized) {
            if(callback != null) {
                callback.onInitialized(null);
            }
            return;
        }

        // validate input.
        Validate.notNull(applicationContext, "ApplicationContext");
        // Validation happens before any state changes, so a rejected call leaves the store
        // uninitialized.
        Validate.notNullOrEmpty(clientId, "clientId");
        Validate.hasInternetPermissions(applicationContext);
        Validate.hasBillingPermission(applicationContext);

        // Keeps the application context rather than the caller's context, so an activity passed in
        // is not retained.
        NexonStore.applicationContext = applicationContext.getApplicationContext();
        setClientId(clientId);
        // Set before vendor setup finishes, so isInitialized is true while the billing connection
        // is still pending; it is reset if that setup fails.
        NexonStore.initialized = true;

        // generate new ticket.
        setTicket(TICKET_PREFIX + Utility.getUUID());

        BillingVendorManager.getInstance().initializeIAB(applicationContext, clientId, new BillingVendorManager.IABInitCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onInitialized(null);
                }
            }

            @Override
            public void onFailedToRequest(int errorCode, String message) {
                // Clearing the flag lets a later initialize call retry the whole setup.
                NexonStore.initialized = false;

                if (callback != null) {
                    // The vendor message is used both as message and description.
                    callback.onInitialized(new Error(errorCode, message, message));
                }
            }
        });
    }

    /**
     * Initialize the billing service.
     * <p>
     * This methods loads clientId from the key named {@code com.callalin.platform.store.NexonStoreClientId}
     * in {@code <meta-data>} tag in the {@code AndroidManifest.xml} file.
     *<p>
     * @param applicationContext global context for the connections.
     * @param callback Result of the call getting reported on this callback
     */
    public synchronized static void initialize(Context applicationContext, InitializeCallback callback) {
        Validate.notNull(applicationContext, "ApplicationContext");


        // Load the clientId and initialize billing service.
        String clientId = loadClientIdFromMetadata(applicationContext);
        initialize(clientId, applicationContext, callback);
    }

    /**
     * Pass the result to the NexonStore object.
     * NexonStore.handleActivityResult() must be called in the onActivityResult method of your activity class.
     *<p>
     * <pre>{@code
     * public class SampleActivity extends Activity {
     *      ...
     *      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     *          NexonStore.handleActivityResult(requestCode, resultCode, data);
     *      }
     * }
     * }</pre>
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    public static void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Billing.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clear all service.
     */
    public static void dispose() {
        // Vendor resources are released before the flag is cleared; clientId, ticket and context
        // stay set.
        BillingVendorManager.getInstance().dispose();
        NexonStore.initialized = false;
    }

    /**
     * @return whether NexonStore has been initialized.
     */
    public synchronized static boolean isInitialized() {
        return NexonStore.initialized;
    }

    /**
     * @return Whether logging is enabled or not
     */
    public static boolean isDebugEnabled() {
        return Logger.isDebugEnabled();
    }

    /**
     * @param enabled Whether logging is enabled or not
     */
    public static void setIsDebugEnabled(boolean enabled) {
        Logger.setDebugEnabled(enabled);
    }

    /**
     * @return Stamp server domain
     */
    public static String getServerDomain() {
        return serverDomain;
    }

    /**
     * The service address is 'stamp.mp.example' by default.
     * <p>
     * This method should be used when you want to change the service address.
     *
     * @param serverDomain Stamp server domain
     */
    public static void setServerDomain(String serverDomain) {
        // The warning is logged on every call, whatever the build type.
        Logger.w(TAG, "WARNING: Calling setServerDomain from non-DEBUG code.");

        NexonStore.serverDomain = serverDomain;
    }

    /**
     * @return Stamp server scheme
     */
    public static String getServerScheme() {
        return serverScheme;
    }

    /**
     * The service scheme is 'https' by default.
     * <p>
     * This method should be used when you want to change the service scheme.
     *
     * @param scheme Stamp server scheme
     */
    public static void setServerScheme(String scheme) {
        Logger.w(TAG, "WARNING: Calling setServerScheme from non-DEBUG code.");

        NexonStore.serverScheme = scheme;
    }

    /**
     * @return The {@link Context} provided in a call to initialize.
     */
    public static Context getApplicationContext() {
        // Throws when the store is not initialized instead of returning a stale or null context.
        Validate.isInitialized();
        return applicationContext;
    }

    /**
     * @return The SDK Version
     */
    public static String getSdkVersion() {
        // Also written to the log at every initialize call.
        return "1.3.1";
    }

    /**
     * Returns the clientId associated with this NexonStore object,
     * if a clientId has been provided during the initialize call.
     *
     * @return clientId clientId
     */
    public static String getClientId() {
        // Requires initialization, unlike setClientId, which can be called at any time.
        Validate.isInitialized();
        return clientId;
    }

    /**
     * Set store's clientId
     *
     * @param clientId client Id
     */
    public static void setClientId(String clientId) {
        NexonStore.clientId = clientId;
    }

    /**
     * Returns the ticket associated with this NexonStore object.
     *
     * @return ticket ticket
     */
    public static String getTicket() {
        return NexonStore.ticket;
    }

    /**
     * Set store's ticket
     *
     * @param ticket ticket
     */
    public static void setTicket(String ticket) {
        NexonStore.ticket = ticket;
    }

    /**
     * Returns the Executor object used to execute tasks.
     * If you do not set an executor, AsyncTask.THREAD_POOL_EXECUTOR is used.
     *
     * @return executor
     */
    public static Executor getExecutor() {
        // Lazily defaults to the shared AsyncTask pool; the lock keeps this default from racing
        // with setExecutor.
        synchronized (LOCK) {
            if (executor == null)
                executor = AsyncTask.THREAD_POOL_EXECUTOR;

            return executor;
        }
    }

    /**
     * Call this method to specify an Executor object to be used to execute tasks.
     *
     * @param executor  The Executor object that will be used for performing tasks.
     * @throws  IllegalArgumentException  If executor is null
     */
    public static void setExecutor(Executor executor) {
        Validate.notNull(executor, "executor");
        synchronized (LOCK) {
            NexonStore.executor = executor;
        }
    }

    /**
     * Store activity object to handle result
     *
     * @param activityForDebug Activity object
     */
    public static void setActivityForDebug(Activity activityForDebug) { NexonStore.activityForDebug = activityForDebug; }

    /**
     * Return activity object for debug
     *
     * @return Activity object
     */
    public static Activity getActivityForDebug() { return activityForDebug; }

    static String loadClientIdFromMetadata(Context context) {
        ApplicationInfo ai;
        try {
            // Retrieve the meta-data from the application.
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields null, which initialize then rejects as an empty clientId.
            return null;
        }

        if (ai != null && ai.metaData != null) {
            String clientId = null;
            Object clientIdObject = ai.metaData.get(CLIENT_ID_PROPERTY);
            // Non-string values, such as a numeric meta-data entry, are treated as missing.
            if (clientIdObject instanceof String) {
                clientId = (String)clientIdObject;
            }

            if (Utility.isNullOrEmpty(clientId)) {
                // A manifest that has meta-data but no usable client id fails loudly; one with no
                // meta-data at all returns null.
                throw new NexonStoreException("Check the '"+ CLIENT_ID_PROPERTY +"' meta-data in AndroidManifest.xml.");
            }

            return clientId;
        }

        return null;
    }
}
