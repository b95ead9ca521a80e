/* Stand-in for the Confluence host API: the page store. */
package com.atlassian.confluence.pages;

public interface PageManager {
    /** The page or blog post with this id, or null. */
    AbstractPage getById(long id);
}
