/* Stand-in for the Confluence host API: a page. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.spaces.Space;

public class Page extends AbstractPage {
    public Page(long id, String title, BodyContent body, Space space, String creatorName) {
        super(id, title, body, space, creatorName);
    }
}
