/* Stand-in for the Confluence host API: published after a page was changed. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

import java.util.EventObject;

public class PageUpdateEvent extends EventObject {
    private final Page originalPage;
    private final Page page;

    public PageUpdateEvent(Object source, Page originalPage, Page page) {
        super(source);
        this.originalPage = originalPage;
        this.page = page;
    }

    public Page getOriginalPage() {
        return originalPage;
    }

    public Page getPage() {
        return page;
    }
}
