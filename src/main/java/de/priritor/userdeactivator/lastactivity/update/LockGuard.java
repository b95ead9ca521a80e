package de.priritor.userdeactivator.lastactivity.update;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds a lock taken with {@link #tryLock(ReentrantLock)} and releases it on close, so a
 * try-with-resources block unlocks on every exit path.
 */
public final class LockGuard implements AutoCloseable {

  private final ReentrantLock lock;

  private LockGuard(ReentrantLock lock) {
    this.lock = lock;
  }

  /**
   * Tries to take the lock without waiting.
   *
   * @return a guard holding the lock, or null when another thread holds it (try-with-resources
   *     skips closing a null resource)
   */
  public static LockGuard tryLock(ReentrantLock lock) {
    // Never waits: if the lock is held, null is returned at once.
    return lock.tryLock() ? new LockGuard(lock) : null;
  }

  @Override
  public void close() {
    // ReentrantLock throws IllegalMonitorStateException if the closing thread does not hold the
    // lock, so close once, in the thread that took it.
    lock.unlock();
  }
}
