/* Stand-in for the Confluence host API: what caused a page save. */
package com.atlassian.confluence.pages;

/**
 * Confluence defines more triggers, such as REVERT.
 */
public enum PageUpdateTrigger {
    /** A user saved the page in the editor. */
    EDIT_PAGE,
    /** Links were rewritten after a rename or move. */
    LINK_REFACTORING
}
