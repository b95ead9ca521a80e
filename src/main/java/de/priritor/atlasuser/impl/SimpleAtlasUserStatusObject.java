/*
 * Gathers per-user results of a batch run and keeps a running count for each kind of operation,
 * together with a cancel flag and a free-form status message. Callers pass each result to add,
 * which stores it and increments the counter for its operation. Filtered entries are counted
 * separately through addFiltered and are not stored in the list.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SimpleAtlasUserStatusObject implements AtlasUserStatusObject {
  /**
   * Volatile so that a cancel issued from another thread is seen by the next isCancelled check on
   * the working thread.
   */
  private volatile boolean cancelled = false;
  private String message = null;
  private int added = 0;
  private int deleted = 0;
  private int updated = 0;
  private int notModified = 0;
  private int failed = 0;
  private int filtered = 0;

  private final List<AtlasUserResult> resultList = new ArrayList<>();

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  @Nullable
  public String getStatusMessage() {
    return message;
  }

  @Override
  public void setStatusMessage(@Nullable final String message) {
    this.message = message;
  }

  @Override
  public int getAddedCount() {
    return added;
  }

  @Override
  public int getUpdatedCount() {
    return updated;
  }

  @Override
  public int getDeletedCount() {
    return deleted;
  }

  @Override
  public int getNotModifiedCount() {
    return notModified;
  }

  @Override
  public int getFailedCount() {
    return failed;
  }

  @Override
  public void addFiltered() {
    filtered++;
  }

  @Override
  public int getFilteredCount() {
    return filtered;
  }

  @Override
  public void add(final AtlasUserResult result) {
    // The result is stored before the switch, so getResultCount also covers results whose
    // operation has no counter.
    resultList.add(result);

    switch (result.getOperation()) {
      case FAILED:
        failed++;
        break;
      case ADDED:
        added++;
        break;
      case NOT_MODIFIED:
        notModified++;
        break;
      case DELETED:
        deleted++;
        break;
      case UPDATED:
        updated++;
        break;
      // Any other operation is kept in the list but touches no counter, so the result count can
      // exceed the sum of the per-operation counts.
      default:
        break;
    }
  }

  @Override
  public int getResultCount() {
    return resultList.size();
  }

  /**
   * Hands out the internal list itself rather than a copy, so changes made by the caller alter the
   * stored results.
   */
  public List<AtlasUserResult> getResultList() {
    return resultList;
  }
}
