/*
 * Confluence and Bitbucket version of the thread-context hooks, in which the pre and post hooks do
 * nothing.
 */
package de.priritor.userdeactivator.optimizer.listener.threading;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import jakarta.annotation.Nonnull;

@ConfluenceComponent
@BitbucketComponent
public class NoOpThreadingHelpers implements ProductSpecificThreadingHelpers {
    @Override
    public void preCall() {
    }

    @Override
    public void postCall() {
    }

    @Override
    public void wrapInPreAndPostCall(@Nonnull final Runnable runnable) {
        // The runnable runs directly on the caller's thread, and any exception it throws goes
        // straight to the caller.
        runnable.run();
    }
}
