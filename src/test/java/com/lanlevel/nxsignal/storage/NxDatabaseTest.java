/*
 * Exercises the NxDatabase singleton under Robolectric: the failure values it gives before setup,
 * the order, filtering and deletion of events, and that a filtered select closes its cursor. The
 * cursor test reads the private databaseHelper field by reflection after setup. It then installs a
 * factory that records each cursor made from then on.
 */
package com.lanlevel.nxsignal.storage;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanlevel.nxsignal.TestAccess;

import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NxDatabaseTest {

  private NxDatabase database;

  @Before
  public void setUp() throws Exception {
    // The first test needs an instance that is not yet set up, so leftover state must be cleared
    // before getInstance.
    TestAccess.reset();
    database = NxDatabase.getInstance();
  }

  private static List<String> bodies(List<NxDatabaseRow> rows) {
    return rows.stream().map(NxDatabaseRow::getEventBody).collect(Collectors.toList());
  }

  @Test
  public void callsBeforeSetupAnswerTheirFailureValue() {
    // Before setup nothing throws: the boolean calls give false, countEvents gives -1 and
    // selectEvents gives null.
    assertFalse(database.insertEvent("b", "a", 0));
    assertEquals(-1, database.countEvents());
    assertNull(database.selectEvents(1));
    assertFalse(database.deleteEvents(Collections.singletonList(1L)));
    assertFalse(database.deleteEvents(1));
    assertFalse(database.deleteAllEvents());
    assertFalse(database.clearDatabase());
    assertFalse(database.deleteDatabase());
  }

  @Test
  public void eventsAreStoredSelectedByPriorityAndDeleted() {
    database.setup(RuntimeEnvironment.getApplication());
    assertTrue(database.insertEvent("b2", "b", 2));
    database.insertEvent("a1", "a", 1);
    database.insertEvent("b0", "b", 0);
    database.insertEvent("a3", "a", 3);

    assertEquals(4, database.countEvents());
    // Rows come back ordered by the third insertEvent argument, lowest first, not by insert order.
    // Priorities 2, 1, 0, 3 give b0, a1, b2, a3, and a limit of 2 keeps b0 and a1.
    assertEquals(List.of("b0", "a1", "b2", "a3"), bodies(database.selectEvents(10)));
    assertEquals(List.of("b0", "a1"), bodies(database.selectEvents(2)));
    assertEquals(List.of("a1", "a3"), bodies(database.selectEvents("a", 10)));

    // The first selected row is b0, deleted by id. deleteEvents(1) then removes a3, leaving a1 and
    // b2, so the count form does not take rows from the front of the select order.
    assertTrue(database.deleteEvents(Collections.singletonList(database.selectEvents(1).get(0).getEventId())));
    assertTrue(database.deleteEvents(1));
    assertEquals(List.of("a1", "b2"), bodies(database.selectEvents(10)));

    assertTrue(database.deleteAllEvents());
    assertEquals(0, database.countEvents());
    database.insertEvent("c", "c", 0);
    assertTrue(database.clearDatabase());
    assertEquals(0, database.countEvents());

    assertTrue(database.deleteDatabase());
    assertEquals(-1, database.countEvents());
  }

  @Test
  public void selectingEventsClosesItsCursors() throws Exception {
    database.setup(RuntimeEnvironment.getApplication());
    List<Cursor> cursors = new ArrayList<>();
    Field helper = NxDatabase.class.getDeclaredField("databaseHelper");
    helper.setAccessible(true);
    ((NxDatabaseHelper) helper.get(database)).setOpenParams(new SQLiteDatabase.OpenParams.Builder()
        .setCursorFactory((db, driver, table, query) -> {
          Cursor cursor = new SQLiteCursor(driver, table, query);
          cursors.add(cursor);
          return cursor;
        }).build());
    database.insertEvent("a1", "a", 1);

    assertEquals(List.of("a1"), bodies(database.selectEvents("a", 10)));
    // Only the filtered select made a cursor through the factory, and it was already closed when
    // the rows came back.
    assertEquals(1, cursors.size());
    assertTrue(cursors.get(0).isClosed());
  }
}
