/* Stand-in for the Confluence host API: a blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.spaces.Space;

public class BlogPost extends AbstractPage {
    public BlogPost(long id, String title, BodyContent body, Space space, String creatorName) {
        super(id, title, body, space, creatorName);
    }
}
