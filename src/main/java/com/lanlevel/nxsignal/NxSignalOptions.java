/*
 * Mutable holder of the settings read by initialize. Every setter stores its value without checks,
 * and every getter returns it as stored.
 */
package com.lanlevel.nxsignal;

/**
 * Settings passed to NxSignal.initialize.
 */
public class NxSignalOptions {

  /** A configuration JSON string; only its app_id and partner_id are used. */
  private String config = null;
  /**
   * Null until set; there is no default id.
   */
  private String game_id = null;
  private String partner_id = null;
  /**
   * Defaults to "info". Any string is accepted, with no check that it names a known level.
   */
  private String logLevel = "info";
  /** "dev" sends to the dev server, anything else to prod. */
  private String environment = "prod";
  /**
   * Null until set.
   */
  private String service_id = null;
  /**
   * True by default.
   */
  private boolean outputLoggingToConsole = true;
  /**
   * True by default.
   */
  private boolean autoTrackLaunchEvents = true;

  public String getConfig() {
    return config;
  }

  /**
   * Stored unparsed; this class does not check that the string is valid JSON.
   */
  public void setConfig(String config) {
    this.config = config;
  }

  public String getGame_id() {
    return game_id;
  }

  public void setGame_id(String game_id) {
    this.game_id = game_id;
  }

  public String getPartner_id() {
    return partner_id;
  }

  public void setPartner_id(String partner_id) {
    this.partner_id = partner_id;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
  }

  public String getEnvironment() {
    return environment;
  }

  /**
   * Any string is stored, including null, which replaces the "prod" default.
   */
  public void setEnvironment(String environment) {
    this.environment = environment;
  }

  public String getService_id() {
    return service_id;
  }

  public void setService_id(String service_id) {
    this.service_id = service_id;
  }

  public boolean isOutputLoggingToConsole() {
    return outputLoggingToConsole;
  }

  public void setOutputLoggingToConsole(boolean outputLoggingToConsole) {
    this.outputLoggingToConsole = outputLoggingToConsole;
  }

  public boolean isAutoTrackLaunchEvents() {
    return autoTrackLaunchEvents;
  }

  public void setAutoTrackLaunchEvents(boolean autoTrackLaunchEvents) {
    this.autoTrackLaunchEvents = autoTrackLaunchEvents;
  }
}
