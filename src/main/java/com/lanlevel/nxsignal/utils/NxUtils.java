/*
 * Static helpers used across the SDK: reading the manifest meta-data, null-or-empty checks,
 * turning a JSON array into a list, testing whether a player activity class is on the classpath,
 * and giving the SDK version and UUID that each event carries.
 */
package com.lanlevel.nxsignal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanlevel.nxsignal.config.JsonKeys;
import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class NxUtils {

  private static final String TAG = "NxUtils";

  /**
   * Gives the application's manifest meta-data, or an empty bundle when it has none.
   */
  public static Bundle getMetadata(Context context) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      // metaData is null when the manifest declares none, so the empty bundle below lets callers
      // read keys without a null check.
      if (metaData != null) {
        return metaData;
      }
    } catch (PackageManager.NameNotFoundException e) {
      NxLogger.error(TAG, "[getMetadata] %s", e.getMessage());
    }
    return new Bundle();
  }

  public static boolean isNullOrEmptyString(String string) {
    return string == null || string.isEmpty();
  }

  /**
   * A game published without a partner is its own partner.
   */
  public static String createPartnerIdForAppId(String appId) {
    return appId;
  }

  /**
   * A null array gives an empty list.
   */
  public static List<Object> convertJSONArrayToList(JSONArray array) {
    List<Object> list = new ArrayList<Object>();
    // The null check sits in the loop condition, so a null array ends the loop before its first
    // pass.
    for (int i = 0; array != null && i < array.length(); i++) {
      // opt keeps each element as org.json holds it, so nested objects and arrays stay JSONObject
      // and JSONArray.
      list.add(array.opt(i));
    }
    return list;
  }

  public static boolean isUnity() {
    try {
      Class.forName("com.unity3d.player.UnityPlayerActivity");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static String getSdkVersion() {
    return JsonKeys.SDK_VERSION;
  }

  public static String generateUUID() {
    return UUID.randomUUID().toString();
  }
}
