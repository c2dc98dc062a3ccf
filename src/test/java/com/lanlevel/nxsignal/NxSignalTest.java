/*
 * Robolectric tests of the NxSignal SDK's start-up and launch tracking. They cover which adapters
 * start, which launch_f events main-activity resumes produce, how field defaults and the NPSN are
 * stored and added to events, and how install-referrer broadcasts reach adapters. Each test starts
 * from TestAccess.reset and a created but not started main activity. Most tests add a
 * RecordingAdapter under the "adjust" identifier to capture what is sent.
 */
package com.lanlevel.nxsignal;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.storage.NxPersistentStorage;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NxSignalTest {

  private ActivityController<Activity> main;
  private final TestAccess.RecordingAdapter recorder = new TestAccess.RecordingAdapter();

  @Before
  public void setUp() throws Exception {
    TestAccess.reset();
    main = Robolectric.buildActivity(Activity.class).create();
  }

  /**
   * The recorder is registered before initialize, so it is already in the adapter manager when
   * initialize runs.
   */
  private void initializeWithRecorder(NxSignalOptions options) {
    NxAdapterManager.getInstance().addAdapter(recorder);
    NxSignal.initialize(main.get(), "test-key", options);
  }

  private List<String> launchTypes() throws Exception {
    // Events travel through the SDK's dispatch queue, so the queue is drained before the
    // recorder's list is read.
    TestAccess.drainQueue();
    List<String> types = new ArrayList<>();
    for (NxEvent event : recorder.events) {
      if (event.getEventType().equals("launch_f")) {
        types.add(new JSONObject(event.getEventBody()).getString("launch_type"));
      }
    }
    return types;
  }

  @Test
  public void initializeStartsTheSignalAdapterAndLeavesAdjustOut() {
    NxSignal.initialize(main.get(), "test-key", TestAccess.options("mr"));

    assertEquals(Set.of("nxsignal", "adjust"),
        NxConfigurationManager.getInstance().getConfiguration().getAdapterConfigurations().keySet());
    assertTrue(NxAdapterManager.getInstance().getAdapter("nxsignal").isRunning());
    // The configuration lists "adjust", but no adapter is registered under it unless a test adds
    // one, and the missing library is logged.
    assertNull(NxAdapterManager.getInstance().getAdapter("adjust"));
    assertTrue(TestAccess.logged("NxActivityManager", "Adjust library not found!"));
  }

  @Test
  public void mainActivityResumesSendLaunchEventsWhileAutoTrackIsOn() throws Exception {
    NxSignalOptions options = TestAccess.options("mr");
    initializeWithRecorder(options);
    // The first resume yields APP_OPEN and the pause/resume yields RESUME; starting a second
    // activity and resuming after auto-tracking is off add nothing.
    main.start().resume();
    main.pause().resume();
    Robolectric.buildActivity(Activity.class).setup();
    options.setAutoTrackLaunchEvents(false);
    main.pause().resume();

    assertEquals(List.of("APP_OPEN", "RESUME"), launchTypes());
  }

  @Test
  public void recreatedMainActivityTakesTheStoredOnesPlace() throws Exception {
    initializeWithRecorder(TestAccess.options("mr"));
    main.start().resume();
    // The recreated instance becomes the main activity, and recreation yields a RESUME rather than
    // a second APP_OPEN.
    main.recreate();

    assertSame(main.get(), NxActivityManager.getInstance().getMainActivity());
    assertEquals(List.of("APP_OPEN", "RESUME"), launchTypes());
  }

  @Test
  public void fieldDefaultsAndNpsnAreStoredAndPutInLaterEvents() throws Exception {
    initializeWithRecorder(TestAccess.options("mr"));
    Map<String, Object> defaults = new HashMap<>();
    defaults.put("developer_player_id", 42);
    defaults.put("level", 3);
    // 42 is stored as the string "42", the number 3 keeps its type in events, and the null default
    // is left out.
    defaults.put("guild", null);
    NxSignal.setFieldDefaultValues(defaults);
    NxSignal.setNPSN("n1");
    NxSignal.reportCustomEvent("play_f", null, null);

    // Setting the defaults and setting the NPSN each produce a LOGIN launch event, so play_f is
    // the third event, at index 2.
    assertEquals(List.of("LOGIN", "LOGIN"), launchTypes());
    assertEquals("42", NxPersistentStorage.getInstance().getString("developer_player_id"));
    assertEquals("n1", NxPersistentStorage.getInstance().getString("npsn"));
    JSONObject play = new JSONObject(recorder.events.get(2).getEventBody());
    assertEquals("42", play.getString("developer_player_id"));
    assertEquals("n1", play.getString("npsn"));
    assertEquals(3, play.getInt("level"));
    assertFalse(play.has("guild"));
  }

  @Test
  public void installBroadcastReachesAdaptersOnceTheyStart() {
    Intent early = new Intent("com.android.vending.INSTALL_REFERRER");
    // This broadcast arrives before any adapter has started; it is held and replayed when
    // startAdapters runs, while later broadcasts go straight to the adapters.
    NxActivityManager.onReceive(main.get(), early);
    NxConfigurationManager.getInstance().setup(TestAccess.options("mr"));
    NxAdapterManager.getInstance().addAdapter(recorder);
    assertTrue(recorder.installs.isEmpty());

    NxAdapterManager.getInstance().startAdapters();
    assertEquals(List.of(early), recorder.installs);

    Intent late = new Intent("com.android.vending.INSTALL_REFERRER");
    NxActivityManager.onReceive(main.get(), late);
    assertEquals(List.of(early, late), recorder.installs);
  }
}
