package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.SimpleCancelHandle;

/**
 * A flag that long-running operations poll to find out whether they should stop early.
 */
public interface CancelHandle {

    /**
     * @return A new handle that is not cancelled yet.
     */
    static CancelHandle create() {
        return new SimpleCancelHandle();
    }

    /**
     * Asks the operation holding this handle to stop. It cannot be undone.
     */
    void cancel();

    /**
     * Operations poll this. Once it is true it stays true, because cancel cannot be undone.
     */
    boolean isCancelled();
}
