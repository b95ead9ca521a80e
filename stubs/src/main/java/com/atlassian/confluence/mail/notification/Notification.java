/* Stand-in for the Confluence host API: a user's watch on content or a space. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ConfluenceUser receiver;

    public Notification(ConfluenceUser receiver) {
        this.receiver = receiver;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }
}
