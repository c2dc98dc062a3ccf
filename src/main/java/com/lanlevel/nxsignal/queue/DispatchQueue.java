package com.lanlevel.nxsignal.queue;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A named queue of tasks run one after another, in the order they were added, on the queue's own
 * thread.
 */
public class DispatchQueue {

  private static final String TAG = "DispatchQueue";

  public enum DrainStrategy {
    SERIAL
  }

  /**
   * One queue, and so one thread, per key; this class never removes a queue.
   */
  private static final Map<String, DispatchQueue> queues = new HashMap<String, DispatchQueue>();

  private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

  private boolean paused = false;

  private DispatchQueue(String key) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        drain();
      }
    }, key);
    // A daemon thread, so a waiting queue does not keep the process alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Gives the queue for the key, creating it on first use.
   */
  public static synchronized DispatchQueue getQueueWithKey(String key, DrainStrategy strategy) {
    DispatchQueue queue = queues.get(key);
    if (queue == null) {
      queue = new DispatchQueue(key);
      queues.put(key, queue);
    }
    return queue;
  }

  /**
   * While paused, added tasks wait in the queue.
   */
  public synchronized void setPauseState(boolean paused) {
    this.paused = paused;
    // Wakes the drain thread, so a resumed queue starts at once.
    notifyAll();
  }

  public synchronized void add(Runnable task) {
    tasks.add(task);
    notifyAll();
  }

  private void drain() {
    while (true) {
      Runnable task;
      synchronized (this) {
        // A loop, not an if: a wakeup can be spurious, or the queue can be paused again before the
        // thread runs.
        while (paused || tasks.isEmpty()) {
          try {
            wait();
          } catch (InterruptedException e) {
            // An interrupt ends the thread for good; tasks still queued are not run.
            return;
          }
        }
        task = tasks.poll();
      }
      // A failing task is logged; the tasks after it still run.
      try {
        // Runs outside the lock, so add() and setPauseState() are not blocked by a long task.
        task.run();
      } catch (RuntimeException e) {
        NxLogger.error(TAG, "[drain] Task failed: %s", e.toString());
      }
    }
  }
}
