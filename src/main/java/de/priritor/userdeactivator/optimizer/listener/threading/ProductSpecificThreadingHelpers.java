/*
 * Per-product hooks that set up and tear down thread state around work, plus a helper that runs a
 * task between them.
 */
package de.priritor.userdeactivator.optimizer.listener.threading;

import jakarta.annotation.Nonnull;

public interface ProductSpecificThreadingHelpers {
    void preCall();

    void postCall();

    void wrapInPreAndPostCall(@Nonnull Runnable runnable);
}
