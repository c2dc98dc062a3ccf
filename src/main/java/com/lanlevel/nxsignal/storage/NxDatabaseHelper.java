/*
 * Stores SDK events in one SQLite table through SQLiteOpenHelper, which creates the schema on
 * first open and, on any version change, drops the table and creates it again. Callers insert,
 * count, select events by type up to a limit, delete them by id list, by priority up to a limit or
 * all at once, and can remove the database file. Each data method is synchronized on the helper
 * and also holds the private _lock while it touches the database, so calls on one instance run one
 * at a time. The database is opened lazily by the first getWritableDatabase or getReadableDatabase
 * call inside those blocks.
 */
package com.lanlevel.nxsignal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * NxDatabaseHelper handles access to local database for NXSignal.
 */
public class NxDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "NxDatabaseHelper";
    /**
     * Name of database for sdk
     */
    public static final String DATABASE_NAME = "map_client.db";
    /**
     * Database version of sdk
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * event_id uses AUTOINCREMENT, so ids of deleted rows are not reused. inserted_timestamp is
     * filled by SQLite from CURRENT_TIMESTAMP, which is UTC text such as "2000-01-31 12:00:00", so
     * inserts never set it.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE "
            + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + " ("
            + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_BODY + " TEXT,"
            + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_TYPE + " TEXT,"
            + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY + " INTEGER,"
            + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_INSERTED_TIMESTAMP
            + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

    /**
     * IF EXISTS lets the drop succeed even when the table was never created.
     */
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
            + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME;

    /**
     * Kept only so deleteDatabase can ask the context to remove the file by name.
     */
    private Context context = null;
    /**
     * Second monitor around every database access; onCreate and onUpgrade take it too.
     */
    private Object _lock = new Object();

    /**
     * Instantiates a new NxSignal database helper.
     * @param context
     */
    public NxDatabaseHelper(Context context) {
        // Changing DATABASE_VERSION in either direction makes the framework call onUpgrade or
        // onDowngrade on the next open, and both discard every stored event.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Creates the event table.
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs inside getWritableDatabase or getReadableDatabase, which callers already
        // invoke while holding _lock on the same thread; Java monitors are reentrant, so this does
        // not block.
        synchronized (_lock) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }
    }

    /**
     * Drops and recreates the event table.
     * @param db SQLiteDatabase, oldVersion int, newVersion int
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over.
        synchronized (_lock) {
            db.execSQL(SQL_DELETE_ENTRIES);
        }
        // Called after the lock is released; onCreate takes it again for the CREATE statement.
        onCreate(db);
    }

    /**
     * OnDowngrade of database.
     * @param db SQLiteDatabase, oldVersion int, newVersion int
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A lower version is handled the same way as a higher one: drop and recreate.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Insert event to table.
     * @param event_body, event_type, priority
     * @return boolean value of insert result
     */
    public synchronized boolean insertEvent(String event_body, String event_type, int priority) {
        // Only three columns are set; event_id and inserted_timestamp come from the schema.
        ContentValues content = new ContentValues();
        content.put(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_BODY, event_body);
        content.put(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_TYPE, event_type);
        content.put(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY, priority);

        long result = -1;
        synchronized (_lock) {
            SQLiteDatabase writableDb = getWritableDatabase();
            result = writableDb.insert(
                    NxDatabaseContract.NxDatabaseEvent.TABLE_NAME,
                    null,
                    content);
        }

        NxLogger.verbose(TAG, "[insertEvent] Last insert event_id: %d, event_type:%s, event_body:%s, priority:%d", result, event_type, event_body, priority);

        // insert returns the new row id or -1 on failure, so any id of zero or more counts as
        // success.
        return (result > -1);
    }

    /**
     * Count of events on db.
     * @return count of event on database
     */
    public synchronized int countEvents() {
        int countEvents = 0;
        synchronized (_lock) {
            SQLiteDatabase readableDb = getReadableDatabase();
            // queryNumEntries returns a long, which the cast narrows to int.
            countEvents = (int) DatabaseUtils.queryNumEntries(
                    readableDb,
                    NxDatabaseContract.NxDatabaseEvent.TABLE_NAME);
        }

        NxLogger.verbose(TAG, "[countEvents] %d events in database.", countEvents);

        return countEvents;
    }

    /**
     * Selects events from database.
     * @param limit limitation count of rows to select
     * @return ArrayList of events. will be empty if the query returned no cursor
     */
    public synchronized ArrayList<NxDatabaseRow> selectEvents(String event_type, int limit) {
        String sql;
        // A null or empty type selects across all types; otherwise the type is bound as a
        // parameter. In both cases rows come back in ascending priority order, and limit is
        // written into the SQL text; SQLite treats a negative LIMIT as no limit.
        if (!NxUtils.isNullOrEmptyString(event_type)) {
            sql = "SELECT " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_BODY + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_TYPE + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_INSERTED_TIMESTAMP +
                    " FROM " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME +
                    " WHERE " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + "." + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_TYPE + " = ?" +
                    " ORDER BY " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + "." + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY +
                    " LIMIT " + limit;
        } else {
            sql = "SELECT " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_BODY + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_TYPE + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY + ", " +
                    NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_INSERTED_TIMESTAMP +
                    " FROM " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME +
                    " ORDER BY " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + "." + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY +
                    " LIMIT " + limit;
        }

        ArrayList<NxDatabaseRow> arrayListEvent = new ArrayList<NxDatabaseRow>();
        Cursor resultSet;
        synchronized (_lock) {
            SQLiteDatabase readableDb = getReadableDatabase();
            // The selection argument array is passed only when the SQL contains the placeholder,
            // keeping the bind count equal to the number of question marks.
            resultSet = readableDb.rawQuery(sql, !NxUtils.isNullOrEmptyString(event_type) ? new String[]{event_type} : null);
        }

        // The cursor is read and closed outside _lock. With an empty table the cursor starts after
        // the last row and the loop does not run.
        if ( resultSet != null ) {
            // Listing result.
            resultSet.moveToFirst();

            // iterate db result
            while ( !resultSet.isAfterLast() ) {
                // Column indexes are looked up by name, matching the SELECT list built above.
                long event_id = resultSet.getLong(resultSet.getColumnIndex(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID));
                String event_body = resultSet.getString(resultSet.getColumnIndex(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_BODY));
                String event_type_new = resultSet.getString(resultSet.getColumnIndex(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_TYPE));
                int priority = resultSet.getInt(resultSet.getColumnIndex(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY));
                // The timestamp is returned as the text SQLite stored, not parsed.
                String inserted_timestamp = resultSet.getString(resultSet.getColumnIndex(NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_INSERTED_TIMESTAMP));

                NxDatabaseRow row = new NxDatabaseRow(
                        event_id,
                        event_body,
                        event_type_new,
                        priority,
                        inserted_timestamp);
                arrayListEvent.add(row);

                // Move cursor to next row.
                resultSet.moveToNext();
            }
            resultSet.close();

            NxLogger.verbose(TAG, "[selectEvents] %d events selected.", arrayListEvent.size());
        } else {
            NxLogger.error(TAG, "[selectEvents] Result is null!", arrayListEvent.size());
        }

        // Never null from here: an empty list means no rows or no cursor.
        return arrayListEvent;
    }

    /**
     * Delete specific events from table.
     * @param eventIdList a list of event ids
     * @return boolean value of delete result
     */
    public synchronized boolean deleteEvents(List<Long> eventIdList) {
        // The ids are joined into the IN clause, for example [3, 7, 9] gives "event_id IN
        // (3,7,9)". The verbose log reports the row count that delete returns.
        String eventIdListAsString = TextUtils.join(",", eventIdList);

        int result = 0;
        synchronized (_lock) {
            SQLiteDatabase writableDb = getWritableDatabase();
            result = writableDb
                    .delete(NxDatabaseContract.NxDatabaseEvent.TABLE_NAME, NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID + " IN (" + eventIdListAsString + ")", null);
        }

        NxLogger.verbose(TAG, "[deleteEvents] %d events deleted, ids: [ %s ]", result, eventIdListAsString);

        return (result > -1);
    }

    public synchronized boolean deleteEvents(int limit) {
        // The subquery picks rows by highest priority first, and among equal priorities by lowest
        // id. For example, with limit 2 and rows id1 priority 1, id2 priority 5, id3 priority 5,
        // ids 2 and 3 are chosen. This is the opposite of the ascending priority order
        // selectEvents uses.
        String sql = "DELETE FROM " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME +
                " WHERE " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + "." + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID +
                " IN (SELECT " + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID +
                " FROM " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME +
                " ORDER BY " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + "." + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_PRIORITY + " DESC, " + NxDatabaseContract.NxDatabaseEvent.TABLE_NAME + "." + NxDatabaseContract.NxDatabaseEvent.COLUMN_NAME_EVENT_ID + " ASC" +
                " LIMIT " + limit + ")";

        Cursor result;
        synchronized (_lock) {
            SQLiteDatabase writableDb = getWritableDatabase();
            // The DELETE is sent through rawQuery, so the result is a Cursor rather than an
            // affected-row count.
            result = writableDb.rawQuery(sql, null);
        }

        if (result != null) {
            // Success here means only that a cursor came back; the logged count is that cursor's
            // getCount, not a checked number of deleted rows.
            NxLogger.verbose(TAG, "[deleteEvents] %d events deleted, limit %d", result.getCount(), limit);
            result.close();

            return true;
        } else {
            NxLogger.error(TAG, "[deleteEvents] Query returned null Cursor!");

            return false;
        }
    }

    /**
     * Delete all events from table.
     */
    public synchronized void deleteAllEvents() {
        // A null where clause makes delete remove every row; the table and its schema stay.
        int result = 0;
        synchronized (_lock) {
            SQLiteDatabase writableDb = getWritableDatabase();
            result = writableDb
                    .delete(NxDatabaseContract.NxDatabaseEvent.TABLE_NAME, null, null);
        }

        NxLogger.verbose(TAG, "[deleteAllEvents] %d events deleted.", result);
    }

    /**
     * Clear all events in table.
     */
    public synchronized void clearDatabase() {
        // Same effect as deleteAllEvents. The monitor is reentrant, so calling another
        // synchronized method here is allowed.
        deleteAllEvents();
    }

    /**
     * Deletes database.
     */
    public synchronized void deleteDatabase() {
        synchronized (_lock) {
            // Removes the file named DATABASE_NAME through the stored context. The caller in
            // NxDatabase closes the helper first and then drops its reference to it.
            context.deleteDatabase(DATABASE_NAME);
        }
    }
}
