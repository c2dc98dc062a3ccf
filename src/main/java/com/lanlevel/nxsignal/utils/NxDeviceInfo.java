/*
 * Reports the device's maker, model and Android release from android.os.Build through one shared
 * instance; the OS name puts "Android " before the release, giving "Android 13" for release 13.
 */
package com.lanlevel.nxsignal.utils;

import android.os.Build;

public class NxDeviceInfo {

  private static NxDeviceInfo sharedInstance = null;

  public static synchronized NxDeviceInfo getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxDeviceInfo();
    }
    return sharedInstance;
  }

  public String getDeviceMake() {
    return Build.MANUFACTURER;
  }

  public String getDeviceModel() {
    return Build.MODEL;
  }

  public String getOSPlatform() {
    return "android";
  }

  public String getOSName() {
    return "Android " + Build.VERSION.RELEASE;
  }
}
