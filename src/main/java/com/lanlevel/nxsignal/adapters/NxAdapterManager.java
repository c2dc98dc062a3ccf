package com.lanlevel.nxsignal.adapters;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.config.NxAdapterConfiguration;
import com.lanlevel.nxsignal.config.NxConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * NxAdapterManager
 * 
 * Single point of contact to all "partner packages" - a consolidated way of interacting with
 * the many partner SDKs.
 *
 */
public class NxAdapterManager {

  private static final String TAG = "NxAdapterManager";
  
  private static NxAdapterManager sharedInstance = null;
  
  /** The context passed to onReceive registered to a broadcast receiver */
  private static Context installContext = null;
  
  /** An install intent passed to onReceive when registered to a broadcast receiver */ 
  private static Intent installIntent = null;
  
  /** Stores all created adapters */
  private Map<String, NxAdapter> adapterMap;
  
  /** A Boolean value of YES indicates that enabled adapters have been started.
   * This usually means that a valid NxConfiguration object has been assigned to
   * NxConfigurationManager. */
  private boolean adaptersHaveStarted;
  
  /** Locking object for the adaptersHaveStarted Boolean value */
  private Object adaptersHaveStartedLock;
  
  private NxAdapterManager() {
    this.adaptersHaveStartedLock = new Object();
    this.adaptersHaveStarted = false;
    adapterMap = new HashMap<String, NxAdapter>();
  }
  
  /**
   * Receives an install broadcast. The context and intent are stored, and if the adapters
   * have already been started, the broadcast is forwarded right away to every running adapter.
   * @param   context   Context       delegated on receiver
   * @param   intent    Intent        delegated on receiver
   */
  public static void onReceive(Context context, Intent intent) {
    
    // Save the broadcast install intent, because it is possible that the
    // onReceive method was called before the adapters were
    // created and started. Once the adapters start, the stored install intent
    // is passed to them. See sendInstallBroadcastToAdapters.
    installContext = context;
    // Only the latest broadcast is kept; a later one replaces an earlier one before the adapters
    // start.
    installIntent = intent;
    
    // If the adapters have already been started, force the install broadcast to be sent
    // to adapters now.
    // If the adapters have not started yet, startAdapters delivers the stored broadcast later.
    if (getInstance().getAdaptersHaveStarted()) {
      getInstance().sendInstallBroadcastToAdapters();
    }
  }
  
  /*
   * sendInstallBroadcastToAdapters() passes a stored broadcast install, if any, to each running adapter.
   */
  private void sendInstallBroadcastToAdapters() {
    
    // A broadcast is sent again on every call while it is stored, so running adapters may get the
    // same one more than once.
    if(NxAdapterManager.installContext!=null && NxAdapterManager.installIntent!=null) {
      
      NxLogger.verbose(TAG, "[sendInstallBroadcastToAdapters] A broadcast install was received before SDK was started. Sending the install broadcast to all adapters.");
      
      NxAdapter nextAdapter;
      // The adapter map is a plain HashMap, so its iteration order is not the order the adapters
      // were added.
      Set<String> adapterKeys = adapterMap.keySet();
      
      for (String key: adapterKeys) {
        nextAdapter = this.adapterMap.get(key);
        
        // Only running adapters receive the broadcast.
        if (nextAdapter != null && nextAdapter.isRunning()) {
          nextAdapter.onReceive(NxAdapterManager.installContext, NxAdapterManager.installIntent);
        }
      }
    }
  }

  /*
   * Gets the instance of the AdapterManager or initializes and assigns the instance as needed.
   */
  public static synchronized NxAdapterManager getInstance() {
    if (null == sharedInstance) {
      sharedInstance = new NxAdapterManager();
    }
    return sharedInstance;
  }
  
  /**
   * Forwards a given event to each running adapter.
   * 
   * @param   event   NxEvent         the event to forward.
   */
  public void sendEvent(NxEvent event) {
    
    NxLogger.verbose(TAG, "[sendEvent] (adapterArray.count=%d)", this.adapterMap.size());
    
    NxAdapter nextAdapter;
    Set<String> adapterKeys = adapterMap.keySet();
    
    // Enumerate over the registered adapters.
    for (String key: adapterKeys) {
      nextAdapter = this.adapterMap.get(key);
      
      // Adapters that are registered but not enabled or not started are skipped without a log
      // message.
      if (nextAdapter != null && nextAdapter.isRunning()) {
        NxLogger.info(TAG, "Event %s forwarded to adapter: %s", event.getEventType(), nextAdapter.getAdapterIdentifier());
        nextAdapter.sendEvent(event);
      }
    }
  }

