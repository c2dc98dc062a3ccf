package com.lanlevel.nxsignal.event;

/**
 * A platform device id and its type ("aaid" or "custom").
 */
public class NxPlatformDeviceIdInfo {

  private final String platformDeviceId;
  private final String type;

  /**
   * Neither value is checked; NxEventManager writes both into every event as given.
   */
  public NxPlatformDeviceIdInfo(String platformDeviceId, String type) {
    this.platformDeviceId = platformDeviceId;
    this.type = type;
  }

  public String getPlatformDeviceId() {
    return platformDeviceId;
  }

  public String getType() {
    return type;
  }
}
