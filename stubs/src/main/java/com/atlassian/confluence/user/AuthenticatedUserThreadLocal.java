/* Stand-in for the Confluence host API: the user authenticated on the current thread. It is the stand-in host's logged-in user (standin.Host.currentUser()), so setting it here also changes what SAL's UserManager reports on this thread. */
package com.atlassian.confluence.user;

import standin.Host;
import standin.confluence.ConfluenceUsers;

public final class AuthenticatedUserThreadLocal {
    private AuthenticatedUserThreadLocal() {
    }

    /** The logged-in user of this thread, or null. */
    public static ConfluenceUser get() {
        Host host = Host.current();
        String name = Host.currentUser();
        return host == null || name == null ? null : ConfluenceUsers.byName(host.data, name);
    }

    public static void set(ConfluenceUser user) {
        Host.setCurrentUser(user == null ? null : user.getName());
    }

    /** Acts as the user until the returned handle is closed; closing restores the previous user. */
    public static AutoCloseable asUser(ConfluenceUser user) {
        String previous = Host.currentUser();
        set(user);
        return () -> Host.setCurrentUser(previous);
    }

    /** Runs the action as the user and restores the previous user afterwards. */
    public static void asUser(ConfluenceUser user, Runnable action) {
        String previous = Host.currentUser();
        set(user);
        try {
            action.run();
        } finally {
            Host.setCurrentUser(previous);
        }
    }
}
