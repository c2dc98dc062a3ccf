package com.lanlevel.nxsignal.storage;

import android.content.Context;

import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for database of NxSignal SDK. {@link NxDatabase} is a singleton object.
 */
public class NxDatabase {
    private static final String TAG = "NxDatabase";

    /**
     * Stays null until the first getInstance() call. Every data method below also needs
     * setup(Context) to have run, or it logs an error and returns its failure value.
     */
    private static NxDatabase sharedInstance = null;

    /**
     * Singleton instance of NxDatabase to access methods
     */
    public static synchronized NxDatabase getInstance() {
        if ( sharedInstance == null ) {
            sharedInstance = new NxDatabase();
        }
        return sharedInstance;
    }

    /**
     * Raw SQLiteOpenHelper instance
     */
    private NxDatabaseHelper databaseHelper = null;
    /**
     * The helper is not created here because it needs a Context; setup(Context) supplies it.
     */
    private NxDatabase() {
        databaseHelper = null;
    }

    /**
     * @return name of database
     */
    public static String getDatabaseName() {
        return NxDatabaseHelper.DATABASE_NAME;
    }

    /**
     * @return current database version
     */
    public static int getDatabaseVersion() {
        return NxDatabaseHelper.DATABASE_VERSION;
    }

    /**
     * @return is database is ready to interaction
     */
    public boolean isSetup() {
        return ( databaseHelper != null );
    }

    /**
     * Creates the database helper if it does not exist yet.
     * @param context
     */
    public synchronized void setup(Context context) {
        // Only the first call creates the helper; later calls keep it even when they pass a
        // different Context.
        if ( databaseHelper == null ) {
            databaseHelper = new NxDatabaseHelper(context);
        }
    }

    /**
     * @param event
     * @return true if inserting event is successful
     */
    public boolean insertEvent(NxEvent event) {
        // Takes the body, type and priority from the event; nothing else on the event is stored.
        return insertEvent(event.getEventBody(), event.getEventType(), event.getPriority());
    }
    /**
     * @param event_body
     * @param event_type
     * @param priority
     * @return true if inserting event is successful
     */
    public synchronized boolean insertEvent(String event_body, String event_type, int priority) {
        if ( isSetup() ) {
            return databaseHelper.insertEvent(event_body, event_type, priority);
        } else {
            NxLogger.error(TAG, "[insertEvent] Database is not initialized yet.");
            return false;
        }
    }

    /**
     * @return count of event on database, -1 on error case.
     */
    public synchronized int countEvents() {
        if ( isSetup() ) {
            return databaseHelper.countEvents();
        } else {
            NxLogger.error(TAG, "[countEvents] Database is not initialized yet.");
            // -1 tells "not set up" apart from an empty table, which gives 0.
            return -1;
        }
    }

    /**
     * Selects events from database.
     * @param limit limitation count of rows to select
     * @return ArrayList of events. will be null on error case
     */
    public ArrayList<NxDatabaseRow> selectEvents(int limit) {
        // A null type selects rows of every event type.
        return selectEvents(null, limit);
    }

    /**
     * Selects events from database.
     * @param limit limitation count of rows to select
     * @return ArrayList of events. will be null on error case
     */
    public synchronized ArrayList<NxDatabaseRow> selectEvents(String event_type, int limit) {
        if ( isSetup() ) {
            return databaseHelper.selectEvents(event_type, limit);
        } else {
            NxLogger.error(TAG, "[selectEvents] Database is not initialized yet.");
            // Null means "not set up". A set-up database always returns a list, which may be
            // empty.
            return null;
        }
    }

    /**
     * Delete specific events from table.
     * @param eventIdList a list of event ids
     * @return true if deleting events is successful
     */
    public synchronized boolean deleteEvents(List<Long> eventIdList) {
        if ( isSetup() ) {
            return databaseHelper.deleteEvents(eventIdList);
        } else {
            NxLogger.error(TAG, "[deleteEvents] Database is not initialized yet.");
            return false;
        }
    }

    public synchronized boolean deleteEvents(int limit) {
        if ( isSetup() ) {
            return databaseHelper.deleteEvents(limit);
        } else {
            NxLogger.error(TAG, "[deleteEvents] Database is not initialized yet.");
            return false;
        }
    }

    /**
     * Delete all events from table.
     * @return true if database is initialized
     */
    public synchronized boolean deleteAllEvents() {
        if ( isSetup() ) {
            databaseHelper.deleteAllEvents();
            // The helper reports no row count, so true only means the call was made.
            return true;
        } else {
            NxLogger.error(TAG, "[deleteAllEvents] Database is not initialized yet.");
            return false;
        }
    }

    /**
     * Clear all events in table.
     * @return true if database is initialized
     */
    public synchronized boolean clearDatabase() {
        if ( isSetup() ) {
            databaseHelper.clearDatabase();
            return true;
        } else {
            NxLogger.error(TAG, "[clearDatabase] Database is not initialized yet.");
            return false;
        }
    }

    /**
     * Deletes database.
     * @return boolean value of delete result
     */
    public synchronized boolean deleteDatabase() {
        if ( isSetup() ) {
            // The helper is closed before its file is removed. Clearing the reference afterwards
            // makes isSetup() false, so setup(Context) must run again before any other call here
            // succeeds; the data methods share this lock, so none runs on a closed helper.
            databaseHelper.close();
            databaseHelper.deleteDatabase();
            databaseHelper = null;

            return true;
        }
        else {
            NxLogger.error(TAG, "[deleteDatabase] Database is not initialized yet.");
            return false;
        }
    }
}
