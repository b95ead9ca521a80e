/*
 * Jira version of the thread-context hooks. preCall and postCall hand off to JiraThreadLocalUtils,
 * and wrapInPreAndPostCall runs a task between them.
 */
package de.priritor.userdeactivator.optimizer.listener.threading;

import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import jakarta.annotation.Nonnull;

@JiraComponent
public class JiraThreadingHelpers implements ProductSpecificThreadingHelpers {
    @Override
    public void preCall() {
        JiraThreadLocalUtils.preCall();
    }

    @Override
    public void postCall() {
        JiraThreadLocalUtils.postCall();
    }

    @Override
    public void wrapInPreAndPostCall(@Nonnull final Runnable runnable) {
        preCall();
        try {
            runnable.run();
        } finally {
            postCall();
        }
    }
}