  /**
   * Adds an adapter to the dictionary of adapters, keyed by its name
   * (which is provided by the adapter itself on request by adapterIdentifier).
   * 
   * @param   adapter       NxAdapter*           an adapter for the eventType collection partner
   */
  public void addAdapter(NxAdapter adapter) {
    
    NxLogger.info(TAG, "[addAdapter] Adapter added: %s", adapter.getAdapterIdentifier());
    
    // The identifier is the key; adding a second adapter with the same identifier replaces the
    // first.
    NxAdapter oldAdapter = this.adapterMap.put(adapter.getAdapterIdentifier(), adapter);
    if (oldAdapter != null) {
      
      NxLogger.warn(TAG, "[addAdapter] Overwrote existing adapter: %s", adapter.getAdapterIdentifier());
    }
  }
  
  /**
   *  Accessor for the map of adapters.
   *  
   *  @param  adapterName   the identifier of the adapter
   *  @return the adapter registered under the given name, or null
   */
  public NxAdapter getAdapter(String adapterName) {
    return this.adapterMap.get(adapterName);
  }

  /**
   * Finds the registered adapters that are enabled in the configuration and starts them.
   * 
   * If no configuration has been set, this method
   * does nothing, and delivers error messages to the NxLogger.
   */
  public void startAdapters() {
    
    // With no configuration, the started flag stays false, so install broadcasts are kept until a
    // later call succeeds.
    NxConfiguration config = NxConfigurationManager.getInstance().getConfiguration();
    
    // Delegation cannot be done if no config was specified.
    if (config == null) {
      
      NxLogger.error(TAG, "[%s] No configuration given.", "startAdapters");
    } else {
      
      NxAdapter currentAdapter;
      NxAdapterConfiguration adapterConfig;
      
      // Configuration is OK. Get the map of adapter configurations.
      Map<String, NxAdapterConfiguration> adapterConfigurations = config.getAdapterConfigurations();
      
      // Adapters need configurations.
      if (adapterConfigurations == null) {
        
        NxLogger.error(TAG, "[%s] No adapter configurations found.", "startAdapters");
        // Returns before setting the started flag, just like the missing-configuration case.
        return;
      }
      
      // Enumerate the adapter configurations; each one holds the enabled setting
      // that decides whether the matching adapter is started.
      NxLogger.verbose(TAG, "[%s] (adapter count:%d)", "startAdapters", adapterMap.size());
      // Only adapters named in the configuration can start; registered adapters it does not name
      // are never started.
      for (String adapterIdentifier : adapterConfigurations.keySet()) {
        
        // Look up the registered adapter and its configuration.
        currentAdapter =  this.adapterMap.get(adapterIdentifier);
        adapterConfig = adapterConfigurations.get(adapterIdentifier);
        
        if (currentAdapter == null) {
          
          NxLogger.warn(TAG, "[%s] Adapter %s never registered with NxAdapterManager.", "startAdapters", adapterIdentifier);
        }
        
        if (adapterConfig == null) {
          
          NxLogger.warn(TAG, "[%s] Adapter %s does not have an adapter configuration.", "startAdapters", adapterIdentifier);
        }
        
        // If they are both found, and they are specified as enabled in the configuration,
        // ask the adapter to start.
        if (currentAdapter != null && adapterConfig != null && adapterConfig.isEnabled()) {
          
          currentAdapter.start();
        } else if (currentAdapter != null && adapterConfig != null) {
          
          NxLogger.info(TAG, "[%s] Adapter %s is not enabled. Skipping...", "startAdapters", adapterIdentifier);
        }
      }
      // Mark the adapters as started.
      setAdaptersHaveStarted(true);
      
      // If a broadcast install was already received before adapters started, send it to
      // adapters now.
      sendInstallBroadcastToAdapters();
    }
  }
  
  /**
   * Accessor for the flag that indicates the adapters have been instructed to start by this class.
   * 
   * @return  boolean   true if startAdapters has run with a configuration.
   */
  private boolean getAdaptersHaveStarted() {
    
    // The lock makes a flag set on one thread visible to onReceive calls on other threads.
    synchronized(this.adaptersHaveStartedLock) {
      
      return this.adaptersHaveStarted;
    }
  }
  
  private void setAdaptersHaveStarted(boolean neoValue) {
    
    synchronized(this.adaptersHaveStartedLock) {
      
      this.adaptersHaveStarted = neoValue;
    }
  }

}
