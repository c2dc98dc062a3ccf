package com.lanlevel.nxsignal.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.event.NxEvent;

/*
 * NxAdapter
 * 
 * Defines the protocol that each source SDK's adapter must implement.
 *
 */
public abstract class NxAdapter extends BroadcastReceiver {

  protected static final String TAG = "NxAdapter";
  
  /**
   * Subclasses set this; the manager checks isRunning, not this field, before forwarding.
   */
  protected boolean started = false;
  
  private Activity activity;
  
  /** A name for the adapter used in diagnostic messages */
  private String  adapterIdentifier = "";
  
  /**
   * The manager forwards events and install broadcasts only to adapters that return true.
   */
  public abstract boolean isRunning();
  
  public void setup(Activity activity) {
    this.activity = activity;
  }

  /**
   * (abstract) start() - informs the adapter that it should queue and start sending events to its corresponding partner
   */
  public abstract void start();

  /**
   * (abstract) sendEvent() - Send an event to the partner
   * 
   * @param   event   NxEvent   the event to send
   */
  public abstract void sendEvent(NxEvent event);

  /**
   * String getAdapterIdentifier() - Returns the name of the adapter for diagnostic messages
   * 
   * @return      String    the adapter name
   */
  public String getAdapterIdentifier() {
    return this.adapterIdentifier;
  }
  
  protected Activity getActivity() {
    return this.activity;
  }

  protected void setAdapterIdentifier(String adapterIdentifier) {
    this.adapterIdentifier = adapterIdentifier;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
