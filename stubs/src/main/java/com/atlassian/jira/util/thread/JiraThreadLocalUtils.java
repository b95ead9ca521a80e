/* Stand-in for the Jira host API: Jira's set-up and tear-down of the per-thread request state for work on background threads. */
package com.atlassian.jira.util.thread;

import standin.Host;

public final class JiraThreadLocalUtils {
    private JiraThreadLocalUtils() {
    }

    /** A background task starts without a logged-in user. */
    public static void preCall() {
        Host.setCurrentUser(null);
    }

    /** Clears what the task left on the thread. */
    public static void postCall() {
        Host.setCurrentUser(null);
    }
}
