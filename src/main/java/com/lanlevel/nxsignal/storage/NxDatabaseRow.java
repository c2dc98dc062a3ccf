/*
 * Holds one stored event, unchanged after construction: its row id, its JSON body, its type and
 * its priority, which are the fields of NxEvent plus the id.
 */
package com.lanlevel.nxsignal.storage;

/**
 * One row of the event table; the insertion time is not kept.
 */
public class NxDatabaseRow {

  private final long eventId;
  private final String eventBody;
  private final String eventType;
  private final int priority;

  public NxDatabaseRow(long eventId, String eventBody, String eventType, int priority, String insertedTimestamp) {
    this.eventId = eventId;
    this.eventBody = eventBody;
    this.eventType = eventType;
    this.priority = priority;
  }

  public long getEventId() {
    return eventId;
  }

  public String getEventBody() {
    return eventBody;
  }

  public String getEventType() {
    return eventType;
  }

  public int getPriority() {
    return priority;
  }
}
