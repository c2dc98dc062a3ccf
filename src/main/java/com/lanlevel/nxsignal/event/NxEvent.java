package com.lanlevel.nxsignal.event;

/**
 * An event ready for the adapters: its type, its JSON body and its priority (lower is sent first).
 */
public class NxEvent {

  private final String eventType;
  private final String eventBody;
  private final int priority;

  /**
   * No value is checked; a null type or body is kept as given.
   */
  public NxEvent(String eventType, String eventBody, int priority) {
    this.eventType = eventType;
    this.eventBody = eventBody;
    this.priority = priority;
  }

  public String getEventType() {
    return eventType;
  }

  public String getEventBody() {
    return eventBody;
  }

  public int getPriority() {
    return priority;
  }
}
