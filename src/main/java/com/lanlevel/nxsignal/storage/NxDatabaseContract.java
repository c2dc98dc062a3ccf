package com.lanlevel.nxsignal.storage;

import android.provider.BaseColumns;

/**
 * <p>Defines event table structure for local db<br>
 * </p>
 */
public final class NxDatabaseContract {

    /**
     * This class is final and not meant to be instantiated so its constructor
     * is private.
     */
    private NxDatabaseContract() {
    }


    /**
     * Event table.
     */
    public static class NxDatabaseEvent
            implements BaseColumns {

        /**
         * Table name.
         */
        public static final String TABLE_NAME = "event";
        /**
         * Id of event
         */
        public static final String COLUMN_NAME_EVENT_ID = "event_id";
        /**
         * Body of event
         */
        public static final String COLUMN_NAME_EVENT_BODY = "event_body";
        /**
         * Event type of event
         */
        public static final String COLUMN_NAME_EVENT_TYPE = "event_type";
        /**
         * Priority of event
         */
        public static final String COLUMN_NAME_PRIORITY = "priority";
        /**
         * when inserted record
         */
        public static final String COLUMN_NAME_INSERTED_TIMESTAMP = "inserted_timestamp";
    }
}
