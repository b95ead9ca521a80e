/* Stand-in for the Confluence host API: published after a page was created. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;

import java.util.EventObject;

public class PageCreateEvent extends EventObject {
    private final Page page;
    private final PageUpdateTrigger updateTrigger;
    private final boolean suppressNotifications;

    public PageCreateEvent(Object source, Page page, PageUpdateTrigger updateTrigger, boolean suppressNotifications) {
        super(source);
        this.page = page;
        this.updateTrigger = updateTrigger;
        this.suppressNotifications = suppressNotifications;
    }

    public Page getPage() {
        return page;
    }

    public PageUpdateTrigger getUpdateTrigger() {
        return updateTrigger;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }
}
