/* Stand-in for the Confluence host API: published after a blog post was changed. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

import java.util.EventObject;

public class BlogPostUpdateEvent extends EventObject {
    private final BlogPost originalBlogPost;
    private final BlogPost blogPost;

    public BlogPostUpdateEvent(Object source, BlogPost originalBlogPost, BlogPost blogPost) {
        super(source);
        this.originalBlogPost = originalBlogPost;
        this.blogPost = blogPost;
    }

    public BlogPost getOriginalBlogPost() {
        return originalBlogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
