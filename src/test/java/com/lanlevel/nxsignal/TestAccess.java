/*
 * Reflection helpers that let SDK tests start from a fresh state, reach private fields, wait for
 * queued events and build minimal options, plus an adapter that records what it receives. reset
 * cancels the signal adapter's timer before clearing the singletons. Once the adapter manager's
 * shared instance is null that adapter can no longer be looked up, and its timer would keep
 * running into later tests.
 */
package com.lanlevel.nxsignal;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.adapters.*;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.*;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

import org.robolectric.shadows.ShadowLog;

/** Helpers shared by the SDK's tests. */
public class TestAccess {

  /** Forgets the SDK's singletons, as a new app process would. */
  public static void reset() throws Exception {
    NxAdapter signal = NxAdapterManager.getInstance().getAdapter("nxsignal");
    if (signal != null) {
      Field timer = NxAdapterSignal.class.getDeclaredField("timer");
      timer.setAccessible(true);
      ((Timer) timer.get(signal)).cancel();
    }
    for (Class<?> c : new Class<?>[] {NxActivityManager.class, NxAdapterManager.class, NxConfigurationManager.class,
        NxSDKGeneratedValues.class, NxDatabase.class, NxPersistentStorage.class, NxStorage.class}) {
      set(c, null, "sharedInstance", null);
    }
    set(NxAdapterManager.class, null, "installIntent", null);
  }

  /**
   * Sets a declared field even if it is private; pass null as target for a static field.
   * getDeclaredField only finds fields declared on c itself, not inherited ones.
   */
  public static void set(Class<?> c, Object target, String name, Object value) throws Exception {
    Field field = c.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  /** Waits until the events queued so far have reached the adapters. */
  public static void drainQueue() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    // Queues a latch countdown behind the tasks already on the serial ActivityQueue. Because the
    // queue runs tasks in order, the countdown means they have all run. The test fails if this
    // takes more than 10 seconds.
    DispatchQueue.getQueueWithKey("io.Nexon.ActivityManager.ActivityQueue", DispatchQueue.DrainStrategy.SERIAL)
        .add(latch::countDown);
    assertTrue(latch.await(10, TimeUnit.SECONDS));
  }

  public static NxSignalOptions options(String gameId) {
    NxSignalOptions options = new NxSignalOptions();
    options.setGame_id(gameId);
    options.setEnvironment("dev");
    return options;
  }

  public static void setupStorage(Context context) {
    NxStorage.getInstance().setup(context);
    NxPersistentStorage.getInstance().setup(context);
    NxDatabase.getInstance().setup(context);
  }

  public static boolean logged(String tag, String text) {
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
  }

  /** Takes the absent Adjust adapter's place ("adjust") and records what it gets. */
  static class RecordingAdapter extends NxAdapter {
    /**
     * Copy-on-write lists let a test read them while entries may still be added from the queue's
     * thread.
     */
    final List<NxEvent> events = new CopyOnWriteArrayList<>();
    final List<Intent> installs = new CopyOnWriteArrayList<>();

    RecordingAdapter() {
      setAdapterIdentifier("adjust");
    }

    @Override
    public boolean isRunning() {
      return started;
    }

    @Override
    public void start() {
      started = true;
    }

    @Override
    public void sendEvent(NxEvent event) {
      events.add(event);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      installs.add(intent);
    }
  }
}
