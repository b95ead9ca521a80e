/* Stand-in for the Confluence host API: published after a blog post was created. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

import java.util.EventObject;

public class BlogPostCreateEvent extends EventObject {
    private final BlogPost blogPost;

    public BlogPostCreateEvent(Object source, BlogPost blogPost) {
        super(source);
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
