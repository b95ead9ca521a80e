/* Stand-in for the Confluence host API: a comment on a page or blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Comment extends ContentEntityObject {
    private final AbstractPage container;
    private final String creatorName;

    public Comment(long id, BodyContent body, AbstractPage container, String creatorName) {
        super(id, "Re: " + container.getTitle(), body);
        this.container = container;
        this.creatorName = creatorName;
    }

    /** The page or blog post commented on. */
    public AbstractPage getContainer() {
        return container;
    }

    public Space getSpace() {
        return container.getSpace();
    }
}
