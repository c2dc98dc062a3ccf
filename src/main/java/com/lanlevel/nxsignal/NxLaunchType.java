package com.lanlevel.nxsignal;

/**
 * The launch_type of a launch_f event.
 */
public enum NxLaunchType {
  APP_OPEN,
  RESUME,
  LOGIN
}
