/*
 * Limits how often an operation runs per key: callIfNotRecentlyRun records each key's last
 * permitted start time in a concurrent map under a lock, runs the operation only when this call
 * stored its own timestamp, and prunes entries whose waiting period has elapsed once the map grows
 * past a size threshold.
 */
package de.priritor.userdeactivator.lastactivity.update;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gate<T> {

  private static final Logger log = LoggerFactory.getLogger(Gate.class);
  private static final int CLEANUP_THRESHOLD = 1500;

  private final long minTimeBetweenCallsMillis;
  /**
   * Nanoseconds drive the timing because timestamps come from System.nanoTime; the millisecond
   * copy only feeds the log message and the getter.
   */
  private final long minTimeBetweenCallsNanos;
  private final ConcurrentMap<T, Long> timestampsByKey;
  private final ReentrantLock lock;

  public Gate(long minTimeBetweenCalls, TimeUnit timeUnit) {
    this.minTimeBetweenCallsMillis = timeUnit.toMillis(minTimeBetweenCalls);
    this.minTimeBetweenCallsNanos = timeUnit.toNanos(minTimeBetweenCalls);
    timestampsByKey = new ConcurrentHashMap<>();
    lock = new ReentrantLock();
  }

  public boolean callIfNotRecentlyRun(T key, Runnable operation) {
    boolean hasRun = false;
    long now = System.nanoTime();
    long timestamp = -1;
    // If tryLock gives no guard, timestamp stays -1 instead of now, so this call skips the
    // operation rather than waiting for the lock.
    try (LockGuard guard = LockGuard.tryLock(lock)) {
      if (guard != null) {
        timestamp =
            timestampsByKey.compute(
                key,
                (k, lastRun) -> {
                  long nextCall;
                  // With a 10 s gap and lastRun at t, a call at t+4 s keeps t and is skipped,
                  // while a call at t+10 s stores its own now and runs.
                  if (lastRun == null || (lastRun + minTimeBetweenCallsNanos) <= now)
                    nextCall = now;
                  else nextCall = lastRun;
                  return nextCall;
                });
      }
    }

    // check if an update has been registered for this key at this exact timestamp
    if (timestamp == now) {
      log.trace("[key={}] running operation", key);
      operation.run();
      hasRun = true;
    } else {
      log.trace(
          "[key={}] skipping operation because it already ran in the past {} ms",
          key,
          minTimeBetweenCallsMillis);
    }

    if (CLEANUP_THRESHOLD < timestampsByKey.size()) {
      log.trace("Cleaning up gate map");
      cleanup(now);
      log.trace("Cleaned up gate map. {} items remain.", getMapSize());
    }

    return hasRun;
  }

  private void cleanup(long now) {
    try (LockGuard guard = LockGuard.tryLock(lock)) {
      if (guard != null) {
        timestampsByKey
            .entrySet()
            .removeIf(entry -> ((entry.getValue() + minTimeBetweenCallsNanos) <= now));
      }
    }
  }

  protected int getMapSize() {
    return timestampsByKey.size();
  }

  public long getMinTimeBetweenCallsMillis() {
    return minTimeBetweenCallsMillis;
  }
}
