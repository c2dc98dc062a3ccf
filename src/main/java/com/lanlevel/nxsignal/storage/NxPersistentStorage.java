package com.lanlevel.nxsignal.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value strings kept in the app's shared preferences, so they survive a restart.
 */
public class NxPersistentStorage {

  private static final String PREFERENCES_NAME = "NxPersistentStorage";

  private static NxPersistentStorage sharedInstance = null;

  private SharedPreferences preferences;

  public static synchronized NxPersistentStorage getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxPersistentStorage();
    }
    return sharedInstance;
  }

  /**
   * Must run before any other method; until then preferences is null.
   */
  public void setup(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public boolean has(String key) {
    return preferences.contains(key);
  }

  /**
   * @return the stored value, or null when there is none
   */
  public String getString(String key) {
    return preferences.getString(key, null);
  }

  public void putString(String key, String value) {
    // commit() writes to disk before it returns, so a call here blocks the calling thread for the
    // write.
    preferences.edit().putString(key, value).commit();
  }
}
