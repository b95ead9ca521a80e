/* Stand-in for the Confluence host API: the format of a content body. */
package com.atlassian.confluence.core;

public enum BodyType {
    /** Storage format (XHTML). */
    XHTML,
    /**
     * Confluence also has RAW.
     */
    WIKI
}
