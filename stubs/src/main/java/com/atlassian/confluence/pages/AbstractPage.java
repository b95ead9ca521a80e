/* Stand-in for the Confluence host API: the common base of pages and blog posts (content that lives in a space). */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractPage extends ContentEntityObject {
    private final Space space;
    private final String creatorName;

    protected AbstractPage(long id, String title, BodyContent body, Space space, String creatorName) {
        super(id, title, body);
        this.space = space;
        this.creatorName = creatorName;
    }

    public Space getSpace() {
        return space;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
