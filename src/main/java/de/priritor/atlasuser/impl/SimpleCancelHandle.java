package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

/**
 * A cancel flag that can be read from other threads.
 */
public class SimpleCancelHandle implements CancelHandle {

    /**
     * volatile so a cancel() on one thread is seen by a search loop running on another without
     * locking.
     */
    private volatile boolean cancelled = false;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
